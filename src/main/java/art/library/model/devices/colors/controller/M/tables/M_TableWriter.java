package art.library.model.devices.colors.controller.M.tables;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Builds the content of one table: STX, address, table code, records of values each ended by
 * EOB12, ETX. A value 0 to 127 is written with bit 7 set.
 */
public class M_TableWriter {

	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void STX() {
		data.write(0x02);
	}

	public void write(int value) {
		data.write(0x80 | (value & 0x7F));
	}

	/**
	 * One record: the values, then EOB12.
	 */
	public void record(List<Integer> values) {
		for (int value : values) write(value);
		EOB12();
	}

	public void EOB12() {
		data.write(0x0A);
	}

	public void ETX() {
		data.write(0x03);
	}

	public byte[] toByteArray() {
		return data.toByteArray();
	}
}
