/*
 * Holds a device's identifier with two timestamps; the JSON names and the class tag come from the
 * annotations.
 */
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Realtime data of a device, kept out of the device's JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
public class DeviceRealtime
{
	@JsonProperty("Identifier")
	public String identifier = null;

	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Last timestamp update")
	public long lastTimestampUpdate = 0;

	/**
	 * Sets only the last-update time and leaves the timestamp field as it is.
	 */
	@JsonIgnore
	public void setLastTimestampUpdate(long timestamp)
	{
		this.lastTimestampUpdate = timestamp;
	}
}
