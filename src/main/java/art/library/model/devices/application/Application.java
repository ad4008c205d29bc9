package art.library.model.devices.application;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.Visitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The running server seen as a device: its status holds the annotations of every controller and
 * the figures of the JVM, its alarms the thresholds crossed.
 */
public class Application extends Device
{
	public Application()
	{
	}

	public Application(ApplicationInformation information)
	{
		this.information = information;
		this.status = new ApplicationStatus();
		this.alarms = new ApplicationAlarms();
	}

	@JsonIgnore
	@Override
	public ApplicationInformation getDeviceInformation()
	{
		return (ApplicationInformation) information;
	}

	@JsonIgnore
	@Override
	public ApplicationStatus getDeviceStatus()
	{
		return (ApplicationStatus) status;
	}

	@JsonIgnore
	@Override
	public ApplicationAlarms getDeviceAlarms()
	{
		return (ApplicationAlarms) alarms;
	}

	@JsonIgnore
	@Override
	public int getServerityAlarm()
	{
		return getDeviceAlarms().getServerityAlarm();
	}

	@JsonIgnore
	@Override
	public DeviceCommands getDeviceCommandsEmpty()
	{
		return new DeviceCommands();
	}

	@Override
	public void accept(Visitor visitor)
	{
		visitor.visit(this);
	}

	@Override
	public void accept(Visitor visitor, DeviceCommands commands)
	{
		visitor.visit(this, commands);
	}
}
