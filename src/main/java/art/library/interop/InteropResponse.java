package art.library.interop;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Answer of a call. value[0] is the JSON of the result as bytes, a text for text/plain answers,
 * or a plain value such as a Boolean.
 */
public class InteropResponse
{
	@JsonProperty("Value")
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	public Object[] value = new Object[0];

	@JsonProperty("Mime")
	public String mime = null;

	@JsonProperty("Name")
	public String name = null;

	public InteropResponse()
	{
	}

	public InteropResponse(Object value)
	{
		this.value = new Object[] { value };
	}

	@JsonIgnore
	public Object[] getValue()
	{
		return value;
	}
}
