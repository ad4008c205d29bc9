package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A physical detector that counts traffic (controller table B).
 */
public class M_PhysicalDetectorStrategical {

	@JsonProperty("Number")
	public int number = 0;
}
