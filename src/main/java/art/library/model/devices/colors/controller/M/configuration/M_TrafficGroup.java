package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A signal group of the controller (controller table A).
 */
public class M_TrafficGroup {

	@JsonProperty("Number")
	public int number = 0;
}
