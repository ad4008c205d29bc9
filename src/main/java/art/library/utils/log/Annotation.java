package art.library.utils.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Status note of one group (a listener, a database, a device controller): its status code as
 * text, a message and the exception that caused it, if any.
 */
public class Annotation
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Group")
	public String group = null;

	@JsonProperty("Message")
	public String message = null;

	@JsonProperty("Value")
	public String value = null;

	@JsonProperty("Stack trace")
	public String stackTrace = "";

	@JsonProperty("Exception message")
	public String exceptionMessage = "";

	public Annotation()
	{
	}

	public Annotation(long timestamp, String group, String message, String value)
	{
		this.timestamp = timestamp;
		this.group = group;
		this.message = message;
		this.value = value;
	}

	public Annotation(long timestamp, String group, String message, String value, Exception exception)
	{
		this(timestamp, group, message, value);
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		this.stackTrace = writer.toString();
		this.exceptionMessage = exception.getMessage();
	}
}
