package art.library.model.devices.colors.controller.M;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Identification of the configuration that a table recording starts with.
 */
public class M_ControllerConfigurationPropietary {

	@JsonProperty("Configuration code")
	public int configurationCode = 0;

	@JsonProperty("Controller number")
	public int controllerNumber = 0;
}
