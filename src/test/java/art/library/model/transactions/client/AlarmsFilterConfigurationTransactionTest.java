/*
 * Reads an alarm filter from the JSON names the client uses and checks the mapped fields. It then
 * checks that a Serialization.clone serializes to the same text as the original.
 */
package art.library.model.transactions.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import art.library.interop.serialization.Serialization;

import java.util.List;

import org.junit.jupiter.api.Test;

public class AlarmsFilterConfigurationTransactionTest
{
	@Test
	void filterRoundTripsAsJson() throws Exception
	{
		String json = "{\"Layout Distribution Orientation\":\"Vertical\",\"Filter Name\":\"Night\","
			+ "\"Table Filter\":[true,false,true],\"device Type Filter\":[\"Vehicle\"],\"Device Group Filter\":[\"North\"]}";
		AlarmsFilterConfigurationTransaction filter = (AlarmsFilterConfigurationTransaction) Serialization.deserialize(AlarmsFilterConfigurationTransaction.class, json);
		assertEquals("Night", filter.filterName);
		// Table Filter becomes a boolean array, and the other filters become lists of strings.
		assertArrayEquals(new boolean[] {true, false, true}, filter.tableFilters);
		assertEquals(List.of("Vehicle"), filter.lDeviceTypesFilter);
		// A list the client did not send stays absent.
		assertNull(filter.lDeviceNameFilter);

		AlarmsFilterConfigurationTransaction copy = (AlarmsFilterConfigurationTransaction) Serialization.clone(filter);
		assertEquals(List.of("North"), copy.lDeviceGroupsFilter);
		assertEquals("Vertical", copy.layoutDistributionOrientation);
		// Comparing the two JSON texts also covers the fields not checked one by one above.
		assertEquals(Serialization.toString(filter), Serialization.toString(copy));
	}
}
