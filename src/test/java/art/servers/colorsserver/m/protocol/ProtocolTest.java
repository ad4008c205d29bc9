/*
 * Tests of the M protocol code. M_ProtocolConstructor builds query and set frames,
 * ControllerConnection carries them to a TrafficController from stubs, and M_ProtocolAnalyser
 * decodes the answers into model objects. ask queues an M_Request on the connection and waits up
 * to 1000 for its response. The last two tests use no connection: they feed frames built by the
 * constructor straight to the analyser, including set frames that must decode as the responses
 * they mirror.
 */
package art.servers.colorsserver.m.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.servers.ServerException;
import art.servers.colorsserver.TestServer;
import art.servers.colorsserver.controller.ControllerConnection;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.TrafficController;

public class ProtocolTest
{
	static M_Message ask(ControllerConnection connection, M_Message query) throws Exception
	{
		M_Request request = new M_Request();
		request.request = query;
		// The request carries its own answer: it is queued here, and waitResponse returns once the
		// connection fills response or the wait ends.
		connection.addM_Request(request);
		request.waitResponse(1000);
		return request.response;
	}

	@Test
	void queriesOnACrcLineAreMatchedAndAnswered() throws Exception
	{
		int port = TestServer.freePort();
		M_Controller controller = (M_Controller) Serialization.deserialize(Device.class, new File("src/test/resources/colors/controller.json"));
		// The TrafficController flag, the connection's last argument and every constructor call
		// below are all true, so both ends use the same framing.
		new TrafficController(port, true, null, controller.getDeviceConfiguration()).start();
		ControllerConnection connection = new ControllerConnection("127.0.0.1", port, 1000, true);
		connection.start();

		// No subcontroller 3: the wait ends in an error and the request is given up.
		M_Request request = new M_Request();
		request.request = M_ProtocolConstructor.getCurrentState(3, true);
		connection.addM_Request(request);
		// waitResponse throws ServerException and marks the request as finished by timeout.
		assertThrows(ServerException.class, () -> request.waitResponse(1000));
		assertTrue(request.finishedByTimeout);

		// The CRC before ETX is not taken for a phase time.
		M_Plan plan = M_ProtocolAnalyser.analyseGetRecordablePlanResponse(ask(connection, M_ProtocolConstructor.getRecordablePlan(1, true)), 1);
		assertEquals(2, plan.structure);
		assertEquals(1, plan.transitionsToTimesTable);
		// Only two times come back for plan 1, the 40 and 30 sent by the TrafficController.
		assertEquals(List.of(40, 30), plan.lPhaseTime);

		M_ControllerStatusSubcontroller state = new M_ControllerStatusSubcontroller();
		M_ProtocolAnalyser.analyseCurrentStateResponse(state, ask(connection, M_ProtocolConstructor.getCurrentState(2, true)), 2);
		assertEquals(2, state.colorsMode);
		// The controller time decoded from a getCurrentTime answer for subcontroller 0 must be
		// within 5 s of this machine's.
		assertTrue(Math.abs(M_ProtocolAnalyser.analyseCurrentTimeResponse(controller, ask(connection, M_ProtocolConstructor.getCurrentTime(0, true)), 0) - System.currentTimeMillis()) < 5000);
		connection.close();
	}

	@Test
	void alarmsAnswerWhichDetailsToRead() throws Exception
	{
		// Bits 1 blown lamps, 2 damaged groups, 4 incompatibilities, from the first alarm byte.
		M_Controller controller = (M_Controller) Serialization.deserialize(Device.class, new File("src/test/resources/colors/controller.json"));
		// Frames built by frame with code 0x34, four data values and the flag false; the result is
		// 0 when only the second value is set and 1 when the first is 0x10.
		assertEquals(0, M_ProtocolAnalyser.analyseAlarmsResponse(controller, M_ProtocolConstructor.frame(0, 0x34, List.of(0, 0x01, 0, 0), false), 0));
		assertEquals(1, M_ProtocolAnalyser.analyseAlarmsResponse(controller, M_ProtocolConstructor.frame(0, 0x34, List.of(0x10, 0, 0, 0), false), 0));
	}

	@Test
	void setCommandsCarryTheLayoutOfTheResponseTheyMirror() throws Exception
	{
		M_ControllerStatusSubcontroller state = new M_ControllerStatusSubcontroller();
		// Subcontroller 3 with ten state values; decoding the frame as a current-state response
		// must give the values asserted below.
		M_Message message = M_ProtocolConstructor.setState(3, 1, 3, 1, 1, 2, 1, 0, 1, 2, 1, true);
		// Every byte except the first and last must have bit 0x80 set.
		for (int i = 1; i < message.length() - 1; i++) assertTrue((message.toByteArray()[i] & 0x80) != 0);
		M_ProtocolAnalyser.analyseCurrentStateResponse(state, message, 3);
		assertEquals(1, state.colorsMode);
		assertEquals(3, state.planSelection);
		assertEquals(4, state.planSelectionComputer);
		assertEquals(1, state.adaptativeDetectors);
		assertEquals(2, state.coordinationMode);
		assertEquals(1, state.centralizedMode);
		assertEquals(1, state.controlComputerDirectGroups);
		assertEquals(2, state.operationMode);
		assertEquals(1, state.emergency);

		ALUVISA_Plan plan = new ALUVISA_Plan();
		plan.structure = 2;
		// Offset 200 and phases of 40 and 3, with tables 5 and 6, must come back unchanged when
		// the set frame is read as a get response.
		plan.offset = 200;
		for (int time : new int[] { 40, 3 })
		{
			ALUVISA_Phase phase = new ALUVISA_Phase();
			phase.maximumTime = time;
			plan.lPhase.add(phase);
		}
		M_Plan recordable = M_ProtocolAnalyser.analyseGetRecordablePlanResponse(M_ProtocolConstructor.setRecordablePlan(plan, 1, 5, 6, false), 1);
		assertEquals(200, recordable.offset);
		assertEquals(5, recordable.transitionsToTimesTable);
		assertEquals(6, recordable.minimumAndExtensionTimesTable);
		assertEquals(List.of(40, 3), recordable.lPhaseTime);
	}
}
