package art.servers.colorsserver.m.protocol;

/**
 * One M protocol message as sent or received, with a read cursor. A frame runs from STX to ETX;
 * a single-byte message is an ACK, a NACK or a Trcam code.
 */
public class M_Message {

	public boolean isAck = false;
	public boolean isNack = false;
	public boolean isTrcam = false;

	/**
	 * Set on CRC lines: the byte before ETX is the CRC, not data.
	 */
	public boolean hasCRC = false;

	/**
	 * Address, directive and table code of a frame (the table code only for 0x20 and 0x21, else
	 * 0), each without bit 7.
	 */
	public int controller = 0;
	public int directive = 0;
	public int table = 0;

	private byte[] data = new byte[0];
	private int position = 0;

	public void setData(int[] data) {
		this.data = new byte[data.length];
		for (int i=0; i<data.length; i++) this.data[i] = (byte)data[i];
		position = 0;
	}

	public void setData(byte[] data) {
		this.data = data;
		position = 0;
	}

	/**
	 * Reads address, directive and table code, leaving the cursor at the start.
	 */
	public void fillInformation() {
		if (data.length > 2 && data[0] == M_ProtocolAnalyser.STX) {
			controller = data[1] & 0x7F;
			directive = data[2] & 0x7F;
			if (directive == 0x20 && data.length > 3) table = data[3] & 0x7F;
			if (directive == 0x21 && data.length > 4) table = data[4] & 0x7F;
		}
		position = 0;
	}

	public boolean isCountingDetectorQuery() {
		return directive == 0x33;
	}

	public void reset() {
		position = 0;
	}

	/**
	 * The next byte, 0 to 255. Throws past the end.
	 */
	public int readByte() throws Exception {
		if (position >= data.length) throw new Exception("End of message");
		return data[position++] & 0xFF;
	}

	/**
	 * True when only the trailer is left: ETX, or CRC and ETX on CRC lines.
	 */
	public boolean eof() {
		return position >= data.length - (hasCRC ? 2 : 1);
	}

	public int length() {
		return data.length;
	}

	public byte[] toByteArray() {
		return data;
	}
}
