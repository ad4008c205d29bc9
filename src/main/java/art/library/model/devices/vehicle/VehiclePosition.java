/*
 * Longitude and latitude of a vehicle. Both are 0 until set and are serialized under the root name
 * Vehicle position.
 */
package art.library.model.devices.vehicle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Vehicle position")
public class VehiclePosition {

	@JsonProperty("Longitude")
	public double longitude = 0;

	@JsonProperty("Latitude")
	public double latitude = 0;
}
