/*
 * Realtime values of one counting detector, by number: the traffic counted and the occupancy over
 * a measurement period.
 */
package art.library.model.devices.colors.controller.M.realtime;

import com.fasterxml.jackson.annotation.JsonProperty;

public class M_ControllerRealtimeCountingDetector {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Counting")
	public int counting = 0;

	@JsonProperty("Occupancy")
	public int occupancy = 0;

	/**
	 * Start of the measurement period.
	 */
	@JsonProperty("Timestamp")
	public long timestamp = 0;
}
