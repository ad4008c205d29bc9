package art.servers.colorsserver.m.protocol;

import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the messages the server sends. A frame is STX, address, directive, payload, [CRC], ETX,
 * every byte between STX and ETX carrying a 7-bit value with bit 7 set (0x80|v).
 * <ul>
 * <li>A query carries no payload and the directive of its response (0x20 carries the table code).</li>
 * <li>A set command carries the directive of the query whose response it mirrors, with that
 * response's layout: setRecordablePlan 0x10 (structure, table F, table H, offset high, offset low,
 * control mode, phase times), setPlan 0x11 (plan and the hour, minute, second it starts at; 0 0 0
 * is at once), setDateTime 0x12 (weekday 1 Monday to 7 Sunday, hour, minute, second, day, month,
 * year-2000), setState 0x14 (colors mode, control, coordination and operation bytes as the 0x14
 * response decodes them), clearAlarms 0x34 (the four alarm bytes, all 0), a table write 0x20
 * (table code and content).</li>
 * <li>HTR is 0x13 to address 0 with no payload, the mark at which the time set by 0x12 starts.</li>
 * <li>The CRC on CRC lines is 0x80 | the XOR of the 7-bit values from the address to the last
 * payload byte.</li>
 * </ul>
 */
public class M_ProtocolConstructor {

	/**
	 * A frame to the address with this directive and payload (values 0 to 127).
	 */
	public static M_Message frame(int address, int directive, List<Integer> payload, boolean hasCRC) {
		List<Integer> values = new ArrayList<Integer>();
		values.add(address);
		values.add(directive);
		values.addAll(payload);
		byte[] data = new byte[values.size() + (hasCRC ? 3 : 2)];
		data[0] = M_ProtocolAnalyser.STX;
		int crc = 0;
		for (int i=0; i<values.size(); i++) {
			data[i+1] = (byte)(0x80 | (values.get(i) & 0x7F));
			crc ^= values.get(i) & 0x7F;
		}
		if (hasCRC) data[data.length-2] = (byte)(0x80 | crc);
		data[data.length-1] = M_ProtocolAnalyser.ETX;
		M_Message message = new M_Message();
		message.hasCRC = hasCRC;
		message.setData(data);
		message.fillInformation();
		return message;
	}

	private static M_Message frame(int address, int directive, boolean hasCRC, int... payload) {
		List<Integer> values = new ArrayList<Integer>();
		for (int value : payload) values.add(value);
		return frame(address, directive, values, hasCRC);
	}

	public static M_Message setRecordablePlan(ALUVISA_Plan plan, int subcontroller, int transitionsToTimesTable, int minimumAndExtensionTimesTable, boolean hasCRC) {
		List<Integer> payload = new ArrayList<Integer>(List.of(plan.structure, transitionsToTimesTable, minimumAndExtensionTimesTable, plan.offset >> 7, plan.offset & 0x7F, plan.controlMode));
		for (ALUVISA_Phase phase : plan.lPhase) payload.add(phase.maximumTime);
		return frame(subcontroller, 0x10, payload, hasCRC);
	}

	public static M_Message setPlan(int plan, long timestamp, int subcontroller, boolean hasCRC) {
		LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
		if (timestamp == 0) return frame(subcontroller, 0x11, hasCRC, plan, 0, 0, 0);
		return frame(subcontroller, 0x11, hasCRC, plan, time.getHour(), time.getMinute(), time.getSecond());
	}

	public static M_Message setDateTime(int controller, long timestamp, boolean hasCRC) {
		LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
		return frame(controller, 0x12, hasCRC, time.getDayOfWeek().getValue(), time.getHour(), time.getMinute(), time.getSecond(), time.getDayOfMonth(), time.getMonthValue(), time.getYear()-2000);
	}

	public static M_Message HTR() {
		return frame(0, 0x13, false);
	}

	public static M_Message setState(int subcontroller, int colorsMode, int planSelection, int adaptative, int adaptativeDetectors, int coordinationMode, int centralizedMode, int userControlManual, int controlComputerDirectGroups, int operationMode, int emergency, boolean hasCRC) {
		int control = (planSelection == 1 ? 0x01 : planSelection == 2 ? 0x02 : planSelection == 3 ? 0x04 : 0) | (adaptative == 1 ? 0x08 : 0) | (adaptativeDetectors == 1 ? 0x10 : 0);
		int coordination = (coordinationMode == 1 ? 0x01 : coordinationMode == 2 ? 0x02 : 0) | (centralizedMode == 1 ? 0x04 : 0) | (userControlManual == 1 ? 0x08 : 0) | (controlComputerDirectGroups == 1 ? 0x10 : 0);
		int operation = (operationMode == 1 ? 0x01 : operationMode == 2 ? 0x02 : 0) | (emergency == 1 ? 0x04 : 0);
		return frame(subcontroller, 0x14, hasCRC, colorsMode, control, coordination, operation);
	}

	public static M_Message clearAlarms(int controller, boolean hasCRC) {
		return frame(controller, 0x34, hasCRC, 0, 0, 0, 0);
	}

	public static M_Message getRecordablePlan(int subcontroller, boolean hasCRC) {
		return frame(subcontroller, 0x10, hasCRC);
	}

	public static M_Message getCurrentPlan(int subcontroller, boolean hasCRC) {
		return frame(subcontroller, 0x11, hasCRC);
	}

	public static M_Message getCurrentTime(int controller, boolean hasCRC) {
		return frame(controller, 0x12, hasCRC);
	}

	public static M_Message getCurrentState(int subcontroller, boolean hasCRC) {
		return frame(subcontroller, 0x14, hasCRC);
	}

	public static M_Message getCurrentPresenceDetectors(int controller, boolean hasCRC) {
		return frame(controller, 0x30, hasCRC);
	}

	public static M_Message getCurrentCountingDetectors(int controller) {
		return frame(controller, 0x33, false);
	}

	public static M_Message getAlarms(int controller, boolean hasCRC) {
		return frame(controller, 0x34, hasCRC);
	}

	public static M_Message getBlownLampsAlarms(int controller, boolean hasCRC) {
		return frame(controller, 0x35, hasCRC);
	}

	public static M_Message getDamagedGroupAlarms(int controller, boolean hasCRC) {
		return frame(controller, 0x36, hasCRC);
	}

	public static M_Message getIncompatibilityAlarms(int controller, boolean hasCRC) {
		return frame(controller, 0x37, hasCRC);
	}

	public static M_Message getCurrentStatusGroups(int controller, boolean hasCRC) {
		return frame(controller, 0x39, hasCRC);
	}

	public static byte[] readTableMessage(int controller, int tableCode, boolean hasCRC) {
		return frame(controller, 0x20, hasCRC, tableCode).toByteArray();
	}

	/**
	 * The table content (STX, address, table code, data, ETX) with the directive put in after the
	 * address and the CRC before ETX.
	 */
	public static byte[] writeTableMessage(int controller, List<Byte> tableContent, boolean hasCRC) {
		List<Integer> payload = new ArrayList<Integer>();
		for (int i=2; i<tableContent.size()-1; i++) payload.add(tableContent.get(i) & 0xFF);
		byte[] data = frame(controller, 0x20, payload, hasCRC).toByteArray();
		// The data keeps its raw end-of-record markers, which carry no bit 7.
		for (int i=2; i<tableContent.size()-1; i++) data[i+1] = tableContent.get(i);
		return data;
	}

	public static byte[] startRecordingTablesMessage(int controller, int configurationCode, int controllerNumber, boolean hasCRC) {
		return frame(controller, 0x19, hasCRC, configurationCode, controllerNumber).toByteArray();
	}

	public static byte[] endRecordingTablesMessage(int controller, boolean hasCRC) {
		return frame(controller, 0x1A, hasCRC).toByteArray();
	}
}
