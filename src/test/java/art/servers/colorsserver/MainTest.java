/*
 * Starts colorsserver once through TestServer, with one vehicle device, a TCP listener and an HTTP
 * listener. It then queries the server over HTTP: the application's status figures and
 * annotations, the thread warning alarm, the device list, an unknown operation, status set from
 * many threads, the end of the status sampler on interrupt, and a CORS preflight. All tests share
 * the same server and the Shared state it fills.
 */
package art.servers.colorsserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.application.Application;
import art.library.model.devices.vehicle.Vehicle;
import art.servers.controller.ControllerStatus;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MainTest
{
	/**
	 * Base URL of the HTTP listener, filled by start().
	 */
	static String http;
	/**
	 * Port of the plain TCP listener, which statusSamplingEndsWhenInterrupted does not use but
	 * thresholdAlarmOutlivesStatusChanges connects to.
	 */
	static int tcp;

	@BeforeAll
	static void start() throws Exception
	{
		int port = TestServer.freePort();
		http = "http://127.0.0.1:" + port;
		tcp = TestServer.freePort();
		// A thread warning threshold of 1 is below any live thread count, so the alarm is expected
		// to be raised at all times.
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500,\"Threshold threads warning\":1},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + tcp + "},"
			+ "\"Listener http\":{\"Port\":" + port + "},"
			+ "\"Devices\":[{\"Vehicle\":{\"Device information\":{\"Class\":\"art.library.model.devices.vehicle.VehicleInformation\",\"Identifier\":\"v1\",\"ISSI\":\"v1\"}}}]}");
	}

	@Test
	void applicationShowsLiveFiguresAndListenerStatus() throws Exception
	{
		Application application = null;
		// Retries every 200 ms, up to 50 times, until the HTTP listener's annotation is present.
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
		// The server runs in this JVM, so it reports the same default time zone.
		assertEquals(TimeZone.getDefault().getID(), application.getDeviceStatus().runtime.userTimeZone);
	}

	@Test
	void thresholdAlarmOutlivesStatusChanges() throws Exception
	{
		// Gives the heartbeat time to raise the alarm before the first sample.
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
		// The configured vehicle comes first and the application itself last.
		assertEquals(2, devices.length);
		assertEquals("v1", ((Vehicle) devices[0]).getIdentifier());
		assertTrue(devices[1] instanceof Application);
	}

	@Test
	void unknownOperationIsAnError() throws Exception
	{
		String[] answer = TestServer.request(http + "/get?operation=nothing", null);
		// The error answer is 400, and its body names the unknown operation.
		assertEquals("400", answer[0]);
		assertTrue(answer[1].contains("nothing"));
	}

	@Test
	void statusOfGroupsSetAtOnceKeepsEachGroup() throws Exception
	{
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++)
		{
			// Eight threads set the same 1000 group names, so exactly 1000 such annotations must
			// remain: none lost, none doubled.
			threads[t] = new Thread(() -> { for (int i = 0; i < 1000; i++) Shared.controllerStatus.setStatus(1, "group " + i, "Set"); });
			threads[t].start();
		}
		for (Thread thread : threads) thread.join();
		Application application = (Application) Serialization.deserialize(Device.class, TestServer.request(http + "/get?operation=getApplication", null)[1]);
		assertEquals(1000, application.getDeviceStatus().lannotation.stream().filter(a -> a.group.startsWith("group ")).count());
	}

	@Test
	void statusSamplingEndsWhenInterrupted() throws Exception
	{
		// A separate ControllerStatus on the same application, so the server's own sampler is left
		// running.
		ControllerStatus status = new ControllerStatus(Shared.controllerStatus.getApplication());
		status.start();
		Thread.sleep(300);
		status.interrupt();
		// Waits at most 3 s for the thread to end after the interrupt.
		status.join(3000);
		assertFalse(status.isAlive());
	}

	@Test
	void preflightIsAnsweredWithoutRunningTheOperation() throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(new URI(http + "/set?operation=put")).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build();
		HttpResponse<String> answer = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
		// 204 with no content shows the OPTIONS request was answered without running the put
		// operation.
		assertEquals(204, answer.statusCode());
		assertEquals("GET, POST, OPTIONS", answer.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
	}
}
