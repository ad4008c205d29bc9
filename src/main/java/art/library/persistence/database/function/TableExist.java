package art.library.persistence.database.function;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

/** Tells whether a table holds an object (by its primary columns) or rows that match a filter
 */
public class TableExist extends TableOperations {

	public static boolean exist(Connection connection, Object object) throws Exception {
		return exist(byPrimaryKey(connection, "SELECT 1 FROM ", object));
	}

	public static boolean exist(Connection connection, String className, String where) throws Exception {
		return exist(connection.prepareStatement(command("SELECT 1 FROM ", Class.forName(className), where)));
	}

	private static boolean exist(PreparedStatement statement) throws Exception {
		ResultSet result = null;
		try {
			result = statement.executeQuery();
			return result.next();
		} finally {
			close(statement, result);
		}
	}

	/**
	 * head, the table of the class and, when where is not empty, WHERE where
	 */
	static String command(String head, Class clase, String where) throws Exception {
		if (!existAnnotation(clase, "Table"))
			throw new Exception("Not serializable object");
		String command = head + (String)getAnnotation(clase, "Table", "name");
		if (where.length() > 0) command += " WHERE " + where;
		return command;
	}

	/**
	 * head, the table of the object and WHERE on its primary columns, their values bound
	 */
	static PreparedStatement byPrimaryKey(Connection connection, String head, Object object) throws Exception {
		Class clase = object.getClass();
		List<Field> lfield = getFields(clase, "Column", "primary", Boolean.valueOf(true));
		if (lfield.size() == 0)
			throw new Exception("No primary key");

		String where = "";
		for (Field field : lfield)
			where += (where.length() > 0 ? " AND " : "") + (String)getAnnotation(field, "Column", "name") + " = ?";

		PreparedStatement statement = connection.prepareStatement(command(head, clase, where));
		for (int i=0; i < lfield.size(); i++)
			addColumn(object, lfield.get(i), statement, i+1);
		return statement;
	}
}
