package art.library.persistence.database.function;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Generar la query para crear tablas en una base de datos Postgres
 */
public class TableCreate extends TableOperations {
	
	/**
	 *  Permite crear una tabla en una base de datos a partir de una clase
	 * @param connection objeto que encapsula la conexion
	 * @param object objeto a persistir
	 */
	public static void create(Connection connection, Object object) throws Exception {
		create(connection, object.getClass());
	}
	
	/**
	 *  Permite crear una tabla en una base de datos a partir de una clase
	 * @param connection objeto que encapsula la conexion
	 * @param clase clase a persistir
	 */
	public static void create(Connection connection, Class clase) throws Exception {

		if (!existAnnotation(clase, "Table"))
			throw new Exception("Not serializable object");
	
		String json = (String)getAnnotation(clase, "Table", "json");
		executeUpdate(connection, create(clase, json.length() > 0));
		for (String command : indexes(clase))
			executeUpdate(connection, command);
		
		// Indices declarados en la anotacion Index, separados por llaves o barras
		try {
			String indexes = (String)getAnnotation(clase, "Index", "command");
			for (String index : indexes.split("[\\{||\\}]"))
				if (index.trim().length() > 0)
					executeUpdate(connection, index.trim());
		} catch (Exception ee) {}
	}
	
	/**
	 * Permite crear la query necesaria para persistir una clase en una tabla
	 * @param clase clase para generar la query
	 * @param json indica si la tabla debe implementar la columna JSON
	 * @return
	 * @throws Exception
	 */
	private static String create(Class clase, boolean json) throws Exception {
		String result = new String();
		result += getName(clase);
		result += getColumns(clase);
		if (json) result +=  "\n\t" + getAnnotation(clase, "Table", "json") + " JSONB,";
		result += getPrimaryKey(clase);
		result = result.substring(0, result.length()-1) + "\n)";
		return result;
	}
	
	/**
	 * Generar la query para añadir los índices a las columnas de una tabla
	 * @param clase clase a persistir
	 * @return
	 * @throws Exception
	 */
	private static List<String> indexes(Class clase) throws Exception {
		List<String> result = new ArrayList<String>();
		
		for (Field field : clase.getFields()) {
			try {
				String index = (String)getAnnotation(field, "Column", "index");
				if (index != null && index.length() > 0) result.add(index);
			} catch (Exception ee) {} 
		}
		return result;
	}
	
	/**
	 * Obtener el nombre de la tabla para generar la query SQL
	 * @param clase clase a persistir
	 * @return
	 * @throws Exception
	 */
	private static String getName(Class clase) throws Exception {
		return "CREATE TABLE " + (String)getAnnotation(clase, "Table", "name") + "\n(";
	}
	
	private static String getPrimaryKey(Class clase) throws Exception {
		String result = new String();
		List<Field> lfield = getFields(clase, "Column", "primary", Boolean.valueOf(true));
		
		if (lfield.size() == 0) return result;
		
		for (Field field : lfield)
			result += (String)getAnnotation(field, "Column", "name") + ",";
		
		result = "\n\tPRIMARY KEY (" +  result.substring(0, result.length()-1) + "),";
		return result;
	}
	
	private static String getColumns(Class clase) throws Exception {
		
		String result = new String();
		List<Field> lfield = getFields(clase, "Column");

		for (Field field : lfield) {
			result += getColumn(field);
		}
		return result;
	}
	
	private static String getColumn(Field field) throws Exception {
		String name = (String)getAnnotation(field, "Column", "name");
		boolean notnull = (Boolean)getAnnotation(field, "Column", "notnull");

		String result = name;
	        
		Class classType = field.getType();
		if (classType.isPrimitive() || classType.isAssignableFrom(String.class) || classType.isAssignableFrom(Date.class) || classType.isAssignableFrom(Boolean.class) || Number.class.isAssignableFrom(classType))
			result += getColumnPrimitive(field);
		else
			throw new Exception("Not implemented yet " + classType.getName());
	        		
		if (notnull) 
			result += " NOT NULL";
		
		return "\n\t" + result + ",";
	}		
	
	private static String getColumnPrimitive(Field field) throws Exception {
		Class classType = field.getType();
		
		if (classType.isAssignableFrom(Boolean.class) || classType.isAssignableFrom(boolean.class))
			return " BOOLEAN";
		
		if (classType.isAssignableFrom(Byte.class) || classType.isAssignableFrom(byte.class))
			return " SMALLINT";
		
		if (classType.isAssignableFrom(Short.class) || classType.isAssignableFrom(short.class))
			return " SMALLINT";
		
		if (classType.isAssignableFrom(Integer.class) || classType.isAssignableFrom(int.class))
			return " INTEGER";
		
		if (classType.isAssignableFrom(Long.class) || classType.isAssignableFrom(long.class))
			return " BIGINT";

		if (classType.isAssignableFrom(Float.class) || classType.isAssignableFrom(float.class))
			return " FLOAT";

		if (classType.isAssignableFrom(Double.class) || classType.isAssignableFrom(double.class))
			return " DOUBLE PRECISION";
		
		if (classType.isAssignableFrom(String.class)) {
			int length = (Integer)getAnnotation(field, "Column", "length");
			
			if (length > 0)
				return " VARCHAR(" + length + ")";
			else
				return " TEXT";
		}
		
		if (classType.isAssignableFrom(Date.class))
			return " TIMESTAMP(6)";
		
		throw new Exception("Not implemented yet " + classType.getName());
	}	
}
