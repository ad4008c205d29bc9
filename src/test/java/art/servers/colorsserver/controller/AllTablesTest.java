package art.servers.colorsserver.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.servers.colorsserver.TestServer;
import art.servers.colorsserver.m.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.m.protocol.M_ProtocolConstructor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TrafficController;

/**
 * readAllTables and writeAllTables through the server started by Main, against a Dynamic (type 0)
 * stand-in that is only read and refuses a write, and a Rtac (type 2, CRC) stand-in that is written.
 */
public class AllTablesTest
{
	static String http;
	static TrafficController[] standin = new TrafficController[2];
	static int[] type = { 0, 2 };

	@BeforeAll
	static void start() throws Exception
	{
		int httpPort = TestServer.freePort();
		http = "http://127.0.0.1:" + httpPort + "/";
		String devices = "";
		for (int i = 0; i < 2; i++)
		{
			int port = TestServer.freePort();
			// The boolean is true only for type 2.
			standin[i] = new TrafficController(port, type[i] == 2, null, PollingTest.configuration());
			standin[i].start();
			// Only device 0 lists a subcontroller, numbered 1.
			devices += (i > 0 ? "," : "") + PollingTest.deviceJson(i, type[i], port, 60, 2, i == 0 ? ",\"Subcontrollers\":[{\"Number\":1}]" : "");
		}
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + TestServer.freePort() + "},"
			+ "\"Listener http\":{\"Port\":" + httpPort + "},\"Devices\":[" + devices + "]}");
		// PollingTest's helpers build their URLs from this field, so it must be set before online
		// and device are called.
		PollingTest.http = http + "get?operation=";
		PollingTest.online(0);
		PollingTest.online(1);
	}

	static M_ControllerConfiguration readAllTables(int i) throws Exception
	{
		String[] answer = TestServer.request(http + "get?operation=readAllTables&device=c" + i, null);
		// The answer body is the assertion message, so a server error shows its text.
		assertEquals("200", answer[0], answer[1]);
		return (M_ControllerConfiguration) Serialization.deserialize(M_ControllerConfiguration.class, answer[1]);
	}

	@Test
	void readAllTablesAnswersTheConfigurationWithBothSubcontrollers() throws Exception
	{
		M_ControllerConfiguration read = readAllTables(0);
		// Two subcontrollers come back even though c0's configuration lists only number 1.
		assertEquals(2, read.lsubcontroller.size());
		assertTrue(Serialization.equals(PollingTest.configuration(), read), Serialization.toString(read));
	}

	@Test
	void tablesReadCompleteAShortStatus() throws Exception
	{
		// c0 starts with subcontroller 1 in its status; the tables bring subcontroller 2 to it.
		assertEquals(List.of(1, 2), PollingTest.until(() -> {
			List<Integer> numbers = PollingTest.device(0).getDeviceStatus().lsubcontroller.stream().map(status -> status.number).toList();
			// Null while the status still holds one subcontroller; the expected list is 1, then 2.
			return numbers.size() > 1 ? numbers : null;
		}));
	}

	@Test
	void writtenPlanIsReadBackAndPolled() throws Exception
	{
		M_ControllerConfiguration configuration = PollingTest.configuration();
		// Only the first phase time of plan 0 changes, to 45; the second stays 20.
		configuration.getSubcontroller(2).lplan.get(0).lPhaseTime.set(0, 45);
		long start = System.currentTimeMillis();
		String[] answer = TestServer.request(http + "set?operation=writeAllTables&device=c1", Serialization.toString(configuration));
		assertEquals("200", answer[0], answer[1]);
		// The whole write must take under 10 s.
		assertTrue(System.currentTimeMillis() - start < 10000);

		assertEquals(List.of(45, 20), readAllTables(1).getSubcontroller(2).lplan.get(0).lPhaseTime);
		// The polled configuration of c1 is checked until its first phase time reads 45.
		assertEquals(List.of(45, 20), PollingTest.until(() -> {
			List<Integer> times = PollingTest.device(1).getDeviceConfiguration().getSubcontroller(2).lplan.get(0).lPhaseTime;
			return times.get(0) == 45 ? times : null;
		}));
	}

	@Test
	void refusedWriteFailsWithNack() throws Exception
	{
		standin[0].refuse = true;
		String[] answer = TestServer.request(http + "set?operation=writeAllTables&device=c0", Serialization.toString(PollingTest.configuration()));
		standin[0].refuse = false;
		assertEquals("400", answer[0]);
		assertTrue(answer[1].contains("Error sending table 1 (nack)"), answer[1]);
	}

	/**
	 * A device on a free port that takes one link, answers the frames it is sent in turn with the
	 * replies given, and then tells through closed whether the link is closed within 2 s.
	 */
	static int device(CompletableFuture<Boolean> closed, byte[]... replies) throws Exception
	{
		// Port 0 takes any free port; the try below closes both the server and the accepted
		// socket.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (server; Socket socket = server.accept())
			{
				socket.setSoTimeout(2000);
				InputStream in = socket.getInputStream();
				for (byte[] reply : replies)
				{
					// Reads up to each frame's ETX before replying; an end of stream before that
					// completes closed with false.
					for (int value = in.read(); value != M_ProtocolAnalyser.ETX; value = in.read()) if (value == -1) throw new EOFException();
					socket.getOutputStream().write(reply);
				}
				// True only if the next read hits end of stream; the 2000 ms timeout throws
				// instead, and the catch completes with false.
				closed.complete(in.read() == -1);
			}
			catch (Exception exception)
			{
				closed.complete(false);
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	void unacknowledgedWriteFailsAndClosesItsLink() throws Exception
	{
		// A table answered again and again with neither ACK nor NACK is not written.
		ByteArrayOutputStream others = new ByteArrayOutputStream();
		// Seven identical frames, none of them ACK or NACK, so every attempt to send the table
		// gets the same wrong answer.
		for (int i = 0; i < 7; i++) others.write(M_ProtocolConstructor.frame(0, 0x30, List.of(0, 0, 0), false).toByteArray());
		M_Controller controller = (M_Controller) Serialization.deserialize(Device.class, PollingTest.deviceJson(9, 0, device(new CompletableFuture<Boolean>(), others.toByteArray()), 60, 600, ""));
		// The connection is opened by hand because writeTable is given a connection rather than
		// opening one.
		ControllerConnection connection = new ControllerConnection("127.0.0.1", controller.getDeviceInformation().portM, 1000, false);
		connection.connect();
		Exception error = assertThrows(Exception.class, () -> new ControllerController(controller, false).writeTable(connection, 0, PollingTest.configuration(), null, 1));
		assertEquals("Error sending table 1 (invalid)", error.getMessage());
		connection.disconnect();

		// The end of the recording refused, after a refused table, still closes the write link.
		CompletableFuture<Boolean> closed = new CompletableFuture<Boolean>();
		byte[] nack = { M_ProtocolAnalyser.NACK };
		// Three replies are scripted, and closed becomes true only if the writer closes the link
		// after the last of them.
		controller.getDeviceInformation().portM = device(closed, M_ProtocolConstructor.frame(0, 0x19, List.of(), false).toByteArray(), nack, nack);
		assertThrows(Exception.class, () -> new ControllerController(controller, false).writeAllTables(PollingTest.configuration()));
		// get waits for the scripted device's thread to decide.
		assertTrue(closed.get());
	}
}
