/*
 * Reads table rows back into objects by three routes. select by class name delegates to selectJSON
 * when the Table annotation names a json column; selectJSON reads that column and deserializes
 * each row with Serialization. selectSummary reads only the public Column fields, by position.
 * select with raw SQL maps each result column to a declared field of the same name according to
 * its JDBC type. Each route closes its statement and result set in a finally block.
 */
package art.library.persistence.database.function;

import art.library.interop.serialization.Serialization;
import art.library.persistence.annotations.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Permite generar la query necesaria de un objeto para consultar su tabla y poder generar un objeto a partir de la informacion devuelta por la tabla
 */
public class TableSelect extends TableOperations {
	
	/**
	 * The class is loaded by name, and only classes whose Table annotation has a non-empty json
	 * attribute are supported; the others throw.
	 */
	public static List<Object> select(Connection connection, String className, String where) throws Exception {
		Class clase = Class.forName(className);
		if (!existAnnotation(clase, "Table"))
			throw new Exception("Not serializable object");

		String json = (String)getAnnotation(clase, "Table", "json");
		if (json.length() > 0) return selectJSON(connection, clase, where);
		throw new Exception("Not implemented yet");
	}

	/**
	 * A class without a Table annotation fails at the name lookup, because getAnnotation throws.
	 */
	public static List<Object> selectSummary(Connection connection, String className, String where) throws Exception {
		List<Object> lresult = new ArrayList<Object>();
		Class clase = Class.forName(className);
		PreparedStatement statement = null;
		ResultSet result = null;

		String name = (String)getAnnotation(clase, "Table", "name");
		List<Field> fields = getFieldsWithAnnotationsColumn(clase);
		String columns = "";
		// The column list follows the field order, so result column i+1 matches field i; for
		// example, fields id and title give "id, title".
		for (int i=0; i<fields.size(); i++) {
			Column column = fields.get(i).getDeclaredAnnotation(Column.class);
			columns += column.name();
			if (i < fields.size()-1) columns += ", ";
		}
		
		try {
			String command = "SELECT " + columns + " FROM " + name + " WHERE " + where;
			// An empty where drops the WHERE clause; otherwise its text is appended to the command
			// as is.
			if (where.length() == 0) command = "SELECT " + columns + " FROM " + name;
			statement = connection.prepareStatement(command);
			result = statement.executeQuery();
			while (result.next()) {
				// Each row needs a no-argument constructor to build a fresh object.
				Object object = clase.getDeclaredConstructor().newInstance();
				for (int i=0; i<fields.size(); i++) {
					Class classType = fields.get(i).getType(); 
					Object value = null;
					// The primitive types are checked before the wrapper types; a field type
					// matching none of these branches is set to null.
					if (classType.isAssignableFrom(String.class)) value = result.getString(i + 1);
					else if (classType.isAssignableFrom(int.class)) value = result.getInt(i + 1);
					else if (classType.isAssignableFrom(long.class)) value = result.getLong(i + 1);
					else if (classType.isAssignableFrom(double.class)) value = result.getDouble(i + 1);
					else if (classType.isAssignableFrom(float.class)) value = result.getFloat(i + 1);
					else if (classType.isAssignableFrom(byte.class)) value = result.getByte(i + 1);
					else if (classType.isAssignableFrom(short.class)) value = result.getShort(i + 1);
					else if (classType.isAssignableFrom(boolean.class)) value = result.getBoolean(i + 1);
					else if (classType.isAssignableFrom(Integer.class)) value = result.getInt(i + 1);
					else if (classType.isAssignableFrom(Long.class)) value = result.getLong(i + 1);
					else if (classType.isAssignableFrom(Double.class)) value = result.getDouble(i + 1);
					else if (classType.isAssignableFrom(Float.class)) value = result.getFloat(i + 1);
					else if (classType.isAssignableFrom(Date.class)) value = result.getTimestamp(i + 1);
					else if (classType.isAssignableFrom(Boolean.class)) value = result.getBoolean(i + 1);
					else if (classType.isAssignableFrom(Byte.class)) value = result.getByte(i + 1);
					else if (classType.isAssignableFrom(Short.class)) value = result.getShort(i + 1);
					// JDBC getters return 0 or false for SQL NULL, so wasNull restores null for
					// object fields, while primitives keep the default. For example, a NULL
					// integer gives null in an Integer field and 0 in an int field.
					if (result.wasNull() && !classType.isPrimitive()) value = null;
					fields.get(i).setAccessible(true);
					fields.get(i).set(object, value);
				}
				lresult.add(object);
			}
		} finally {
			close(statement, result);
		}
				
		return lresult;
	}
	
	/**
	 * Realiza la operación para poder generar un objeto a partir de lo obtenido de la tabla JSONB
	 * @param connection objeto que encapsula la conexion
	 * @param clase clase a persistir
	 * @param where filtro para la query
	 * @return
	 * @throws Exception
	 */
	private static List<Object> selectJSON(Connection connection, Class clase, String where) throws Exception {
		List<Object> lresult = new ArrayList<Object>();
		PreparedStatement statement = null;
		ResultSet result = null;

		String name = (String)getAnnotation(clase, "Table", "name");
		String json = (String)getAnnotation(clase, "Table", "json");
		
		try {
			String command = "SELECT " + json + " FROM " + name + " WHERE " + where;
			if (where.length() == 0) command = "SELECT " + json + " FROM " + name;
			statement = connection.prepareStatement(command);
			result = statement.executeQuery();
			while (result.next()) {
				// Column 1 is the json column named in the SELECT, read as text before
				// deserialization.
				String value = result.getString(1);
				lresult.add(Serialization.deserialize(clase, value));
			}
		} finally {
			close(statement, result);
		}
				
		return lresult;
	}

    public static List<Object> select(Connection connection, String sql, Class clase)
            throws Exception {

        PreparedStatement statement = null;
        ResultSet result = null;
        List<Object> lobject = new ArrayList<Object>();

        try {
            statement = connection.prepareStatement(sql);
            result = statement.executeQuery();
            ResultSetMetaData meta = result.getMetaData();
            int columns = meta.getColumnCount();
            
            while (result.next()) {
            	// Requires a public no-argument constructor, looked up again for each row.
            	Constructor<?> ctor = clase.getConstructor();
            	Object object = ctor.newInstance();
            	for (int i = 1; i <= columns; ++i) {
            		
                    String columnName = meta.getColumnName(i);
                    // Only fields declared on clase itself are found, so a result column with no
                    // field of the same name throws NoSuchFieldException.
                    Field field = clase.getDeclaredField(columnName);
                    field.setAccessible(true);
                    
                    // JDBC types not listed leave the field unchanged. OTHER, which the Postgres
                    // driver reports for types such as JSONB, is read as a string. DATE is read as
                    // a Timestamp, so the field must accept one.
                    switch (meta.getColumnType(i)) {
                        case Types.INTEGER:
                        	field.set(object, result.getInt(i));
                            break;
                        case Types.VARCHAR:
                        	field.set(object, result.getString(i));
                            break;
                        case Types.OTHER:
                        	field.set(object, result.getString(i));
                            break;
                        case Types.SMALLINT:
                        	field.set(object, result.getShort(i));
                            break;
                        case Types.BIGINT:
                        	field.set(object, result.getLong(i));
                            break;
                        case Types.CHAR:
                        	field.set(object, result.getString(i));
                            break;
                        case Types.DATE:
                        	field.set(object, result.getTimestamp(i));
                            break;
                        case Types.TIMESTAMP:
                        	field.set(object, result.getTimestamp(i));
                            break;
                        case Types.DOUBLE:
                        	field.set(object, result.getDouble(i));
                            break;
                        case Types.BOOLEAN:
                        	field.set(object, result.getBoolean(i));
                            break;
                    }
                }
            	lobject.add(object);
            }
        } finally {
            TableOperations.close(statement, result);
        }

        return lobject;
	}
	
	/**
	 * Matches the Column annotation type directly rather than by simple name, unlike the inherited
	 * helpers.
	 */
	private static List<Field> getFieldsWithAnnotationsColumn(Class clazz) throws Exception {
		List<Field> result = new ArrayList<Field>();
		for (Field field : clazz.getFields()) {
			Column column = field.getDeclaredAnnotation(Column.class);
			if (column != null) result.add(field);
		}
		return result;
	}
}
