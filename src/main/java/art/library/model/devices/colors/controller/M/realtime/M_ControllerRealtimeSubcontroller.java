package art.library.model.devices.colors.controller.M.realtime;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Plan in force on one subcontroller, its phase and the second of its cycle.
 */
public class M_ControllerRealtimeSubcontroller {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Plan")
	public int plan = 0;

	@JsonProperty("Phase")
	public int phase = 0;

	@JsonProperty("Cycle")
	public int cycle = 0;

	@JsonProperty("Adjust")
	public int adjust = 0;

	/**
	 * Time of day the plan started, in milliseconds.
	 */
	@JsonProperty("Start timestamp")
	public long startTimestamp = 0;
}
