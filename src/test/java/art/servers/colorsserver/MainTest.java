package art.servers.colorsserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.application.Application;
import art.library.model.devices.vehicle.Vehicle;

import java.net.Socket;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MainTest
{
	static String http;
	static int tcp;

	@BeforeAll
	static void start() throws Exception
	{
		int port = TestServer.freePort();
		http = "http://127.0.0.1:" + port;
		tcp = TestServer.freePort();
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500,\"Threshold threads warning\":1},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + tcp + "},"
			+ "\"Listener http\":{\"Port\":" + port + "},"
			+ "\"Devices\":[{\"Vehicle\":{\"Device information\":{\"Class\":\"art.library.model.devices.vehicle.VehicleInformation\",\"Identifier\":\"v1\",\"ISSI\":\"v1\"}}}]}");
	}

	@Test
	void applicationShowsLiveFiguresAndListenerStatus() throws Exception
	{
		Application application = null;
		for (int i = 0; i < 50; i++)
		{
			String[] answer = TestServer.request(http + "/get?operation=getApplication", null);
			if (answer[0].equals("200"))
			{
				application = (Application) Serialization.deserialize(Device.class, answer[1]);
				if (application.getDeviceStatus().lannotation.stream().anyMatch(a -> a.group.equals("Listener http"))) break;
			}
			Thread.sleep(200);
		}
		assertTrue(application.getDeviceStatus().memory.heapMemoryUsage_used > 0);
		assertTrue(application.getDeviceStatus().thread.threadCount > 0);
		assertTrue(application.getDeviceStatus().runtime.upTime > 0);
		assertTrue(application.getDeviceStatus().lannotation.stream().anyMatch(a -> a.group.equals("Listener http") && a.message.startsWith("Listening")));
		assertEquals(TimeZone.getDefault().getID(), application.getDeviceStatus().runtime.userTimeZone);
	}

	@Test
	void thresholdAlarmOutlivesStatusChanges() throws Exception
	{
		Thread.sleep(1000);
		for (int i = 0; i < 5; i++)
		{
			// Each TCP connection sets a status between two heartbeats.
			new Socket("127.0.0.1", tcp).close();
			Thread.sleep(100);
			Application application = (Application) Serialization.deserialize(Device.class, TestServer.request(http + "/get?operation=getApplication", null)[1]);
			assertTrue(application.getDeviceAlarms().alarm_threads_warning > 0, "sample " + i);
		}
	}

	@Test
	void devicesAnswerTheConfiguredDevices() throws Exception
	{
		String[] answer = TestServer.request(http + "/get?operation=getDevices", null);
		assertEquals("200", answer[0]);
		Device[] devices = (Device[]) Serialization.deserialize(Device[].class, answer[1]);
		assertEquals(2, devices.length);
		assertEquals("v1", ((Vehicle) devices[0]).getIdentifier());
		assertTrue(devices[1] instanceof Application);
	}

	@Test
	void unknownOperationIsAnError() throws Exception
	{
		String[] answer = TestServer.request(http + "/get?operation=nothing", null);
		assertEquals("400", answer[0]);
		assertTrue(answer[1].contains("nothing"));
	}
}
