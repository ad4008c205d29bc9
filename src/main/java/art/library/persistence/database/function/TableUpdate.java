/*
 * Updates the row of an annotated object whose table has a json column. The json column is set to
 * the serialized object and each non-primary Column to its field value, and the row is chosen by
 * all primary key columns. update requires exactly one affected row and throws otherwise.
 */
package art.library.persistence.database.function;

import art.library.interop.serialization.Serialization;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.postgresql.util.PGobject;

/** Permite generar una sentencia a partir de un objeto y poder actualizar su tabla correspondiente
 */
public class TableUpdate extends TableOperations {
	public static void update(Connection connection, Object object) throws Exception {
		Class clase = object.getClass();
		if (!existAnnotation(clase, "Table"))
			throw new Exception("Not serializable object");

		String json = (String)getAnnotation(clase, "Table", "json");
		if (json.length() > 0)  {
			// executeUpdate closes the statement, and a count other than 1 (no match or several
			// matches) raises an error.
			int rows = executeUpdate(updateJSON(connection, object));
			if (rows != 1) throw new Exception("No rows updated");
			return ;
		}
		throw new Exception("Not implemented yet");
	}
	
	/**
	 * Obtiene los campos no primary y primary par agenerar la query
	 * @param object objeto a persistir
	 * @return PreparedStatement para actualizar un objeto en su tabla SQL
	 * @throws Exception
	 */
	public static PreparedStatement updateJSON(Connection connection, Object object) throws Exception {
		Class clase = object.getClass();

		String name = (String)getAnnotation(clase, "Table", "name");
		String json = (String)getAnnotation(clase, "Table", "json");
		// Fields without a Column annotation are left out of both lists.
		List<Field> lfieldNoPrimary = getFields(clase, "Column", "primary", Boolean.valueOf(false));
		List<Field> lfieldPrimary = getFields(clase, "Column", "primary", Boolean.valueOf(true));

		String command = "UPDATE " + name + " SET " + json + " = ?";
        for (int i=0; i < lfieldNoPrimary.size(); i++) {
			String fieldName = (String)getAnnotation(lfieldNoPrimary.get(i), "Column", "name");
			command += ", " + fieldName + " = ?";
        }
        
        command += " WHERE ";
        for (int i=0; i < lfieldPrimary.size(); i++) {
			String fieldName = (String)getAnnotation(lfieldPrimary.get(i), "Column", "name");
			if (i > 0) command += " AND";
			command += " " + fieldName + " = ?";
        }		
        
        PreparedStatement statement = connection.prepareStatement(command);
        
        PGobject jsonObject = new PGobject();
        jsonObject.setType("jsonb");
        jsonObject.setValue(Serialization.toString(object));
        // Parameter 1 is the JSON, the non-primary fields take indexes from 2, and the primary
        // keys follow them. For example, with two non-primary fields and one key, "UPDATE t SET
        // data = ?, a = ?, b = ? WHERE id = ?" binds id at index 4.
        statement.setObject(1, jsonObject);
        
        for (int i=0; i < lfieldNoPrimary.size(); i++)
			addColumn(object, lfieldNoPrimary.get(i), statement, i+2);
        
        for (int i=0; i < lfieldPrimary.size(); i++)
			addColumn(object, lfieldPrimary.get(i), statement, i+2+lfieldNoPrimary.size());
        
        return statement;
	}
}
