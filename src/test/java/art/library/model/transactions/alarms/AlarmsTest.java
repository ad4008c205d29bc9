/*
 * Checks Alarms, which keeps one Alarm per followed device alarm, and the time rules of a single
 * Alarm. updateAlarms takes the user alarm configurations and the devices. An alarm is listed only
 * while a configuration names its class, device and field. It takes the field timestamp as its
 * activation, is deactivated in place when the field returns to 0, and is dropped once no
 * configuration follows it. The second test works against the clock, with delays in seconds and
 * timestamps in milliseconds.
 */
package art.library.model.transactions.alarms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.user.User;
import art.library.model.devices.user.UserAlarmConfiguration;
import art.library.model.devices.vehicle.Vehicle;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class AlarmsTest
{
	static final String VEHICLE = "art.library.model.devices.vehicle.Vehicle";
	static final String USER = "art.library.model.devices.user.User";

	static AlarmInformation information(String clazz, String alarmName, String description)
	{
		AlarmInformation information = new AlarmInformation();
		information.clazz = clazz;
		information.alarmName = alarmName;
		information.description = description;
		return information;
	}

	static UserAlarmConfiguration configuration(String clazz, String device, String alarmName)
	{
		UserAlarmConfiguration configuration = new UserAlarmConfiguration();
		configuration.clazz = clazz;
		configuration.deviceIdentifier = device;
		configuration.alarmName = alarmName;
		return configuration;
	}

	/**
	 * Searches the list linearly by identifier and returns null when the alarm is not listed.
	 */
	static Alarm alarm(Alarms alarms, String identifier)
	{
		for (Alarm alarm : alarms.getAlarmsList())
			if (alarm.getIdentifier().equals(identifier)) return alarm;
		return null;
	}

	@Test
	void updateAlarmsRaisesClearsFiltersAndDescribes() throws Exception
	{
		Vehicle vehicle = (Vehicle) Serialization.deserialize(Device.class, "{\"Vehicle\":{"
			+ "\"Device information\":{\"Class\":\"art.library.model.devices.vehicle.VehicleInformation\",\"ISSI\":\"1001\"},"
			+ "\"Device alarms\":{\"Class\":\"art.library.model.devices.vehicle.VehicleAlarms\"}}}");
		User user = new User();
		user.information = new DeviceInformation();
		user.information.identifier = "op1";
		user.alarms = new DeviceAlarms();
		List<Device> devices = List.of(vehicle, user);
		List<UserAlarmConfiguration> configurations = List.of(configuration(VEHICLE, "1001", "alarm_offline"), configuration(USER, "op1", "alarm_invalid"));

		Alarms alarms = new Alarms();
		alarms.setAlarmsInformation(List.of(information(VEHICLE, "alarm_offline", "Vehicle offline")));
		// Two descriptions for one alarm: the list is refused and the one before is kept.
		alarms.setAlarmsInformation(List.of(information(VEHICLE, "alarm_offline", "A"), information(VEHICLE, "alarm_offline", "B")));
		assertEquals("Vehicle offline", alarms.getAlarmMessage(VEHICLE, "alarm_offline"));

		vehicle.alarms.alarm_offline = 1000;
		// The vehicle's alarm_invalid is set, but no configuration follows it, so it must not be
		// listed: two alarms result, not three.
		vehicle.alarms.alarm_invalid = 1000;
		user.alarms.alarm_invalid = 2000;
		alarms.updateAlarms(configurations, devices);

		List<Alarm> list = alarms.getAlarmsList();
		// Identifiers are class.device.field. Sorted, the User one comes before the Vehicle one,
		// because "user" sorts before "vehicle" in the package path, hence indexes 0 and 1.
		list.sort(Comparator.comparing(Alarm::getIdentifier));
		assertEquals(2, list.size());
		Alarm offline = list.get(1);
		assertEquals(VEHICLE + ".1001.alarm_offline", offline.getIdentifier());
		assertEquals("Vehicle offline", offline.alarmInformation.description);
		assertEquals(1000, offline.timestampActivation);
		assertSame(configurations.get(0), offline.alarmUserConfiguration);
		// No description given: the field name stands in.
		assertEquals("alarm_invalid", list.get(0).alarmInformation.description);
		assertEquals(2000, list.get(0).timestampActivation);

		vehicle.alarms.alarm_offline = 0;
		alarms.updateAlarms(configurations, devices);
		// The same Alarm object is updated rather than replaced, so the reference taken earlier
		// sees the deactivation.
		assertFalse(offline.isActive());
		assertTrue(offline.timestampDeactivation > 0);
		assertTrue(alarm(alarms, USER + ".op1.alarm_invalid").isActive());

		vehicle.alarms.alarm_offline = 5000;
		alarms.updateAlarms(configurations, devices);
		Alarm again = alarm(alarms, VEHICLE + ".1001.alarm_offline");
		assertTrue(again.isActive());
		// Raised again, the alarm takes the new field timestamp as its activation.
		assertEquals(5000, again.timestampActivation);

		// The user stops following the vehicle alarm: it leaves the list.
		alarms.updateAlarms(configurations.subList(1, 2), devices);
		assertNull(alarm(alarms, VEHICLE + ".1001.alarm_offline"));
		assertEquals(1, alarms.getAlarmsList().size());
	}

	@Test
	void alarmStateCountdownsAndDuration()
	{
		long now = System.currentTimeMillis();
		Alarm alarm = new Alarm();
		alarm.alarmUserConfiguration = configuration(VEHICLE, "1001", "alarm_offline");
		alarm.alarmUserConfiguration.disableDelay = 60;
		alarm.alarmUserConfiguration.soundDelay = 30;
		alarm.alarmUserConfiguration.notificationDelay = 5;
		alarm.timestampActivation = now - 10_000;

		assertTrue(alarm.isActive());
		assertTrue(alarm.isEnabled());
		assertFalse(alarm.wasValidated());
		alarm.timestampValidation = now - 5_000;
		assertTrue(alarm.wasValidated());
		// A confirmation before the activation belongs to an earlier alarm.
		alarm.timestampConfirmation = now - 20_000;
		assertFalse(alarm.wasConfirmed());
		alarm.timestampConfirmation = now;
		assertTrue(alarm.wasConfirmed());

		// Trace: activation was 10 s ago, so the 30 s sound delay has 20 s left. The 5 s
		// notification delay has already passed and reads 0. A disable 45 s ago with a 60 s delay
		// leaves 15.
		assertEquals(20, alarm.getCountDownSonority());
		assertEquals(0, alarm.getCountDownNotification());
		alarm.timestampDisable = now - 45_000;
		assertEquals(15, alarm.getCountDownDisable());
		alarm.timestampDisable = now + 60_000;
		// A disable timestamp ahead of now makes isEnabled false.
		assertFalse(alarm.isEnabled());
		assertTrue(alarm.getDuration() >= 10_000);

		alarm.deactivate(now - 6_000);
		assertFalse(alarm.isActive());
		// Once deactivated, the duration runs to the deactivation: (now − 6 000) − (now − 10 000)
		// = 4 000 ms. An active alarm's duration instead grows with the clock.
		assertEquals(4_000, alarm.getDuration());
		// Inactive: no countdowns, and no configuration is needed for that.
		alarm.alarmUserConfiguration = null;
		assertEquals(0, alarm.getCountDownSonority());
		assertEquals(0, alarm.getCountDownDisable());
	}
}
