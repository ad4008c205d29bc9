package art.library.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A public field stored in the column name; index is a whole CREATE INDEX statement, length > 0 gives VARCHAR(length).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column
{
	String name();
	boolean primary() default false;
	boolean notnull() default false;
	String index() default "";
	int length() default 0;
}
