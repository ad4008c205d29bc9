package stubs;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;
import art.servers.colorsserver.m.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.m.protocol.M_ProtocolConstructor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a traffic-light controller, the device the colors server polls over the M
 * protocol. It listens on 127.0.0.1 at the port it is given and answers every query of the
 * drivers (0x10, 0x11, 0x12, 0x14, 0x30, 0x33, 0x34-0x37, 0x39, table reads 0x20) from a state
 * that moves with time: clock, state of each subcontroller, its plan, phase and cycle, alarm bytes
 * with their group details, group colours, presence detectors, counts, the recordable plan, and
 * the tables of its configuration encoded with M_ControllerWriter. A subcontroller it lacks gets
 * no answer. Set commands are answered with an ACK and applied: 0x14 state, 0x11 plan (0 the
 * recordable one), 0x10 recordable plan, 0x12 time (from the 0x13 HTR after it), 0x34 alarm bytes.
 * It takes a table recording (0x19, the tables written with 0x20, 0x1A) and serves the tables
 * written afterwards.
 * Start: stubs.TrafficController port [crc] [lamp|damaged] [file]: crc for a CRC line (types 2 and
 * 4), lamp or damaged to start with a blown lamp (group 2, red) or a damaged group (group 1, green)
 * alarm, file holding the M_Controller whose configuration it takes (default
 * src/test/resources/colors/controller.json).
 */
public class TrafficController extends Thread
{
	private final ServerSocket serverSocket;
	private final boolean hasCRC;
	private final M_ControllerConfiguration configuration;
	private final long start = System.currentTimeMillis();
	private final List<Socket> lsocket = new CopyOnWriteArrayList<Socket>();

	/** The four alarm bytes of 0x34, and the (group, colour bits) pairs of 0x35 and 0x36. */
	public final int[] alarms = new int[4];
	public final List<Integer> lblown = new ArrayList<Integer>();
	public final List<Integer> ldamaged = new ArrayList<Integer>();

	/** Of each subcontroller: the colors mode, control, coordination and operation bytes of 0x14. */
	public final Map<Integer, int[]> hstate = new HashMap<Integer, int[]>();

	/** Of each subcontroller: the plan running and the recordable plan. */
	public final Map<Integer, M_Plan> hplan = new HashMap<Integer, M_Plan>();
	public final Map<Integer, M_Plan> hrecordable = new HashMap<Integer, M_Plan>();

	/** The tables recorded, by address * 256 + table code; they are served instead of the configuration's. */
	public final Map<Integer, List<Byte>> htable = new HashMap<Integer, List<Byte>>();
	private Map<Integer, List<Byte>> recording = null;

	/** While set, a table written is refused with NACK and its recording dropped. */
	public volatile boolean refuse = false;

	/** Milliseconds the clock is ahead of this machine's; a time set by 0x12 is taken at the next 0x13. */
	public long clock = 0;
	private LocalDateTime setTime = null;

	public TrafficController(int port, boolean hasCRC, String alarm, M_ControllerConfiguration configuration) throws Exception
	{
		this.hasCRC = hasCRC;
		this.configuration = configuration;
		for (M_SubcontrollerConfiguration subcontroller : configuration.lsubcontroller)
		{
			// Colors on, plan selection 1.
			hstate.put(subcontroller.number, new int[] { 2, 0x01, 0, 0 });
			if (subcontroller.lplan.isEmpty()) continue;
			hplan.put(subcontroller.number, subcontroller.lplan.get(0));
			hrecordable.put(subcontroller.number, subcontroller.lplan.get(0));
		}
		if ("lamp".equals(alarm))
		{
			alarms[0] |= 0x10;
			lblown.addAll(List.of(2, 0x01));
		}
		if ("damaged".equals(alarm))
		{
			alarms[0] |= 0x08;
			ldamaged.addAll(List.of(1, 0x04));
		}
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception
	{
		boolean crc = false;
		String alarm = null, file = "src/test/resources/colors/controller.json";
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("crc")) crc = true;
			else if (args[i].equals("lamp") || args[i].equals("damaged")) alarm = args[i];
			else file = args[i];
		}
		M_Controller controller = (M_Controller) Serialization.deserialize(Device.class, new File(file));
		new TrafficController(Integer.parseInt(args[0]), crc, alarm, controller.getDeviceConfiguration()).run();
	}

	/**
	 * Stops listening and drops every connection, as a controller switched off.
	 */
	public void close() throws Exception
	{
		serverSocket.close();
		for (Socket socket : lsocket) socket.close();
	}

	@Override
	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				lsocket.add(socket);
				new Thread(() -> serve(socket)).start();
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * Reads frames from STX to ETX, skipping the bytes between them (0x00, ACK, 0x11), and answers each.
	 */
	private void serve(Socket socket)
	{
		try (socket)
		{
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream frame = null;
			int value;
			while ((value = in.read()) != -1)
			{
				if (value == M_ProtocolAnalyser.STX) frame = new ByteArrayOutputStream();
				if (frame == null) continue;
				frame.write(value);
				if (value != M_ProtocolAnalyser.ETX) continue;
				byte[] answer = answer(frame.toByteArray());
				frame = null;
				if (answer != null) socket.getOutputStream().write(answer);
			}
		}
		catch (Exception exception)
		{
		}
	}

	private synchronized byte[] answer(byte[] frame)
	{
		// The server builds the counting query and HTR without CRC, 4 bytes, even on CRC lines.
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 1; i < frame.length - (hasCRC && frame.length > 4 ? 2 : 1); i++) values.add(frame[i] & 0x7F);
		int address = values.get(0), directive = values.get(1);
		List<Integer> payload = values.subList(2, values.size());
		if (directive == 0x20 && payload.size() == 1) return table(address, payload.get(0));
		if (directive == 0x19 || directive == 0x1A || directive == 0x20) return recording(frame, directive);
		if (!payload.isEmpty() || directive == 0x13) apply(address, directive, payload);
		if (!payload.isEmpty() || directive == 0x13) return new byte[] { M_ProtocolAnalyser.ACK };
		List<Integer> reply = reply(address, directive);
		return reply == null ? null : M_ProtocolConstructor.frame(address, directive, reply, hasCRC).toByteArray();
	}

	private List<Integer> reply(int address, int directive)
	{
		long now = System.currentTimeMillis();
		int elapsed = (int) ((now - start) / 1000);
		LocalDateTime time = LocalDateTime.now().plus(Duration.ofMillis(clock));
		List<Integer> reply = new ArrayList<Integer>();
		if (directive == 0x10 || directive == 0x11 || directive == 0x14)
		{
			if (!hstate.containsKey(address)) return null;
			M_Plan plan = (directive == 0x10 ? hrecordable : hplan).get(address);
			if (directive == 0x14) for (int value : hstate.get(address)) reply.add(value);
			if (directive == 0x10 && plan != null)
			{
				reply.addAll(List.of(plan.structure, plan.transitionsToTimesTable, plan.minimumAndExtensionTimesTable, plan.offset >> 7, plan.offset & 0x7F, plan.controlMode));
				reply.addAll(plan.lPhaseTime);
			}
			if (directive == 0x11 && plan != null && !plan.lPhaseTime.isEmpty())
			{
				// The plan runs its phase times one after the other from the start.
				int length = Math.max(1, plan.lPhaseTime.stream().mapToInt(Integer::intValue).sum()), cycle = elapsed % length, phase = 0;
				for (int sum = plan.lPhaseTime.get(0); sum <= cycle && phase + 1 < plan.lPhaseTime.size(); sum += plan.lPhaseTime.get(phase)) phase++;
				LocalTime cycleStart = LocalTime.now().minusSeconds(cycle);
				reply.addAll(List.of(plan.number, cycleStart.getHour(), cycleStart.getMinute(), cycleStart.getSecond(), phase + 1, cycle >> 7, cycle & 0x7F, 0));
			}
			return reply;
		}
		if (address != 0) return null;
		switch (directive)
		{
			case 0x12:
				return List.of(time.getDayOfWeek().getValue(), time.getHour(), time.getMinute(), time.getSecond(), time.getDayOfMonth(), time.getMonthValue(), time.getYear() - 2000);
			case 0x30:
				// Detector d (1 to 21), bit (d-1)%7 of byte (d-1)/7, present one time step in three.
				reply.addAll(List.of(0, 0, 0));
				for (int d = 1; d <= 21; d++) if ((elapsed / 2 + d) % 3 == 0) reply.set((d - 1) / 7, reply.get((d - 1) / 7) | 1 << ((d - 1) % 7));
				return reply;
			case 0x33:
				// Hour and minute, then counting and occupancy of each strategical detector, a nibble a byte.
				reply.addAll(List.of(time.getHour(), time.getMinute()));
				for (M_PhysicalDetectorStrategical detector : configuration.lstrategicalDetector)
				{
					int counting = elapsed / 5 + detector.number, occupancy = (elapsed + 10 * detector.number) % 100;
					for (int value : new int[] { counting, occupancy }) for (int shift = 12; shift >= 0; shift -= 4) reply.add((value >> shift) & 0x0F);
				}
				return reply;
			case 0x34:
				for (int value : alarms) reply.add(value);
				return reply;
			case 0x35:
				return lblown;
			case 0x36:
				return ldamaged;
			case 0x37:
				return reply;
			case 0x39:
				// One byte a group: green (bits 4-5) and red (bits 0-1) take turns every 10 s.
				for (int i = 0; i < configuration.ltrafficGroup.size(); i++) reply.add((elapsed / 10 + i) % 2 == 0 ? 0x10 : 0x01);
				return reply;
		}
		return null;
	}

	/**
	 * A set command, in the layout of the response of the query with its directive, made the state.
	 */
	private void apply(int address, int directive, List<Integer> payload)
	{
		switch (directive)
		{
			case 0x14:
				if (hstate.containsKey(address)) hstate.put(address, payload.stream().mapToInt(Integer::intValue).toArray());
				break;
			case 0x11:
				M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(address);
				M_Plan plan = payload.get(0) == 0 && hrecordable.containsKey(address) ? (M_Plan) Serialization.clone(hrecordable.get(address)) : null;
				if (plan != null) plan.number = 0;
				for (M_Plan local : subcontroller == null ? new ArrayList<M_Plan>() : subcontroller.lplan) if (local.number == payload.get(0)) plan = local;
				if (plan != null) hplan.put(address, plan);
				break;
			case 0x10:
				M_Plan recordable = new M_Plan();
				recordable.structure = payload.get(0);
				recordable.transitionsToTimesTable = payload.get(1);
				recordable.minimumAndExtensionTimesTable = payload.get(2);
				recordable.offset = payload.get(3) << 7 | payload.get(4);
				recordable.controlMode = payload.get(5);
				recordable.lPhaseTime.addAll(payload.subList(6, payload.size()));
				hrecordable.put(address, recordable);
				// A recordable plan that runs is replaced at once.
				if (hplan.containsKey(address) && hplan.get(address).number == 0) hplan.put(address, recordable);
				break;
			case 0x12:
				setTime = LocalDateTime.of(2000 + payload.get(6), payload.get(5), payload.get(4), payload.get(1), payload.get(2), payload.get(3));
				break;
			case 0x13:
				if (setTime != null) clock = Duration.between(LocalDateTime.now(), setTime).toMillis();
				setTime = null;
				break;
			case 0x34:
				for (int i = 0; i < alarms.length; i++) alarms[i] = payload.get(i);
				lblown.clear();
				ldamaged.clear();
				break;
		}
	}

	/**
	 * The 0x20 frame of a table; one the configuration does not fill is sent empty.
	 */
	private byte[] table(int address, int tableCode)
	{
		if (htable.containsKey(address * 256 + tableCode)) return M_ProtocolConstructor.writeTableMessage(address, htable.get(address * 256 + tableCode), hasCRC);
		M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(address);
		List<Byte> content = address == 0 ? M_ControllerWriter.getTableController(configuration, tableCode)
			: subcontroller == null ? new ArrayList<Byte>() : M_ControllerWriter.getTableSubcontroller(configuration, subcontroller, tableCode);
		if (content.isEmpty()) content = List.of((byte) M_ProtocolAnalyser.STX, (byte) (0x80 | address), (byte) (0x80 | tableCode), (byte) M_ProtocolAnalyser.EOB12, (byte) M_ProtocolAnalyser.ETX);
		return M_ProtocolConstructor.writeTableMessage(address, content, hasCRC);
	}

	/**
	 * Table recording: 0x19 starts it, each table written (0x20 with its content) is answered with
	 * ACK and kept, 0x1A ends it with its 19 result bytes, all 0, and from then on the tables kept
	 * are served. A table written outside a recording or while refuse is set gets NACK.
	 */
	private byte[] recording(byte[] frame, int directive)
	{
		if (directive == 0x19)
		{
			recording = new HashMap<Integer, List<Byte>>();
			return M_ProtocolConstructor.frame(0, 0x19, List.of(), hasCRC).toByteArray();
		}
		if (directive == 0x1A)
		{
			if (recording != null) htable.putAll(recording);
			recording = null;
			return M_ProtocolConstructor.frame(0, 0x1A, Collections.nCopies(19, 0), hasCRC).toByteArray();
		}
		if (refuse || recording == null)
		{
			recording = null;
			return new byte[] { M_ProtocolAnalyser.NACK };
		}
		// The content is the frame without its directive and CRC.
		List<Byte> content = new ArrayList<Byte>(List.of(frame[0], frame[1]));
		for (int i = 3; i < frame.length - (hasCRC ? 2 : 1); i++) content.add(frame[i]);
		content.add((byte) M_ProtocolAnalyser.ETX);
		recording.put((frame[1] & 0x7F) * 256 + (frame[3] & 0x7F), content);
		return new byte[] { M_ProtocolAnalyser.ACK };
	}
}
