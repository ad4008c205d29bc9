/*
 * Checks that M_ControllerWriter and M_ControllerReader undo each other. tables() joins every
 * table the writer produces for a configuration into one byte stream, and the test reads that
 * stream back and compares the result with the source configuration by serialized value. The
 * configuration is first altered so the stream carries the cases named in the test. A second part
 * checks that an absent table is left out by both the writer and the reader.
 */
package art.library.model.devices.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TablesTest
{
	/**
	 * Every table of the configuration, one after the other.
	 */
	static byte[] tables(M_ControllerConfiguration configuration)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Controller codes come first, then the codes of each subcontroller in list order. A code
		// with no table in the configuration yields an empty result and adds no bytes, as the
		// check on table 65 below shows.
		for (int code = 1; code <= 69; code++) for (byte value : M_ControllerWriter.getTableController(configuration, code)) data.write(value);
		for (M_SubcontrollerConfiguration subcontroller : configuration.lsubcontroller)
			for (int code = 15; code <= 28; code++) for (byte value : M_ControllerWriter.getTableSubcontroller(configuration, subcontroller, code)) data.write(value);
		return data.toByteArray();
	}

	@Test
	void writingAndReadingBackGivesAnEqualConfiguration() throws Exception
	{
		M_ControllerConfiguration configuration = M_ControllerTest.load().getDeviceConfiguration();
		// Values over 7 bits, a table G without intergreens and a Dynamic table with no model class.
		M_SubcontrollerConfiguration subcontroller = configuration.getSubcontroller(1);
		subcontroller.lplan.get(0).offset = 300;
		subcontroller.lplan.get(0).cycleTime = 200;
		subcontroller.ltimetable.get(0).timestampStart = 1700000000123L;
		subcontroller.lintergreenPositionTimes.add(new M_IntergreensPositionTimes());
		configuration.htable.put(65, new byte[] { (byte) 0x85, 0x0A });

		// The reader gets the whole stream at once, so it must split the stream into tables
		// itself. The serialized form of what was read becomes the failure message.
		M_ControllerConfiguration read = new M_ControllerReader().load(tables(configuration));
		assertTrue(Serialization.equals(configuration, read), Serialization.toString(read));
		assertEquals(List.of(1, 2, 3), read.getSubcontroller(1).ltrafficGroup);

		// A table read empty is left out, as the writer leaves out one the configuration lacks.
		configuration.htable.remove(65);
		byte[] empty = { 0x02, (byte) 0x80, (byte) (0x80 | 65), 0x0A, 0x03 };
		// Writer and reader must agree on absence: the writer gives nothing for the removed table,
		// and the reader keeps no entry for the input below.
		assertTrue(M_ControllerWriter.getTableController(configuration, 65).isEmpty());
		assertTrue(new M_ControllerReader().load(empty).htable.isEmpty());
	}
}
