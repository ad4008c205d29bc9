package art.library.interop.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.vehicle.Vehicle;
import art.library.model.devices.vehicle.VehicleAlarms;
import art.library.model.devices.vehicle.VehicleInformation;
import art.library.model.devices.vehicle.VehiclePosition;
import art.library.model.devices.vehicle.VehicleStatus;

import org.junit.jupiter.api.Test;

public class SerializationTest
{
	@Test
	void cloneKeepsTheClassOfTheDeviceAndItsParts() throws Exception
	{
		Vehicle vehicle = new Vehicle("v1");
		vehicle.getDeviceInformation().plate = "1234ABC";
		vehicle.getDeviceStatus().position = new VehiclePosition();
		vehicle.getDeviceStatus().position.latitude = 41.5;
		vehicle.setAlarm("alarm_offline", 1000L);

		Vehicle clone = (Vehicle) Serialization.clone(vehicle);

		assertTrue(clone.information instanceof VehicleInformation);
		assertTrue(clone.status instanceof VehicleStatus);
		assertTrue(clone.alarms instanceof VehicleAlarms);
		assertEquals("v1", clone.getIdentifier());
		assertEquals("1234ABC", clone.getDeviceInformation().plate);
		assertEquals(41.5, clone.getLocationCoordinates().getY());
		assertEquals(1000L, clone.getAlarm("alarm_offline"));
		assertTrue(Serialization.equals(vehicle, clone));
	}
}
