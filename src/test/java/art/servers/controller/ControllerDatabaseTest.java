/*
 * Tests of ControllerDatabase against a local PostgreSQL database named test, using the instance
 * the server creates at start. The timeless and historical entries share one URL, so rows written
 * through either area land in the same table, and asynchronousCallsLand counts them all through
 * timeless reads. Item rows go to PERSISTENCE_TEST_ITEMS, which is dropped before and after the
 * class runs. The last test builds a second ControllerDatabase on an unused port and watches its
 * application annotation go from Disconnected to Connected once its connection string changes.
 */
package art.servers.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.application.Application;
import art.library.persistence.Item;
import art.library.persistence.PersistenceDatabaseParameters;
import art.servers.colorsserver.TestServer;
import art.servers.configuration.Configuration;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ControllerDatabaseTest
{
	/**
	 * Both configured databases use this URL, and the last test later switches its own entry to
	 * it.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/**
	 * Class name passed to the get, exist and delete calls that take a where clause.
	 */
	static final String ITEM = Item.class.getName();
	static String http;
	static ControllerDatabase database;

	static String database(String name, String area, String url)
	{
		// Two connections each, user postgres, with no password entry.
		return "{\"Name\":\"" + name + "\",\"Area\":\"" + area + "\",\"Type\":\"postgresql\",\"Driver\":\"org.postgresql.Driver\","
			+ "\"Connection string\":\"" + url + "\",\"User\":\"postgres\",\"Connections\":2}";
	}

	@BeforeAll
	static void start() throws Exception
	{
		int port = TestServer.freePort();
		http = "http://127.0.0.1:" + port;
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":300},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + TestServer.freePort() + "},"
			+ "\"Listener http\":{\"Port\":" + port + "},"
			+ "\"Databases\":[" + database("timeless", "Timeless", URL) + "," + database("historical", "Historical", URL) + "]}");
		// the controller Main made
		database = (ControllerDatabase) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ControllerDatabase).findFirst().get();
		// Drops any table left by an earlier run so each run starts empty.
		database.timeless_update("DROP TABLE IF EXISTS PERSISTENCE_TEST_ITEMS");
	}

	@AfterAll
	static void stop() throws Exception
	{
		database.timeless_update("DROP TABLE PERSISTENCE_TEST_ITEMS");
	}

	static void await(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 checks 150 ms apart, about 15 s, then a final assertion reports a condition
		// still false.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(150);
		assertTrue(condition.call());
	}

	static int count(List<Object> items)
	{
		// Requires exactly one matching row and returns its count.
		assertEquals(1, items.size());
		return ((Item) items.get(0)).count;
	}

	@Test
	void timelessCallsKeepObjects() throws Exception
	{
		Item item = new Item("t1", 1);
		database.timeless_addObject(item);
		assertTrue(database.timeless_existObject(item));
		// Adding an object that already exists throws.
		assertThrows(Exception.class, () -> database.timeless_addObject(item));
		item.count = 2;
		database.timeless_updateObject(item);
		assertEquals(2, count(database.timeless_getObject(ITEM, "Name = 't1'")));
		database.timeless_updateOrAddObject(new Item("t2", 5));
		// The first call adds t2 with count 5 and the second updates it to 6.
		database.timeless_updateOrAddObject(new Item("t2", 6));
		assertEquals(6, count(database.timeless_getObject(ITEM, "Name = 't2'")));
		database.timeless_update("UPDATE PERSISTENCE_TEST_ITEMS SET Count = 9 WHERE Name = 't2'");
		assertTrue(database.timeless_existObject(ITEM, "Name = 't2' AND Count = 9"));
		database.timeless_deleteObject(item);
		database.timeless_deleteObject(ITEM, "Name = 't2'");
		assertFalse(database.timeless_existObject(ITEM, "Name IN ('t1','t2')"));
		// Updating an object after it is deleted throws.
		assertThrows(Exception.class, () -> database.timeless_updateObject(item));
	}

	@Test
	void historicalCallsKeepObjects() throws Exception
	{
		Item item = new Item("h1", 1);
		database.historical_addObject(item);
		assertTrue(database.historical_existObject(item));
		item.count = 2;
		database.historical_updateObject(item);
		assertEquals(2, count(database.historical_getObject(ITEM, "Name = 'h1'")));
		database.historical_updateOrAddObject(new Item("h2", 5));
		database.historical_updateOrAddObject(new Item("h2", 6));
		// The last argument caps the rows: 10 lets the single h2 row through, while 1 cuts the two
		// matches of h1 and h2 down to one.
		assertEquals(6, count(database.historical_getObject(ITEM, "Name = 'h2'", 10)));
		assertEquals(1, database.historical_getObject(ITEM, "Name IN ('h1','h2')", 1).size());
		database.historical_update("UPDATE PERSISTENCE_TEST_ITEMS SET Count = 9 WHERE Name = 'h2'");
		assertTrue(database.historical_existObject(ITEM, "Name = 'h2' AND Count = 9"));
		database.historical_deleteObject(item);
		database.historical_deleteObject(ITEM, "Name = 'h2'");
		assertFalse(database.historical_existObject(ITEM, "Name IN ('h1','h2')"));
	}

	@Test
	void asynchronousCallsLand() throws Exception
	{
		database.timeless_addObject_asynchronous(new Item("a1", 1));
		database.timeless_updateOrAddObject_asynchronous(new Item("a2", 1));
		database.historical_addObject_asynchronous(new Item("a3", 1));
		database.historical_addOrUpdateObject_asynchronous(new Item("a4", 1));
		database.historical_updateOrAddObject_asynchronous(new Item("a5", 1));
		// Timeless and historical writes share one URL, so all five rows are found by one timeless
		// read.
		await(() -> database.timeless_getObject(ITEM, "Name LIKE 'a%'").size() == 5);
		database.timeless_updateObject_asynchronous(new Item("a1", 2));
		database.timeless_updateOrAddObject_asynchronous(new Item("a2", 2));
		database.historical_updateObject_asynchronous(new Item("a3", 2));
		database.historical_addOrUpdateObject_asynchronous(new Item("a4", 2));
		database.historical_updateOrAddObject_asynchronous(new Item("a5", 2));
		// Done once no a-row still has Count 1, that is, once all five second writes have landed.
		await(() -> database.timeless_existObject(ITEM, "Name LIKE 'a%' AND Count = 1") == false);
		database.timeless_update_asynchronous("UPDATE PERSISTENCE_TEST_ITEMS SET Count = 3 WHERE Name = 'a1'");
		database.historical_update_asynchronous("UPDATE PERSISTENCE_TEST_ITEMS SET Count = 3 WHERE Name = 'a3'");
		await(() -> database.timeless_getObject(ITEM, "Name IN ('a1','a3') AND Count = 3").size() == 2);
		// Removes the a-rows so other tests see none of them.
		database.timeless_deleteObject(ITEM, "Name LIKE 'a%'");
	}

	static String annotation(String group) throws Exception
	{
		String[] answer = TestServer.request(http + "/get?operation=getApplication", null);
		Application application = (Application) Serialization.deserialize(Device.class, answer[1]);
		// Message of the first annotation in the given group, or null if there is none.
		return application.getDeviceStatus().lannotation.stream().filter(a -> a.group.equals(group)).map(a -> a.message).findFirst().orElse(null);
	}

	@Test
	void applicationShowsDatabaseDisconnectedThenConnected() throws Exception
	{
		await(() -> "Connected".equals(annotation("Database timeless")));
		Configuration configuration = new Configuration();
		configuration.database.add((PersistenceDatabaseParameters) Serialization.deserialize(PersistenceDatabaseParameters.class,
			database("late", "Historical", "jdbc:postgresql://127.0.0.1:" + TestServer.freePort() + "/test")));
		// The URL points at a free port with nothing listening, so the annotation for "Database
		// late" should read Disconnected.
		ControllerDatabase late = new ControllerDatabase(configuration);
		await(() -> "Disconnected".equals(annotation("Database late")));
		// After 5.5 s it must still read Disconnected, as every retry against the unused port
		// fails.
		Thread.sleep(5500);
		assertEquals("Disconnected", annotation("Database late"));
		// Changes the parameter object the running ControllerDatabase was given, so a later retry
		// reaches the real database and the annotation turns to Connected.
		configuration.database.get(0).connectionString = URL;
		await(() -> "Connected".equals(annotation("Database late")));
		late.close();
	}
}
