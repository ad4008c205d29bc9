/*
 * Shared reflection and JDBC helpers that the table classes use to turn annotated classes into SQL
 * and to bind field values to statements. Annotations are matched only by their simple name among
 * an element's declared annotations, and an attribute is read by reflectively invoking the
 * annotation method of the same name. A lookup that finds no match throws, and several callers
 * catch that to skip a field. Values are bound at 1-based parameter indexes, and the close helpers
 * swallow every exception so cleanup never hides the original error.
 */
package art.library.persistence.database.function;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Varios metodos que facilitan la generacion de las sentencias en SQL para los metodos de generacion de las tablas necesarias para persistir las entidades
 */
public class TableOperations {
	
	/**
	 * Counts the public fields of the object's class whose Boolean attribute is true. A field
	 * without the annotation, or whose attribute is not a Boolean, throws inside the loop and is
	 * skipped. For example, three public fields with two marked primary=true gives 2.
	 */
	protected static int getNumberAnnotations(Object object, String annotationName, String attributeName) throws Exception {
		int result = 0;
		
		for (Field field : object.getClass().getFields()) {
			try {
				boolean primary = (Boolean)getAnnotation(field, annotationName, attributeName);
				if (primary) result++;
			} catch (Exception ee) {} 
		}
		return result;
	}
	
	/**
	 * Only annotations declared directly on the class are checked, and any annotation type with
	 * that simple name matches, whatever its package.
	 */
	protected static boolean existAnnotation(Class clase, String annotationName) {
		Annotation[] annotations = clase.getDeclaredAnnotations();
		for (Annotation annotation : annotations)
			if (annotation.annotationType().getSimpleName().equals(annotationName))
				return true;

		return false;
	}
	
	protected static boolean existAnnotation(Field field, String annotationName) {
		Annotation[] annotations = field.getDeclaredAnnotations();
		for (Annotation annotation : annotations)
			if (annotation.annotationType().getSimpleName().equals(annotationName))
				return true;

		return false;
	}
	
	/**
	 * Throws a bare Exception instead of returning null when the annotation is absent.
	 */
	protected static Annotation getAnnotation(Class clase, String annotationName) throws Exception {
		Annotation[] annotations = clase.getDeclaredAnnotations();
        for (Annotation annotation : annotations)
            if (annotation.annotationType().getSimpleName().equals(annotationName))
            	return annotation;
        throw new Exception();
	}
	
	/**
	 * For example, getAnnotation(clase, "Table", "json") calls json() on the Table annotation and
	 * returns its value. The exception message joins the class, annotation and attribute with
	 * semicolons.
	 */
	protected static Object getAnnotation(Class clase, String annotationName, String attributeName) throws Exception {
        Annotation[] annotations = clase.getDeclaredAnnotations();
        for (Annotation annotation : annotations)
            if (annotation.annotationType().getSimpleName().equals(annotationName)) {
            	return annotation.annotationType().getMethod(attributeName).invoke(annotation);
            }
        throw new Exception(clase.toString() + ";" + annotationName + ";" + attributeName);
	}
	
	protected static Object getAnnotation(Field field, String annotationName, String attributeName) throws Exception {
        Annotation[] annotations = field.getDeclaredAnnotations();
        for (Annotation annotation : annotations)
            if (annotation.annotationType().getSimpleName().equals(annotationName)) {
            	return annotation.annotationType().getMethod(attributeName).invoke(annotation);
            }
        throw new Exception(field.toString() + ";" + annotationName + ";" + attributeName);
	}
	
	/**
	 * The list follows the order of Class.getFields, which includes inherited public fields.
	 * Within one call, insert and update pair these list positions with parameter placeholders.
	 */
	protected static List<Field> getFields(Class clase, String annotationName) throws Exception 
	{
		List<Field> result = new ArrayList<Field>();
        Field[] fields = clase.getFields();
        for (Field field : fields) {
        	try {
	        	if (existAnnotation(field, annotationName))
	        		result.add(field);
        	} catch (Exception ee) {}
        }

		return result;
	}
	
	/**
	 * Keeps the fields whose attribute value equals attributeValue; for example,
	 * Boolean.valueOf(true) with "primary" selects the primary key fields. Fields lacking the
	 * annotation throw in getAnnotation and are left out.
	 */
	protected static List<Field> getFields(Class clase, String annotationName, String attributeName, Object attributeValue) throws Exception 
	{
		List<Field> result = new ArrayList<Field>();
        Field[] fields = clase.getFields();
        for (Field field : fields) {
        	try {
	        	Object value = getAnnotation(field, annotationName, attributeName);
	        	if (value.equals(attributeValue))
	        		result.add(field);
        	} catch (Exception ee) {}
        }

		return result;
	}
	
	/**
	 * Accepts primitives, Number subclasses, and types to which String, Date or Boolean can be
	 * assigned; any other field type throws before anything is bound.
	 */
	protected static void addColumn(Object object, Field field, PreparedStatement statement, int index) 
		throws Exception {
		
		Class classType = field.getType();
		if (classType.isPrimitive() || classType.isAssignableFrom(String.class) || classType.isAssignableFrom(Date.class) || classType.isAssignableFrom(Boolean.class) || Number.class.isAssignableFrom(classType))
			addColumnPrimitive(object, field, statement, index);
		else
			throw new Exception("Not implemented yet : " + classType.getName());
	}
	
	/**
	 * The value is read reflectively, so a primitive field arrives boxed, which is why the
	 * primitive branches cast to the wrapper types. For example, an int field holding 5 at index 2
	 * ends in setInt(2, 5).
	 */
	protected static void addColumnPrimitive(Object object, Field field, PreparedStatement statement, int index) throws Exception {
		Class classType = field.getType();
		field.setAccessible(true);
		Object value = field.get(object);
		
		// Testing null first keeps the wrapper casts below from receiving null and binds SQL NULL
		// for that parameter.
		if (value == null)
			statement.setObject(index, null);
		else if (classType.isAssignableFrom(Boolean.class))
			statement.setBoolean(index, ((Boolean)value).booleanValue());
		else if (classType.isAssignableFrom(Byte.class))
			statement.setByte(index, ((Byte)value).byteValue());
		else if (classType.isAssignableFrom(Short.class))
			statement.setShort(index, ((Short)value).shortValue());
		else if (classType.isAssignableFrom(Integer.class))
			statement.setInt(index, ((Integer)value).intValue());
		else if (classType.isAssignableFrom(Long.class))
			statement.setLong(index, ((Long)value).longValue());
		else if (classType.isAssignableFrom(Float.class))
			statement.setFloat(index, ((Float)value).floatValue());
		else if (classType.isAssignableFrom(Double.class))
			statement.setDouble(index, ((Double)value).doubleValue());
		else if (classType.isAssignableFrom(String.class))
			statement.setString(index, ((String)value));
		else if (classType.isAssignableFrom(Date.class))
			statement.setTimestamp(index, new Timestamp(((Date)value).getTime()));
		else if (classType.isAssignableFrom(boolean.class))
			statement.setBoolean(index, ((Boolean)value).booleanValue());
		else if (classType.isAssignableFrom(byte.class))
			statement.setByte(index, ((Byte)value).byteValue());
		else if (classType.isAssignableFrom(short.class))
			statement.setShort(index, ((Short)value).shortValue());
		else if (classType.isAssignableFrom(int.class))
			statement.setInt(index, ((Integer)value).intValue());
		else if (classType.isAssignableFrom(long.class))
			statement.setLong(index, ((Long)value).longValue());
		else if (classType.isAssignableFrom(float.class))
			statement.setFloat(index, ((Float)value).floatValue());
		else if (classType.isAssignableFrom(double.class))
			statement.setDouble(index, ((Double)value).doubleValue());
		else 
			throw new Exception("Not implemented yet " + classType.getName());
	}

	/**
	 * Returns the affected row count and closes the statement in every case, so the caller must
	 * not reuse it; TableUpdate checks this count.
	 */
	protected static int executeUpdate(PreparedStatement statement) throws Exception {
		try {
			return statement.executeUpdate();
		} finally {
			close(statement);
		}
		
	}
	
	/**
	 * If prepareStatement throws, statement is still null and close swallows the resulting
	 * failure, so the original exception propagates.
	 */
	protected static void executeUpdate(Connection connection, String command) throws Exception {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(command);
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}		
	
	/**
	 * Closes the result set before the statement.
	 */
	public static void close(PreparedStatement statement, ResultSet resultset) 
	{
		close(resultset);
		close(statement);
	}
	
	public static void close(PreparedStatement statement) {
		try { statement.close();
		} catch (Exception ee) {};
	}
	
	public static void close(ResultSet resultset) {
		// Each close sits in its own try, so a failure closing the owning statement still lets the
		// result set be closed.
		try { Statement st = resultset.getStatement(); st.close();
		} catch (Exception ee) {};
		try { resultset.close();
		} catch (Exception ee) {};
	}	
}
