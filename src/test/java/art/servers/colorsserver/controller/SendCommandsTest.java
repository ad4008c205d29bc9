/*
 * Integration tests that send M_ControllerCommands through the server's /set sendCommands
 * operation, then watch getDevices until the reported subcontroller state matches. start runs two
 * TrafficController instances and waits until both show a recordable plan on subcontroller 1. c0
 * is type 0 with a lamp alarm; c1 is type 2 with the flag on. send checks for HTTP 200 and for the
 * ordered list of action names and results. device waits for the device to be online, to have no
 * pending update for subcontroller 1 and to pass a check. The tests share both controllers, so
 * state that one test leaves can be seen by another, whatever order JUnit picks.
 */
package art.servers.colorsserver.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.servers.colorsserver.TestServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TrafficController;

/**
 * sendCommands through /set to subcontroller 1 of a Dynamic controller (c0, blown lamp) and of a
 * Rtac one (c1, CRC line), each polling its own stand-in.
 */
public class SendCommandsTest
{
	/**
	 * Ends in "/" so that "get?" and "set?" requests are appended to it.
	 */
	static String http;
	/**
	 * Tests read hstate and hrecordable and write clock on these objects.
	 */
	static TrafficController[] standin = new TrafficController[2];

	@BeforeAll
	static void start() throws Exception
	{
		int httpPort = TestServer.freePort();
		http = "http://127.0.0.1:" + httpPort + "/";
		String devices = "";
		for (int i = 0; i < 2; i++)
		{
			int port = TestServer.freePort();
			// Only c1 gets the boolean flag, and only c0 gets the "lamp" alarm.
			standin[i] = new TrafficController(port, i == 1, i == 0 ? "lamp" : null, PollingTest.configuration());
			standin[i].start();
			// 2 * i gives types 0 and 2. Traffic data polling is 60 here instead of 1.
			devices += (i > 0 ? "," : "") + PollingTest.deviceJson(i, 2 * i, port, 60, 600, ",\"Detectors realtime\":1,\"Groups realtime\":1");
		}
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + TestServer.freePort() + "},"
			+ "\"Listener http\":{\"Port\":" + httpPort + "},\"Devices\":[" + devices + "]}");
		// Blocks until both controllers report a recordable plan on subcontroller 1, so tests that
		// read it don't start on partial status.
		for (int i = 0; i < 2; i++) device(i, controller -> status(controller).recordablePlan != null);
	}

	/**
	 * The device as getDevices shows it once it is online, passes the check and has no pending
	 * entry left for subcontroller 1 (60 s at most).
	 */
	static M_Controller device(int i, Predicate<M_Controller> check) throws Exception
	{
		// The check is re-run on every fetch. A device not yet listed returns null, which leads to
		// another try.
		M_Controller answer = PollingTest.until(() -> {
			for (Device device : (Device[]) Serialization.deserialize(Device[].class, TestServer.request(http + "get?operation=getDevices", null)[1]))
				if (device.getIdentifier().equals("c" + i))
				{
					M_Controller controller = (M_Controller) device;
					List<M_ControllerStatusSubcontroller> lupdate = controller.getDeviceStatus().lsubcontrollerUpdate;
					// An entry numbered 1 in lsubcontrollerUpdate counts as pending, so the last
					// command is not taken as done yet. A null list counts as no entry.
					boolean pending = lupdate != null && lupdate.stream().anyMatch(update -> update.number == 1);
					return controller.getDeviceAlarms().alarm_offline == 0 && !pending && check.test(controller) ? controller : null;
				}
			return null;
		});
		// until can still end with null after its last try, so this reports which device never got
		// there.
		assertNotNull(answer, "c" + i + " does not show it");
		return answer;
	}

	static M_ControllerStatusSubcontroller status(M_Controller controller)
	{
		return controller.getDeviceStatus().getStatusSubcontroller(1);
	}

	/**
	 * The actions answered, checked against the expected "name:result" pairs.
	 */
	static DeviceAction[] send(int i, M_ControllerCommands commands, String... expected) throws Exception
	{
		String[] answer = TestServer.request(http + "set?operation=sendCommands&language=en-GB&device=c" + i + "&subcontroller=1", Serialization.toString(commands));
		// The response body is the failure message, so a non-200 answer shows the server's text.
		assertEquals("200", answer[0], answer[1]);
		DeviceAction[] actions = (DeviceAction[]) Serialization.deserialize(DeviceAction[].class, answer[1]);
		// Order matters: the first expected pair, such as "Colors flashing yellow:1", must match
		// the first action's name and result.
		assertEquals(Arrays.asList(expected), Arrays.stream(actions).map(action -> action.actionName + ":" + action.result.result).toList());
		return actions;
	}

	/**
	 * Plan 1 of the configuration (structure 1) with these phase times, as an editor gives it.
	 */
	static ALUVISA_Plan plan(Integer... times) throws Exception
	{
		// Takes subcontroller 0 of a freshly read configuration and its stored plan 1, overwrites
		// the phase times, and lets initialise build the ALUVISA_Plan from both.
		M_SubcontrollerConfiguration subcontroller = PollingTest.configuration().lsubcontroller.get(0);
		M_Plan stored = subcontroller.getMPlan(1);
		stored.lPhaseTime = Arrays.asList(times);
		ALUVISA_Plan plan = new ALUVISA_Plan();
		plan.initialise(subcontroller, stored);
		return plan;
	}

	@Test
	void stateChangeIsShownAndLeavesNoPendingEntry() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.colorsMode = 1;
		commands.operationMode = 2;
		commands.emergency = 1;
		// Each of the three commands comes back as its own action with result 1; the status must
		// then also show planSelection 3.
		send(0, commands, "Colors flashing yellow:1", "Actuated:1", "Emergency (on):1");
		device(0, controller -> status(controller).colorsMode == 1 && status(controller).operationMode == 2 && status(controller).emergency == 1 && status(controller).planSelection == 3);
	}

	@Test
	void userControlPlanIsForcedOnSubcontroller2() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		// plan goes 1 then 0, so the forced plan is set and then released, and subcontroller 2
		// ends with userControlPlan 0.
		for (int plan = 1; plan >= 0; plan--)
		{
			commands.userControlPlan = plan;
			// Sent straight to subcontroller 2 because send is fixed to subcontroller 1, so only
			// "Result":1 in the body is checked.
			String[] answer = TestServer.request(http + "set?operation=sendCommands&language=en-GB&device=c0&subcontroller=2", Serialization.toString(commands));
			assertTrue(answer[1].contains("\"Result\":1"), answer[1]);
			int forced = plan;
			device(0, controller -> controller.getDeviceStatus().getStatusSubcontroller(2).userControlPlan == forced);
		}
	}

	@Test
	void localPlanIsSelectedUnderUserControlPlan() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.userControlPlan = 1;
		commands.localPlan = 1;
		send(1, commands, "User forced plan (on):1", "Local plan:1");
		// Plan 1 must run under userControlPlan 1 with planSelection 3 once the pending entry is
		// gone.
		device(1, controller -> status(controller).plan == 1 && status(controller).userControlPlan == 1 && status(controller).planSelection == 3);
	}

	@Test
	void recordablePlanIsSetAndSelected() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.userControlPlan = 1;
		commands.recordablePlan = plan(25, 35, 30);
		send(1, commands, "User forced plan (on):1", "Recordable plan:1");
		// The sent times 25, 35 and 30 must show with plan 0, and with an offset of 10 that the
		// commands do not set.
		device(1, controller -> status(controller).plan == 0 && status(controller).recordablePlan.lPhaseTime.equals(List.of(25, 35, 30)) && status(controller).recordablePlan.offset == 10);
	}

	@Test
	void recordablePlanIsOnlySavedWithoutUserControlPlan() throws Exception
	{
		// Known state first: userControlPlan 0 reported, then plan selection 3 (colors on). The
		// pending plan is re-sent once by checkUpdateStatus, set or only saved by the reported
		// userControlPlan, which a pass under way still reports as it found it.
		M_ControllerCommands known = new M_ControllerCommands();
		known.userControlPlan = 0;
		send(1, known, "User forced plan (off):1");
		device(1, controller -> status(controller).userControlPlan == 0 && status(controller).planSelection == 0);
		// -1 leaves userControlPlan out of the next commands, so only colorsMode 2 is sent and a
		// single "Colors on" action comes back.
		known.userControlPlan = -1;
		known.colorsMode = 2;
		send(1, known, "Colors on:1");
		// The plan in force once colors are on, taken before the recordable plan is sent.
		int running = status(device(1, controller -> status(controller).planSelection == 3)).plan;
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.userControlPlan = 0;
		commands.recordablePlan = plan(22, 33, 44);
		send(1, commands, "User forced plan (off):1", "Recordable plan:1");
		// When the new times show with planSelection 0, the running plan number must be unchanged:
		// the plan was saved, not selected.
		assertEquals(running, status(device(1, controller -> status(controller).recordablePlan.lPhaseTime.equals(List.of(22, 33, 44)) && status(controller).planSelection == 0)).plan);
	}

	@Test
	void mistakesFailWithTheirMessageAndSendNothing() throws Exception
	{
		device(1, controller -> true);
		// Held by reference, so the assertSame checks below prove neither table entry of the
		// TrafficController was replaced.
		int[] state = standin[1].hstate.get(1);
		M_Plan recordable = standin[1].hrecordable.get(1);

		M_ControllerCommands commands = new M_ControllerCommands();
		commands.userControlPlan = 1;
		commands.localPlan = 9;
		// localPlan 9 fails with result 2 and the server's message, while the userControlPlan
		// action still answers 1.
		assertTrue(send(1, commands, "User forced plan (on):1", "Local plan:2")[1].result.message.contains("Plan 9 does nos exists"));
		// -1 leaves localPlan out, so only the recordable plan with a first phase of 130 is
		// refused.
		commands.localPlan = -1;
		commands.recordablePlan = plan(130, 30, 25);
		assertEquals("Phase duration is not valid", send(1, commands, "User forced plan (on):1", "Recordable plan:2")[1].result.message);

		// Gives any send that slipped through 1.5 s to reach the TrafficController before its
		// tables are compared.
		Thread.sleep(1500);
		assertSame(state, standin[1].hstate.get(1));
		assertSame(recordable, standin[1].hrecordable.get(1));
	}

	@Test
	void updateTimeSetsTheControllerClock() throws Exception
	{
		// Sets the TrafficController clock back one hour (-3600000 ms), so the offset must first
		// fall between -3700000 and -3500000 ms, then within ±5000 ms after updateTime.
		standin[0].clock = -3600000;
		assertTrue(clock(-3700000, -3500000));
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.updateTime = 1;
		send(0, commands, "Update time:1");
		assertTrue(clock(-5000, 5000));
	}

	/**
	 * Whether the controller clock that getDeviceRealtime shows comes to be between min and max
	 * milliseconds off this machine's.
	 */
	static boolean clock(long min, long max) throws Exception
	{
		// until answers true or, after its last try, null, which the != null turns into false.
		return PollingTest.until(() -> {
			long off = ((M_ControllerRealtime) Serialization.deserialize(M_ControllerRealtime.class, TestServer.request(http + "get?operation=getDeviceRealtime&device=c0", null)[1])).controllerDateTime - System.currentTimeMillis();
			return off > min && off < max ? true : null;
		}) != null;
	}

	@Test
	void realtimeIsTurnedOffAndOn() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.realtime = 0;
		send(0, commands, "Disable realtime:1");
		// realtime 0 turns both detectors and groups realtime off, for a sum of 0; realtime 1
		// turns both on, for a sum of 2.
		device(0, controller -> controller.getDeviceStatus().detectorsRealtime + controller.getDeviceStatus().groupsRealtime == 0);
		commands.realtime = 1;
		send(0, commands, "Enable realtime:1");
		device(0, controller -> controller.getDeviceStatus().detectorsRealtime + controller.getDeviceStatus().groupsRealtime == 2);
	}

	@Test
	void clearAlarmsClearsTheBlownLamp() throws Exception
	{
		// Waits for c0's lamp alarm first, so the clear has something to remove.
		device(0, controller -> controller.getDeviceAlarms().alarm_blown_lamp > 0);
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.clearAlarms = 1;
		send(0, commands, "Clear alarms:1");
		device(0, controller -> controller.getDeviceAlarms().alarm_blown_lamp == 0 && controller.getDeviceStatus().lgroup.stream().allMatch(group -> group.redOutputBlown == 0));
	}

	@Test
	void shiftPhaseIsNotSupported() throws Exception
	{
		M_ControllerCommands commands = new M_ControllerCommands();
		commands.shiftPhase = 1;
		// An unsupported command still gets an action, with result 3.
		send(0, commands, "Shift phase:3");
	}
}
