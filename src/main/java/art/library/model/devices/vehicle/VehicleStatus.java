/*
 * Status part of a vehicle; Vehicle reads its position for map coordinates and falls back to (0,
 * 0) when it is null.
 */
package art.library.model.devices.vehicle;

import art.library.model.devices.DeviceStatus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Vehicle status")
public class VehicleStatus extends DeviceStatus {
	
	@JsonProperty("Position")
	public VehiclePosition position = null;
	
}
