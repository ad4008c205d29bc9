/*
 * A name and a value, carried in JSON under Name and Value.
 */
package art.library.interop;

import art.library.interop.serialization.SerializationException;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named parameter of a call.
 */
public class InteropParameter
{
	@JsonProperty("Name")
	public String name = null;

	@JsonProperty("Value")
	public Object value = null;

	/**
	 * The no-argument constructor lets Jackson build the object before it fills the fields.
	 */
	public InteropParameter()
	{
	}

	public InteropParameter(String name, Object value) throws SerializationException
	{
		this.name = name;
		this.value = value;
	}
}
