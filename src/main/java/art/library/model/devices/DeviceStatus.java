package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Status of a device: 1 ok, 3 abnormal, 4 invalid, 5 disabled, 6 simulated, 7 offline, 8 unknown.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
public class DeviceStatus
{
	@JsonProperty("Status")
	public int status = 8;
}
