/*
 * Pairs a result code with an optional message.
 */
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of an action: 1 done, 2 failed, 3 not applied.
 */
public class DeviceActionResult
{
	@JsonProperty("Result")
	public byte result = 0;

	@JsonProperty("Message")
	public String message = null;

	public DeviceActionResult()
	{
	}

	public DeviceActionResult(byte result)
	{
		this.result = result;
	}

	public DeviceActionResult(byte result, String message)
	{
		this.result = result;
		this.message = message;
	}

	public DeviceActionResult(byte result, Exception exception)
	{
		// The exception must not be null. When it has no message, its toString is used instead, so
		// a bare NullPointerException gives java.lang.NullPointerException.
		this(result, exception.getMessage() != null ? exception.getMessage() : exception.toString());
	}
}
