package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A demand of the controller (controller table D).
 */
public class M_Demand {

	@JsonProperty("Number")
	public int number = 0;
}
