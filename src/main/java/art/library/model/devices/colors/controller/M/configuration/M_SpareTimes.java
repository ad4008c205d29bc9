package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Spare times of a subcontroller (table N).
 */
public class M_SpareTimes {

	@JsonProperty("Number")
	public int number = 0;
}
