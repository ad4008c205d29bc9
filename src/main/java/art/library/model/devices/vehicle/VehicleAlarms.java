/*
 * Gives device alarms the root name Vehicle alarms; everything else is inherited.
 */
package art.library.model.devices.vehicle;

import art.library.model.devices.DeviceAlarms;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Vehicle alarms")
public class VehicleAlarms extends DeviceAlarms {
}
