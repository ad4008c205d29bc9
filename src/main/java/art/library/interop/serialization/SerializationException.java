package art.library.interop.serialization;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error of a serialized call or of a (de)serialization.
 */
public class SerializationException extends Exception
{
	public SerializationException(String message)
	{
		super(message);
	}

	public SerializationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Stack trace as text, used when there is no message to show.
	 */
	public String getStackMessage()
	{
		StringWriter writer = new StringWriter();
		printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
