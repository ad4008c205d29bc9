/*
 * Records a command asked of a device, with the time it was made and the caller's details taken
 * from the call parameters, and later its result. Each field maps to JSON under the name given in
 * its annotation.
 */
package art.library.model.devices;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A command asked of a device: who asked, when, what, and its result.
 */
public class DeviceAction
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Device identifier")
	public String deviceIdentifier = null;

	@JsonProperty("Action name")
	public String actionName = null;

	@JsonProperty("Language")
	public String language = null;

	@JsonProperty("Username")
	public String username = null;

	@JsonProperty("Computer")
	public String computer = null;

	@JsonProperty("Command")
	public DeviceCommands command = null;

	@JsonProperty("Result")
	public DeviceActionResult result = null;

	public DeviceAction()
	{
	}

	/**
	 * Parameters must not be null. Language, username and computer are each copied only when
	 * present, so getParameterValue never reaches its not-found error here; absent ones stay null,
	 * and a present value that is not a String fails the cast.
	 */
	public DeviceAction(Device device, InteropParameters parameters, DeviceCommands command) throws SerializationException
	{
		this.timestamp = System.currentTimeMillis();
		this.deviceIdentifier = device.getIdentifier();
		this.command = command;
		if (parameters.hasParameter("language")) this.language = (String) parameters.getParameterValue("language");
		if (parameters.hasParameter("username")) this.username = (String) parameters.getParameterValue("username");
		if (parameters.hasParameter("computer")) this.computer = (String) parameters.getParameterValue("computer");
	}

	@JsonIgnore
	public void setResult(DeviceActionResult result)
	{
		this.result = result;
	}
}
