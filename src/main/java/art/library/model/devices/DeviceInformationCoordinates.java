/*
 * One position of a device with its offsets, tied to the zoom level in which it applies and bound
 * to JSON under the annotated names.
 */
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Location of a device at one zoom level.
 */
public class DeviceInformationCoordinates
{
	@JsonProperty("Longitude")
	public double longitude = 0;

	@JsonProperty("Latitude")
	public double latitude = 0;

	@JsonProperty("Longitude offset")
	public double longitudeOffset = 0;

	@JsonProperty("Latitude offset")
	public double latitudeOffset = 0;

	@JsonProperty("Zoom")
	public int zoom = 0;
}
