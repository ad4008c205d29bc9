package art.library.persistence.database.function;

import art.library.interop.serialization.Serialization;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.postgresql.util.PGobject;

/** Permite insertar un objeto en una tabla Postgres JSONB
 */
public class TableInsert extends TableOperations {
	
	public static void insert(Connection connection, Object object) throws Exception {
		Class clase = object.getClass();
		if (!existAnnotation(clase, "Table"))
			throw new Exception("Not serializable object");

		String json = (String)getAnnotation(clase, "Table", "json");
		executeUpdate(insert(connection, object, json.length() > 0));
	}
	
	/**
	 * Creara la sentencia necesaria para persistir un objeto en una base de datos
	 * @param object objeto a persistir
	 * @param connection objeto que encapsula la conexion
	 * @param json indica si la tabla debe implementar la columna JSON
	 * @return
	 * @throws Exception
	 */
	public static PreparedStatement insert(Connection connection, Object object, boolean json) throws Exception {
		Class clase = object.getClass();

		String name = (String)getAnnotation(clase, "Table", "name");
		List<Field> lfield = getFields(clase, "Column");
		String command = new String();
        
			command += "INSERT INTO " + name + " VALUES (";
	        if (json) command += new String(new char[lfield.size()+1]).replace("\0", "?,");
	        else command += new String(new char[lfield.size()]).replace("\0", "?,");
	        
	        command = command.substring(0, command.length()-1) + ")";
	        
	        PreparedStatement statement = connection.prepareStatement(command);
		try {
			for (int i=0; i < lfield.size(); i++)
				addColumn(object, lfield.get(i), statement, i+1);
			
			if (json)  {
		        PGobject jsonObject = new PGobject();
		        jsonObject.setType("jsonb");
		        jsonObject.setValue(Serialization.toString(object));
				statement.setObject(lfield.size()+1, jsonObject);
			}
			
			return statement;
		} catch (Exception e) {
			close(statement);
			throw e;
		}
        } 
	
}
