/*
 * Checks the plain logic of VmsGeneralAlarms, VmsGeneralCommands and VmsGeneralStatus on objects
 * built in place: the severity taken as the highest active alarm, the description lines the
 * commands give, and the message text search of a status.
 */
package art.library.model.devices.vms.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.vms.general.commands.VmsGeneralCommandsMessage;
import art.library.model.devices.vms.general.status.VmsGeneralStatusMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VmsGeneralTest
{
	@Test
	void alarmsSeverityIsTheHighestActiveAndClearResetsAll()
	{
		VmsGeneralAlarms alarms = new VmsGeneralAlarms();
		assertEquals(0, alarms.getServerityAlarm());
		alarms.alarm_open_door = 1000;
		// Trace: open door alone gives 2. Adding hardware error and low batteries gives 5.
		// Removing hardware error leaves max(2, low batteries) = 3, so low batteries rates 3 and
		// hardware error 5.
		assertEquals(2, alarms.getServerityAlarm());
		alarms.alarm_hardware_error = 1000;
		alarms.alarm_batteries_low = 1000;
		assertEquals(5, alarms.getServerityAlarm());
		alarms.alarm_hardware_error = 0;
		assertEquals(3, alarms.getServerityAlarm());
		// A negative timestamp is not an active alarm.
		alarms.alarm_voltage = -1;
		assertEquals(3, alarms.getServerityAlarm());

		alarms.alarm_offline = 1000;
		// clear resets every alarm field shown here to 0, the offline alarm among them.
		alarms.clear();
		assertEquals(0, alarms.getServerityAlarm());
		assertEquals(0, alarms.alarm_open_door);
		assertEquals(0, alarms.alarm_offline);
	}

	@Test
	void commandsDescriptionClearAndUpdate()
	{
		VmsGeneralCommands commands = new VmsGeneralCommands();
		assertEquals(List.of(), commands.getDescription("en"));
		commands.brightness = 40;
		commands.timeout = 5;
		commands.blinkOn = 0.5f;
		commands.reset = 1;
		commands.flash = 1;
		commands.flashFrequency = 5;
		commands.messageTime = 0;
		commands.sequence = List.of(new VmsGeneralCommandsMessage());
		// The lines come in this fixed order. flashFrequency counts tenths of a second, so 5 reads
		// as 0.5 s, and a non-empty sequence reads as Turn on.
		assertEquals(List.of("Brightness manual, Level 40%", "Communications timeout 5 minutes", "Blink on time 0.5 s",
			"Reset", "Activate flash", "Flash frequency 0.5 s", "Turn on"), commands.getDescription("en"));
		assertEquals(commands.getDescription("en"), commands.getOperation("en"));

		VmsGeneralCommands copy = new VmsGeneralCommands();
		// A fresh object updated from the commands must describe itself the same way.
		copy.update(commands);
		assertEquals(commands.getDescription("en"), copy.getDescription("en"));

		commands.clear();
		assertEquals(List.of(), commands.getDescription("en"));

		// A frequency below 2 tenths is not listed; an empty sequence turns the sign off.
		commands.brightness = -1;
		commands.flashFrequency = 1;
		commands.sequence = new ArrayList<>();
		assertEquals(List.of("Brightness auto", "Turn off"), commands.getDescription("en"));
	}

	@Test
	void statusMessagesAndText()
	{
		VmsGeneralStatus status = new VmsGeneralStatus();
		// A new status and a status with an empty list both report no messages, and no text is
		// found in either.
		assertFalse(status.hasMessages());
		assertFalse(status.containText("ROAD"));
		status.lmessage = new ArrayList<>();
		assertFalse(status.hasMessages());

		VmsGeneralStatusMessage message = new VmsGeneralStatusMessage();
		message.llines = List.of("ROAD WORKS", "SLOW DOWN");
		status.lmessage.add(message);
		assertTrue(status.hasMessages());
		assertTrue(status.containText("SLOW"));
		assertFalse(status.containText("FOG"));
		// A null text is not in any message.
		assertFalse(status.containText(null));
	}
}
