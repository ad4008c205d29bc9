/*
 * Stores plate detection rows in a local PostgreSQL database through PersistenceDatabase and reads
 * them back. fill() gives each public field of a source a value tied to a seed and the field's
 * position. Each history row type is built from each of six source types, and assertCopied()
 * checks that its constructor carried values over by name. assertReadBack() compares what
 * getObject and getObjectSummary return with what was stored. The three tables are dropped before
 * the shared database opens and again after it closes, so every test starts from empty tables, and
 * each test writes to a table of its own.
 */
package art.library.model.devices.rzeszow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.lpr.neural.types.NeuralCameraDetection;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesAllowed;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesBorder;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesDistracted;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesParking;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesTransit;
import art.library.model.devices.rzeszow.customs.types.historical.DetectionsPlatesAllowedHistorical;
import art.library.model.devices.rzeszow.customs.types.historical.DetectionsPlatesBorderHistorical;
import art.library.model.devices.rzeszow.customs.types.ticket.TicketMachinePlates;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.persistence.annotations.Column;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PlatesRowsTest
{
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	static PersistenceDatabase database;

	/**
	 * Drops the three tables the tests write, using a plain JDBC connection separate from the
	 * shared database.
	 */
	static void drop() throws Exception
	{
		try (Connection connection = DriverManager.getConnection(URL, "postgres", null))
		{
			connection.createStatement().execute("DROP TABLE IF EXISTS DETECTIONS_PLATES_ALLOWED_HISTORICAL, DETECTIONS_PLATES_BORDER_HISTORICAL, TICKET_MACHINE_PLATES");
		}
	}

	@BeforeAll
	static void open() throws Exception
	{
		drop();
		PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
		parameters.name = "plates";
		parameters.type = "postgresql";
		parameters.driver = "org.postgresql.Driver";
		parameters.connectionString = URL;
		parameters.user = "postgres";
		parameters.connections = 1;
		database = new PersistenceDatabase(parameters);
	}

	@AfterAll
	static void close() throws Exception
	{
		database.close();
		drop();
	}

	// every public field gets a value of its own, so that a value copied into the wrong field shows
	static <T> T fill(T object, long seed) throws Exception
	{
		Field[] fields = object.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			Class<?> type = field.getType();
			// Trace with seed 10: a long field at index 2 gets 10002, an int field at index 2 gets
			// 1002, and a String field named plate gets "plate10". The int cast applies to seed
			// before the product. Fields of any other type keep their default. A nested
			// NeuralCameraDetection is filled with seed + 1, so its values differ from the outer
			// ones.
			if (type == String.class) field.set(object, field.getName() + seed);
			else if (type == long.class) field.setLong(object, seed * 1000 + i);
			else if (type == int.class) field.setInt(object, (int) seed * 100 + i);
			else if (type == double.class) field.setDouble(object, seed + i + 0.5);
			else if (type == boolean.class) field.setBoolean(object, true);
			else if (type == NeuralCameraDetection.class) field.set(object, fill(new NeuralCameraDetection(), seed + 1));
		}
		return object;
	}

	static String json(Object object) throws Exception
	{
		return Serialization.toString(object);
	}

	// the row holds what the source had under the same names
	static void assertCopied(Object source, Object row) throws Exception
	{
		// A bare NeuralCameraDetection maps onto row fields with other names: timestamp goes to
		// detectionTimestamp, camera to location, and the whole detection, compared as JSON, to
		// detection.
		if (source instanceof NeuralCameraDetection)
		{
			NeuralCameraDetection detection = (NeuralCameraDetection) source;
			assertEquals(detection.timestamp, row.getClass().getField("detectionTimestamp").getLong(row));
			assertEquals(detection.camera, row.getClass().getField("location").get(row));
			assertEquals(json(detection), json(row.getClass().getField("detection").get(row)));
			return;
		}
		for (Field field : row.getClass().getFields())
		{
			// insertionTimestamp is not compared with the source. Row fields with no namesake in
			// the source are skipped through the NoSuchFieldException.
			if (field.getName().equals("insertionTimestamp")) continue;
			try
			{
				Field from = source.getClass().getField(field.getName());
				assertEquals(json(from.get(source)), json(field.get(row)), field.getName());
			}
			catch (NoSuchFieldException e)
			{
			}
		}
	}

	// getObject gives the whole row back (JSON VALUE), getObjectSummary its columns only
	static void assertReadBack(Map<Object, Object> rows, String key) throws Exception
	{
		// The map must not be empty, and every type passed here needs a public field named
		// detection for the summary check below. Each test writes to its own table, so the counts
		// read back equal the rows stored in that call.
		Class<?> type = rows.values().iterator().next().getClass();
		Field keyField = type.getField(key);
		List<Object> whole = database.getObject(type.getName());
		List<Object> summary = database.getObjectSummary(type.getName());
		assertEquals(rows.size(), whole.size());
		assertEquals(rows.size(), summary.size());
		for (Object read : whole)
			assertEquals(json(rows.get(keyField.get(read))), json(read));
		for (Object read : summary)
		{
			Object row = rows.get(keyField.get(read));
			for (Field field : type.getFields())
				if (field.getAnnotation(Column.class) != null)
					assertEquals(field.get(row), field.get(read), field.getName());
			assertNull(type.getField("detection").get(read));
		}
	}

	static void storeFromEverySource(Class<?> type) throws Exception
	{
		Object[] sources = { new NeuralCameraDetection(), new DetectionsPlatesParking(), new DetectionsPlatesDistracted(), new DetectionsPlatesAllowed(), new DetectionsPlatesTransit(), new DetectionsPlatesBorder() };
		Map<Object, Object> rows = new HashMap<>();
		Field key = type.getField("detectionTimestamp");
		for (int i = 0; i < sources.length; i++)
		{
			// Seeds 10 to 60 keep the long values of each source apart, and so also the detection
			// timestamps used as keys. The row class needs a public constructor that takes each
			// source type.
			Object source = fill(sources[i], 10 * (i + 1));
			Object row = type.getConstructor(source.getClass()).newInstance(source);
			assertCopied(source, row);
			database.addObject(row);
			rows.put(key.get(row), row);
		}
		assertReadBack(rows, "detectionTimestamp");

		// the detection timestamp alone is the key: another detection in the same millisecond is refused
		Object same = type.getConstructor(DetectionsPlatesParking.class).newInstance(fill(new DetectionsPlatesParking(), 99));
		// The copy built from seed 99 gets the key of a stored row, so only the key collides.
		// 23505 is the SQLSTATE for a unique-key violation.
		key.set(same, key.get(rows.values().iterator().next()));
		SQLException e = assertThrows(SQLException.class, () -> database.addObject(same));
		assertEquals("23505", e.getSQLState());
	}

	@Test
	void allowedHistoryRows() throws Exception
	{
		storeFromEverySource(DetectionsPlatesAllowedHistorical.class);
	}

	@Test
	void borderHistoryRows() throws Exception
	{
		storeFromEverySource(DetectionsPlatesBorderHistorical.class);
	}

	@Test
	void ticketMachinePlates() throws Exception
	{
		TicketMachinePlates ticket = fill(new TicketMachinePlates(), 7);
		database.addObject(ticket);
		assertReadBack(Map.of(ticket.plate, ticket), "plate");

		SQLException e = assertThrows(SQLException.class, () -> database.addObject(ticket));
		assertEquals("23505", e.getSQLState());
		// the key is timestamp and plate: the same instant with another plate is another row
		TicketMachinePlates other = fill(new TicketMachinePlates(), 7);
		other.plate = "other";
		database.addObject(other);
		assertEquals(2, database.getObject(TicketMachinePlates.class.getName()).size());
	}
}
