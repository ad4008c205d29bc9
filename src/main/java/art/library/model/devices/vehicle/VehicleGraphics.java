/*
 * Graphics holder for a vehicle, built by both Vehicle constructors around that vehicle.
 */
package art.library.model.devices.vehicle;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceGraphics;

public class VehicleGraphics extends DeviceGraphics{

	public VehicleGraphics(Device device) {
		super(device);
	}
	
}
