package art.library.model.devices.colors.controller.M;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.Visitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A traffic-light controller driven over the M protocol, with its subcontrollers. The getters
 * return the controller's own part classes, so callers use their members without casts.
 */
public class M_Controller extends Device {

	public M_Controller() {
	}

	@JsonIgnore
	@Override
	public M_ControllerInformation getDeviceInformation() {
		return (M_ControllerInformation)this.information;
	}

	@JsonIgnore
	@Override
	public M_ControllerStatus getDeviceStatus() {
		return (M_ControllerStatus)this.status;
	}

	@JsonIgnore
	@Override
	public M_ControllerAlarms getDeviceAlarms() {
		return (M_ControllerAlarms)this.alarms;
	}

	@JsonIgnore
	@Override
	public M_ControllerConfiguration getDeviceConfiguration() {
		return (M_ControllerConfiguration)this.configuration;
	}

	/**
	 * Null until a driver has created the realtime part.
	 */
	@JsonIgnore
	@Override
	public M_ControllerRealtime getDeviceRealtime() {
		return (M_ControllerRealtime)this.realtime;
	}

	@JsonIgnore
	@Override
	public int getServerityAlarm() {
		return this.getDeviceAlarms().getServerityAlarm();
	}

	@JsonIgnore
	@Override
	public DeviceCommands getDeviceCommandsEmpty() {
		return new M_ControllerCommands();
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(Visitor visitor, DeviceCommands commands) {
		visitor.visit(this, commands);
	}
}
