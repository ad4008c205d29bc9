/*
 * Checks that a Vehicle can be deserialized from JSON that names the class of each part, and
 * checks how updateDevice detects changes. vehicle() reads a Device and casts it to Vehicle. The
 * first test makes a serialization round trip and checks the part classes, identifier, name and
 * location. The second test feeds in updated copies and checks the return value and the status and
 * alarm timestamps.
 */
package art.library.model.devices.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

public class VehicleTest
{
	static final String JSON = "{\"Vehicle\":{"
		+ "\"Device information\":{\"Class\":\"art.library.model.devices.vehicle.VehicleInformation\",\"Identifier\":\"V1\",\"ISSI\":\"1001\",\"Mnemonic\":\"Ambulance 1\",\"Longitude offset\":3,\"Latitude offset\":4},"
		+ "\"Device status\":{\"Class\":\"art.library.model.devices.vehicle.VehicleStatus\",\"Position\":{\"Longitude\":2.17,\"Latitude\":41.38}},"
		+ "\"Device alarms\":{\"Class\":\"art.library.model.devices.vehicle.VehicleAlarms\"}}}";

	static Vehicle vehicle(String json) throws Exception
	{
		return (Vehicle) Serialization.deserialize(Device.class, json);
	}

	@Test
	void fromJsonRoundTripKeepsPartsAndPositionGivesLocation() throws Exception
	{
		// Deserializes, serializes and deserializes again, so every check below runs on the second
		// generation. The identifier comes from the ISSI value 1001, not from the Identifier V1,
		// and toString gives the mnemonic.
		Vehicle copy = vehicle(Serialization.toString(vehicle(JSON)));

		assertEquals(VehicleInformation.class, copy.information.getClass());
		assertEquals(VehicleStatus.class, copy.status.getClass());
		assertEquals(VehicleAlarms.class, copy.alarms.getClass());
		assertEquals("1001", copy.getIdentifier());
		assertEquals("Ambulance 1", copy.toString());
		// x is the longitude and y the latitude. The overload that takes a zoom also carries the
		// latitude offset 4 from the information part.
		assertEquals(new Point2D.Double(2.17, 41.38), copy.getLocationCoordinates());
		assertEquals(41.38, copy.getLocationCoordinates(12).latitude);
		assertEquals(12, copy.getLocationCoordinates(12).zoom);
		assertEquals(4, copy.getLocationCoordinates(12).latitudeOffset);

		// No position yet: the origin, not an error.
		copy.getDeviceStatus().position = null;
		assertEquals(new Point2D.Double(0, 0), copy.getLocationCoordinates());
	}

	@Test
	void updateDeviceReportsOnlyChangedParts() throws Exception
	{
		Vehicle vehicle = vehicle(JSON);
		long before = vehicle.getLastTimestampStatusUpdate();
		// An identical copy changes nothing, so the result is false and the status timestamp stays
		// as it was.
		assertFalse(vehicle.updateDevice(vehicle(JSON)));
		assertEquals(before, vehicle.getLastTimestampStatusUpdate());

		Vehicle moved = vehicle(JSON);
		moved.getDeviceStatus().position.latitude = 41.40;
		assertTrue(vehicle.updateDevice(moved));
		assertEquals(41.40, vehicle.getLocationCoordinates().getY());
		assertTrue(vehicle.getLastTimestampStatusUpdate() > 0);
		assertEquals(0, vehicle.getLastTimestampAlarmsUpdate());

		// Each later copy is made from the vehicle as it now stands, so it already holds the
		// earlier latitude change and differs only by its one new change.
		Vehicle alarmed = vehicle(Serialization.toString(vehicle));
		alarmed.getDeviceAlarms().alarm_offline = 1000;
		assertTrue(vehicle.updateDevice(alarmed));
		assertTrue(vehicle.getLastTimestampAlarmsUpdate() > 0);

		Vehicle renamed = vehicle(Serialization.toString(vehicle));
		renamed.getDeviceInformation().mnemonic = "Ambulance 2";
		assertTrue(vehicle.updateDevice(renamed));
		assertEquals("Ambulance 2", vehicle.toString());
	}
}
