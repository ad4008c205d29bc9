package art.library.persistence.database.function;

import java.sql.Connection;

/** Deletes an object (by its primary columns) or the rows that match a filter
 */
public class TableDelete extends TableOperations {

	public static void delete(Connection connection, Object object) throws Exception {
		executeUpdate(TableExist.byPrimaryKey(connection, "DELETE FROM ", object));
	}

	public static void delete(Connection connection, String className, String where) throws Exception {
		executeUpdate(connection, TableExist.command("DELETE FROM ", Class.forName(className), where));
	}
}
