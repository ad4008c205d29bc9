/*
 * Integration tests that start the colors server in-process with three controllers of types 0, 2
 * and 1. Each controller polls its own TrafficController from stubs on a free local port, and the
 * tests read the server's state over its HTTP get listener. Index i of the port, standin, alarm
 * and type arrays all describe device "c" + i, which start builds from them. Tests wait through
 * until, which retries for about a minute, and through online, which waits for a device with no
 * offline alarm and at least one subcontroller status. SendCommandsTest reuses configuration,
 * deviceJson and until.
 */
package art.servers.colorsserver.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.etd.EtdStatus;
import art.servers.colorsserver.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TrafficController;

/**
 * The server started through Main with a Dynamic (type 0), a Rtac (type 2, CRC) and a Telvent
 * (type 1) controller, each polling its own stand-in.
 */
public class PollingTest
{
	/**
	 * Base URL ending in "operation=", so an operation name and any extra parameters are appended
	 * directly.
	 */
	static String http;
	static int[] port = new int[3];
	/**
	 * Started in start; controllerGoesOfflineWhenItStopsAndComesBack replaces index 2, and the
	 * subcontroller test writes the alarms array of indexes 0 and 1 while the server polls them.
	 */
	static TrafficController[] standin = new TrafficController[3];
	/**
	 * Alarm passed to each TrafficController; index 2 has none, and alarmsComeWithTheirGroupDetail
	 * checks that it reports zero blown-lamp and damaged-group alarms.
	 */
	static String[] alarm = { "lamp", "damaged", null };
	/**
	 * Written into "Type" of each device; only type 2 also passes true as the TrafficController's
	 * boolean flag.
	 */
	static int[] type = { 0, 2, 1 };

	static M_ControllerConfiguration configuration() throws Exception
	{
		// Reads controller.json on each call, so each caller gets its own deserialised object;
		// plan in SendCommandsTest changes the phase times of its copy.
		return ((M_Controller) Serialization.deserialize(Device.class, new File("src/test/resources/colors/controller.json"))).getDeviceConfiguration();
	}

	/**
	 * The JSON of M_Controller "c" + i polling the stand-in at port; status holds more status keys.
	 */
	static String deviceJson(int i, int type, int port, int pollingTrafficData, int pollingTables, String status)
	{
		// Built by plain concatenation with no escaping, so status must be empty or start with a
		// comma. Realtime and status polling are fixed at 1, and the two polling arguments set the
		// rest: 1 and 600 here, 60 and 600 in SendCommandsTest.
		return "{\"M_Controller\":{\"Device information\":{\"Class\":\"art.library.model.devices.colors.controller.M.M_ControllerInformation\","
			+ "\"Identifier\":\"c" + i + "\",\"Name\":\"c" + i + "\",\"Type\":" + type + ",\"Address\":\"127.0.0.1\",\"Port M\":" + port + ",\"Timeout\":1000,"
			+ "\"Polling realtime\":1,\"Polling status\":1,\"Polling traffic data\":" + pollingTrafficData + ",\"Polling tables\":" + pollingTables + "},"
			+ "\"Device status\":{\"Class\":\"art.library.model.devices.colors.controller.M.M_ControllerStatus\"" + status + "},"
			+ "\"Device alarms\":{\"Class\":\"art.library.model.devices.colors.controller.M.M_ControllerAlarms\"},"
			+ "\"Device configuration\":{\"Class\":\"art.library.model.devices.colors.controller.M.M_ControllerConfiguration\"}}}";
	}

	@BeforeAll
	static void start() throws Exception
	{
		// Ports are picked before anything starts so each TrafficController and both listeners can
		// bind them; the HTTP port is also needed to build http.
		int httpPort = TestServer.freePort();
		http = "http://127.0.0.1:" + httpPort + "/get?operation=";
		String devices = "";
		for (int i = 0; i < 3; i++)
		{
			port[i] = TestServer.freePort();
			standin[i] = new TrafficController(port[i], type[i] == 2, alarm[i], configuration());
			// Started before TestServer.start, so the first poll finds something listening on the
			// port.
			standin[i].start();
			// Joins the device objects with commas into the body of the Devices array; each one
			// also turns detectors and groups realtime on.
			devices += (i > 0 ? "," : "") + deviceJson(i, type[i], port[i], 1, 600, ",\"Detectors realtime\":1,\"Groups realtime\":1");
		}
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + TestServer.freePort() + "},"
			+ "\"Listener http\":{\"Port\":" + httpPort + "},\"Devices\":[" + devices + "]}");
	}

	/**
	 * The answer of call once it is not null, trying for 60 s.
	 */
	static <T> T until(Callable<T> call) throws Exception
	{
		// 240 tries with 250 ms sleeps make about 60 s. An exception or a failed assertion inside
		// call counts like a null answer, so a device not yet listed only leads to another try.
		for (int i = 0; i < 240; i++)
		{
			try
			{
				T result = call.call();
				if (result != null) return result;
			}
			catch (Exception | AssertionError exception)
			{
			}
			Thread.sleep(250);
		}
		// One last call outside the catch, so its exception reaches the caller; a null result here
		// makes the caller's next dereference fail.
		return call.call();
	}

	static M_Controller device(int i) throws Exception
	{
		// Element 1 of the request result is the response body. The method returns null when no
		// device is named "c" + i, and until then retries through the NullPointerException.
		for (Device device : (Device[]) Serialization.deserialize(Device[].class, TestServer.request(http + "getDevices", null)[1]))
			if (device.getIdentifier().equals("c" + i)) return (M_Controller) device;
		return null;
	}

	static M_Controller online(int i) throws Exception
	{
		// device(i) is fetched up to three times per try, so the object returned can be newer than
		// the ones checked. It is returned once alarm_offline is 0 and lsubcontroller is not
		// empty.
		return until(() -> device(i).getDeviceAlarms().alarm_offline == 0 && !device(i).getDeviceStatus().lsubcontroller.isEmpty() ? device(i) : null);
	}

	@Test
	void eachControllerShowsItsStateRealtimeAndCounts() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			M_Controller controller = online(i);
			// All three controllers must report the same subcontroller 1 state: colorsMode 2, plan
			// 2, planSelection 1 and a recordable plan cycle time of 78.
			assertEquals(2, controller.getDeviceStatus().getStatusSubcontroller(1).colorsMode);
			assertEquals(2, controller.getDeviceStatus().getStatusSubcontroller(1).plan);
			assertEquals(1, controller.getDeviceStatus().getStatusSubcontroller(1).planSelection);
			assertEquals(78, controller.getDeviceStatus().getStatusSubcontroller(1).recordablePlan.cycleTime);

			// Effectively final copy of i for the lambdas below.
			int n = i;
			M_ControllerRealtime realtime = until(() -> {
				M_ControllerRealtime answer = (M_ControllerRealtime) Serialization.deserialize(M_ControllerRealtime.class, TestServer.request(http + "getDeviceRealtime&device=c" + n, null)[1]);
				// Earlier answers can lack groups or detectors, so it waits for exactly 4 groups
				// and 21 presences.
				return answer.lgroup.size() == 4 && answer.lpresence.size() == 21 ? answer : null;
			});
			assertTrue(Math.abs(realtime.controllerDateTime - System.currentTimeMillis()) < 10000);
			assertEquals(2, realtime.lsubcontroller.size());
			assertEquals(2, realtime.lsubcontroller.get(0).plan);
			// Plan 2 must be running in phase 1 or 2, with a cycle count below 70.
			assertTrue(realtime.lsubcontroller.get(0).phase >= 1 && realtime.lsubcontroller.get(0).phase <= 2);
			assertTrue(realtime.lsubcontroller.get(0).cycle < 70);
			// Each group has exactly one of its red and green outputs on, so the two values add up
			// to 1.
			assertTrue(realtime.lgroup.stream().allMatch(group -> group.redOutputStatus + group.greenOutputStatus == 1));
			assertTrue(realtime.lpresence.stream().anyMatch(detector -> detector.presence == 1));

			// Until a first measurement exists, the request or its deserialisation can throw, and
			// until keeps retrying.
			EtdStatus traffic = until(() -> (EtdStatus) Serialization.deserialize(EtdStatus.class, TestServer.request(http + "getRealtimeTrafficData&device=c" + n, null)[1]));
			assertEquals(1, traffic.llane.size());
			assertTrue(traffic.llane.get(0).counting >= 1);
			assertTrue(traffic.measurementTimestamp <= System.currentTimeMillis());
		}
	}

	@Test
	void alarmsComeWithTheirGroupDetail() throws Exception
	{
		// c0 was built with the "lamp" alarm. Group 2 must show a blown red output, and the device
		// must count a blown-lamp alarm.
		M_ControllerStatusGroup blown = until(() -> online(0).getDeviceStatus().lgroup.stream().filter(group -> group.redOutputBlown == 1).findFirst().orElse(null));
		assertEquals(2, blown.number);
		assertTrue(online(0).getDeviceAlarms().alarm_blown_lamp > 0);

		// c1 was built with "damaged", so group 1 must show a damaged green output.
		M_ControllerStatusGroup damaged = until(() -> online(1).getDeviceStatus().lgroup.stream().filter(group -> group.greenOutputDamaged == 1).findFirst().orElse(null));
		assertEquals(1, damaged.number);
		assertTrue(online(1).getDeviceAlarms().alarm_damaged_group > 0);

		assertEquals(0, online(2).getDeviceAlarms().alarm_blown_lamp + online(2).getDeviceAlarms().alarm_damaged_group);
	}

	@Test
	void controllerGoesOfflineWhenItStopsAndComesBack() throws Exception
	{
		// c2 is made to be online first, so the offline alarm seen next comes from closing its
		// TrafficController.
		online(2);
		standin[2].close();
		// until treats only a non-null answer as done, so false is mapped to null.
		assertTrue(until(() -> device(2).getDeviceAlarms().alarm_offline > 0 ? true : null));

		// Rebuilt on the same port with flag false and no alarm, as index 2 was built in start, so
		// the offline alarm must clear.
		standin[2] = new TrafficController(port[2], false, null, configuration());
		standin[2].start();
		assertEquals(0, online(2).getDeviceAlarms().alarm_offline);
	}

	@Test
	void subcontrollerDeviceShowsLocalControlOfTheManualControlAlarm() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			// A Dynamic and a Rtac driver of ci that publish its subcontroller 2 as a device of its own.
			M_Controller subcontroller = (M_Controller) Serialization.deserialize(Device.class, deviceJson(9, type[i], port[i], 1, 600, ""));
			subcontroller.getDeviceInformation().subcontroller = 2;
			// Type 0 gets ControllerDynamicController with the list and false, the other gets
			// ControllerRtacController with true. Setting lcontroller afterwards makes both
			// drivers update this same subcontroller object.
			ControllerController driver = i == 0 ? new ControllerDynamicController(online(i), List.of(subcontroller), false) : new ControllerRtacController(online(i), true);
			driver.lcontroller = List.of(subcontroller);
			// Set before start and cleared to 0 after the first check, so localControl is expected
			// to go from 1 to 0 as local steps 1 then 0.
			standin[i].alarms[1] = 0x01;
			driver.start();
			for (int local = 1; local >= 0; local--)
			{
				int expected = local;
				assertEquals(expected, until(() -> subcontroller.getDeviceStatus().getStatusSubcontroller(2).localControl == expected ? expected : null));
				standin[i].alarms[1] = 0;
			}
			// Stops this driver before the next iteration builds one for the other controller.
			driver.close();
		}
	}

	@Test
	void deviceFromGetDevicesInvokesItsServer() throws Exception
	{
		InteropParameters parameters = new InteropParameters();
		parameters.addParameter("operation", "getDeviceRealtime");
		// invoke runs the get operation with getDeviceRealtime on the device object taken from
		// getDevices. Element 0 of the value holds the UTF-8 JSON bytes of the realtime answer,
		// which must list 4 groups as the HTTP answer does.
		byte[] json = (byte[]) online(0).invoke("get", parameters).getValue()[0];
		assertEquals(4, ((M_ControllerRealtime) Serialization.deserialize(M_ControllerRealtime.class, new String(json, StandardCharsets.UTF_8))).lgroup.size());
	}

	@Test
	void trafficDataAsksForNewerData() throws Exception
	{
		online(0);
		// A timestamp of Long.MAX_VALUE is newer than any measurement, so the answer is status 400
		// with "Not new information". An unknown device also gets 400.
		String[] answer = TestServer.request(http + "getRealtimeTrafficData&device=c0&timestamp=" + Long.MAX_VALUE, null);
		assertEquals("400", answer[0]);
		assertTrue(answer[1].contains("Not new information"));
		assertEquals("400", TestServer.request(http + "getDeviceRealtime&device=none", null)[0]);
	}
}
