/*
 * Tests the M_Controller model loaded from a JSON resource. It checks that a clone keeps the
 * concrete subclass of every part and all values. It also checks that each alarm name the drivers
 * use can be raised and cleared, and how alarms set severity and status.
 */
package art.library.model.devices.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerAlarms;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerInformation;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class M_ControllerTest
{
	/**
	 * The cast succeeds only if the JSON names M_Controller as its Device type. Each call builds a
	 * new instance, so tests share no state.
	 */
	static M_Controller load() throws Exception
	{
		String json = new String(M_ControllerTest.class.getResourceAsStream("/colors/controller.json").readAllBytes(), StandardCharsets.UTF_8);
		return (M_Controller) Serialization.deserialize(Device.class, json);
	}

	@Test
	void cloneKeepsTheClassOfEveryPart() throws Exception
	{
		M_Controller controller = load();
		// A clone that fell back to base types would fail the instance checks below.
		M_Controller clone = (M_Controller) Serialization.clone(controller);

		assertInstanceOf(M_ControllerInformation.class, clone.information);
		assertInstanceOf(M_ControllerStatus.class, clone.status);
		assertInstanceOf(M_ControllerAlarms.class, clone.alarms);
		assertInstanceOf(M_ControllerConfiguration.class, clone.configuration);
		// Subcontroller 2 is looked up by number, and the list holds exactly two.
		assertInstanceOf(M_SubcontrollerConfiguration.class, clone.getDeviceConfiguration().getSubcontroller(2));
		assertEquals(2, clone.getDeviceConfiguration().lsubcontroller.size());
		assertEquals(9001, clone.getDeviceInformation().portM);
		assertEquals(12, clone.getDeviceConfiguration().propietary.controllerNumber);
		// a field the JSON leaves out keeps its "not set" value
		assertEquals(1, clone.getDeviceStatus().getStatusSubcontroller(2).colorsMode);
		assertEquals(-1, clone.getDeviceStatus().getStatusSubcontroller(2).plan);
		// Serialization.equals compares the whole tree, so any field lost by the clone fails here.
		assertTrue(Serialization.equals(controller, clone));
	}

	@Test
	void everyAlarmTheDriversRaiseIsKept() throws Exception
	{
		// Each name is raised with timestamp 1000 and must read back as 1000; a name the model did
		// not know would fail with that name as the message.
		String[] names = { "alarm_offline", "alarm_invalid", "alarm_off", "alarm_flashing", "alarm_manual_control", "alarm_incompatibility",
			"alarm_sincronization", "alarm_transmission", "alarm_damaged_group", "alarm_blown_lamp", "alarm_damage_detector", "alarm_open_door",
			"alarm_autotest", "alarm_reset", "alarm_clock", "alarm_temperature", "alarm_data_checksum", "alarm_voltage", "alarm_local_recording",
			"alarm_remote_recording", "alarm_incorrect_access", "alarm_programmed_1", "alarm_programmed_2", "alarm_programmed_3",
			"alarm_programmed_4", "alarm_programmed_5", "alarm_programmed_6", "alarm_programmed_7" };
		M_Controller controller = load();
		for (String name : names)
		{
			controller.setAlarm(name, true, 1000L);
			assertEquals(1000L, controller.getAlarm(name), name);
		}
		// clearing an alarm is a change of the alarms too
		long raised = controller.getLastTimestampAlarmsUpdate();
		controller.setAlarm("alarm_offline", false);
		assertEquals(0L, controller.getAlarm("alarm_offline"));
		assertTrue(controller.hasAlarmsChanges(raised));

		M_Controller lamp = load();
		lamp.setAlarm("alarm_blown_lamp", true, 1000L);
		// A blown lamp alone gives severity 2 and status 3; adding flashing raises severity to 3.
		assertEquals(2, lamp.getServerityAlarm());
		assertEquals(3, lamp.getStatus());
		lamp.setAlarm("alarm_flashing", true);
		assertEquals(3, lamp.getServerityAlarm());
		// A new load has no alarms and gives status 1.
		assertEquals(1, load().getStatus());
	}
}
