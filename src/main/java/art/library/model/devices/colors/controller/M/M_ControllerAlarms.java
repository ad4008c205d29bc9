/*
 * Alarm counters of an M traffic-light controller, each a long that counts as raised when above 0,
 * serialized under readable JSON names. getServerityAlarm ranks them: off, flashing and
 * incompatibility give 3. Otherwise a reflective scan of the fields declared in this class gives 2
 * when any of them is raised. A new field whose name starts with alarm_ therefore counts toward
 * severity 2 with no other change.
 */
package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceAlarms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * Alarms of a controller. The drivers raise them by field name, so the names stay as they are.
 */
public class M_ControllerAlarms extends DeviceAlarms {

	@JsonProperty("Alarm off")
	public long alarm_off = 0;

	@JsonProperty("Alarm flashing")
	public long alarm_flashing = 0;

	@JsonProperty("Alarm manual control")
	public long alarm_manual_control = 0;

	@JsonProperty("Alarm incompatibility")
	public long alarm_incompatibility = 0;

	@JsonProperty("Alarm sincronization")
	public long alarm_sincronization = 0;

	@JsonProperty("Alarm transmission")
	public long alarm_transmission = 0;

	@JsonProperty("Alarm damaged group")
	public long alarm_damaged_group = 0;

	@JsonProperty("Alarm blown lamp")
	public long alarm_blown_lamp = 0;

	@JsonProperty("Alarm damage detector")
	public long alarm_damage_detector = 0;

	@JsonProperty("Alarm open door")
	public long alarm_open_door = 0;

	@JsonProperty("Alarm autotest")
	public long alarm_autotest = 0;

	@JsonProperty("Alarm reset")
	public long alarm_reset = 0;

	@JsonProperty("Alarm clock")
	public long alarm_clock = 0;

	@JsonProperty("Alarm temperature")
	public long alarm_temperature = 0;

	@JsonProperty("Alarm data checksum")
	public long alarm_data_checksum = 0;

	@JsonProperty("Alarm voltage")
	public long alarm_voltage = 0;

	@JsonProperty("Alarm local recording")
	public long alarm_local_recording = 0;

	@JsonProperty("Alarm remote recording")
	public long alarm_remote_recording = 0;

	@JsonProperty("Alarm incorrect access")
	public long alarm_incorrect_access = 0;

	@JsonProperty("Alarm programmed 1")
	public long alarm_programmed_1 = 0;

	@JsonProperty("Alarm programmed 2")
	public long alarm_programmed_2 = 0;

	@JsonProperty("Alarm programmed 3")
	public long alarm_programmed_3 = 0;

	@JsonProperty("Alarm programmed 4")
	public long alarm_programmed_4 = 0;

	@JsonProperty("Alarm programmed 5")
	public long alarm_programmed_5 = 0;

	@JsonProperty("Alarm programmed 6")
	public long alarm_programmed_6 = 0;

	@JsonProperty("Alarm programmed 7")
	public long alarm_programmed_7 = 0;

	/**
	 * 3 while the lights are off or flashing or groups are incompatible, 2 for any other alarm
	 * of the controller, else 0.
	 */
	@JsonIgnore
	@Override
	public int getServerityAlarm() {
		// These are tested before the scan because the scan returns 2 on the first raised field,
		// and that field could be one of these three.
		if (alarm_off > 0 || alarm_flashing > 0 || alarm_incompatibility > 0) return 3;
		try {
			// getDeclaredFields lists only this class's own fields, so inherited alarms such as
			// alarm_offline are not scanned. Every alarm_ field here is a public long, so getLong
			// reads it without setAccessible.
			for (Field field : M_ControllerAlarms.class.getDeclaredFields())
				if (field.getName().startsWith("alarm_") && field.getLong(this) > 0) return 2;
		} catch (Exception e) {}
		// Reached when nothing is raised, or when a reflective read throws, since the empty catch
		// ends the scan early.
		return 0;
	}
}
