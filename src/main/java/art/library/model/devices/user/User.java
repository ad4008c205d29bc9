/*
 * Device for a user that adds no fields of its own. Its severity comes from the inherited alarms,
 * and visitors are dispatched to their User overloads.
 */
package art.library.model.devices.user;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.Visitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user of the system seen as a device.
 */
public class User extends Device
{
	@JsonIgnore
	@Override
	public int getServerityAlarm()
	{
		// A user with no alarms object reports severity 0 instead of failing.
		return alarms == null ? 0 : alarms.getServerityAlarm();
	}

	@JsonIgnore
	@Override
	public DeviceCommands getDeviceCommandsEmpty()
	{
		// Each call returns a new, empty DeviceCommands.
		return new DeviceCommands();
	}

	@Override
	public void accept(Visitor visitor)
	{
		// Passing this calls the visitor overload for User.
		visitor.visit(this);
	}

	@Override
	public void accept(Visitor visitor, DeviceCommands commands)
	{
		visitor.visit(this, commands);
	}
}
