/*
 * Realtime state of one signal group, by number: the output status of its red, yellow and green
 * lamps, and a tilt value.
 */
package art.library.model.devices.colors.controller.M.realtime;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Outputs of one signal group; each colour 0 to 3.
 */
public class M_ControllerRealtimeGroup {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Red output status")
	public int redOutputStatus = 0;

	@JsonProperty("Yellow output status")
	public int yellowOutputStatus = 0;

	@JsonProperty("Green output status")
	public int greenOutputStatus = 0;

	@JsonProperty("Tilt")
	public int tilt = 0;
}
