/*
 * Tests PersistenceDatabase against a local PostgreSQL server. The checks cover nullable boxed and
 * Date columns, selects with a bad condition, and mapping a query column onto a field by its
 * label. They also cover an asynchronous write made while the server is unreachable: it is kept as
 * a file in a pending folder and lands once the connection string points to a live server. Pending
 * and Dated extend Item only to get their own tables, so the tests do not share rows. Each test
 * drops its table at the end.
 */
package art.library.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PersistenceDatabaseTest
{
	/**
	 * A separate table keeps the offline test's row apart from rows written by the other tests.
	 */
	@Table(name = "PERSISTENCE_TEST_PENDING", json = "VALUE")
	public static class Pending extends Item
	{
	}

	@Table(name = "PERSISTENCE_TEST_DATED", json = "VALUE")
	public static class Dated extends Item
	{
		/**
		 * Integer rather than int, so a rank that was never set can come back as null instead of
		 * 0.
		 */
		@Column(name = "Rank")
		public Integer rank = null;

		@Column(name = "Seen")
		public Date seen = null;
	}

	/**
	 * Only type, connection string, user and one connection are set; this database has no name,
	 * driver or pending folder.
	 */
	static PersistenceDatabase database() throws Exception
	{
		PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
		parameters.type = "postgresql";
		parameters.connectionString = "jdbc:postgresql://127.0.0.1:5432/test";
		parameters.user = "postgres";
		parameters.connections = 1;
		return new PersistenceDatabase(parameters);
	}

	@Test
	void boxedAndDateColumnsKeepValuesAndNulls() throws Exception
	{
		PersistenceDatabase database = database();
		database.update("DROP TABLE IF EXISTS PERSISTENCE_TEST_DATED");
		Dated empty = new Dated();
		empty.name = "d1";
		Dated full = new Dated();
		full.name = "d2";
		full.rank = 7;
		full.seen = new Date(1000);
		database.addObject(empty);
		database.addObject(full);

		// The condition is applied to the Name column; "d1" was stored with neither rank nor seen.
		List<Object> read = database.getObjectSummary(Dated.class.getName(), "Name = 'd1'");
		assertNull(((Dated) read.get(0)).rank);
		assertNull(((Dated) read.get(0)).seen);
		read = database.getObjectSummary(Dated.class.getName(), "Name = 'd2'");
		assertEquals(7, ((Dated) read.get(0)).rank);
		// Date(1000) is 1000 ms after the epoch, so this checks that milliseconds survive the
		// round trip.
		assertEquals(1000, ((Dated) read.get(0)).seen.getTime());
		database.update("DROP TABLE PERSISTENCE_TEST_DATED");
		database.close();
	}

	@Test
	void selectsReportFailuresAndReadFixedText() throws Exception
	{
		PersistenceDatabase database = database();
		// Missing is not a column, so both kinds of select must throw rather than return an empty
		// list.
		assertThrows(Exception.class, () -> database.getObject(Dated.class.getName(), "Missing = 1"));
		assertThrows(Exception.class, () -> database.getObjectSummary(Dated.class.getName(), "Missing = 1"));
		// The query's column label "name" is what fills Item.name; no table is involved.
		List<Object> read = database.executeQuery("SELECT CAST('ab' AS CHAR(2)) AS name", Item.class);
		assertEquals("ab", ((Item) read.get(0)).name);
		database.update("DROP TABLE PERSISTENCE_TEST_DATED");
		database.close();
	}

	/**
	 * Returns every regular file at any depth, or an empty list while the folder does not exist
	 * yet, which is the case until the first pending write.
	 */
	static List<Path> files(Path folder) throws Exception
	{
		if (!Files.exists(folder)) return List.of();
		try (var walk = Files.walk(folder))
		{
			return walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	@Test
	void operationWhileDownIsStoredAndLandsWhenBack(@TempDir Path temporary) throws Exception
	{
		// The table is dropped through a direct JDBC connection first, so a later existObject can
		// only be true because of the pending write.
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null))
		{
			connection.createStatement().execute("DROP TABLE IF EXISTS PERSISTENCE_TEST_PENDING");
		}
		Path pending = temporary.resolve("pending");
		PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
		parameters.name = "pending";
		parameters.type = "postgresql";
		parameters.driver = "org.postgresql.Driver";
		// Binding port 0 and then closing the socket gives a port with no listener, so the
		// database starts disconnected.
		try (ServerSocket socket = new ServerSocket(0))
		{
			parameters.connectionString = "jdbc:postgresql://127.0.0.1:" + socket.getLocalPort() + "/test";
		}
		parameters.user = "postgres";
		parameters.connections = 1;
		parameters.pendingFolder = pending.toString();
		// A short timer, against 60 in the other test, so the pending files are retried within the
		// waits below.
		parameters.pendingTimer = 1;
		PersistenceDatabase database = new PersistenceDatabase(parameters);
		Pending item = new Pending();
		item.name = "p1";

		assertFalse(database.isConnected());
		// The synchronous write fails while the server is down; the asynchronous one must keep the
		// object in a file instead.
		assertThrows(Exception.class, () -> database.addObject(item));
		database.addObject_asynchronous(item);
		// Waits at most 50 × 100 ms = 5 s for the file to appear.
		for (int i = 0; i < 50 && files(pending).isEmpty(); i++) Thread.sleep(100);
		Thread.sleep(2500); // the recovery runs while the database is down and keeps the file
		List<Path> stored = files(pending);
		assertEquals(1, stored.size());
		// Relative to the pending folder, the file sits two folders deep, so the path has three
		// names.
		assertEquals(3, pending.relativize(stored.get(0)).getNameCount());

		// The database keeps this parameters object, and the test expects its next attempt to
		// connect to the live server address.
		parameters.connectionString = "jdbc:postgresql://127.0.0.1:5432/test";
		boolean landed = false;
		// Waits at most 100 × 100 ms = 10 s for the row to be readable.
		for (int i = 0; i < 100 && !landed; i++)
		{
			Thread.sleep(100);
			landed = database.existObject(item);
		}
		assertTrue(landed);
		// Once the row has landed, the pending file is expected to be deleted within another 5 s.
		for (int i = 0; i < 50 && !files(pending).isEmpty(); i++) Thread.sleep(100);
		assertTrue(files(pending).isEmpty());
		database.update("DROP TABLE PERSISTENCE_TEST_PENDING");
		database.close();
	}
}
