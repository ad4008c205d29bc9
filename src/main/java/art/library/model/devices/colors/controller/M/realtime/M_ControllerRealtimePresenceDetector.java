package art.library.model.devices.colors.controller.M.realtime;

import com.fasterxml.jackson.annotation.JsonProperty;

public class M_ControllerRealtimePresenceDetector {

	@JsonProperty("Number")
	public int number = 0;

	/**
	 * 1 while a vehicle is detected, else 0.
	 */
	@JsonProperty("Presence")
	public int presence = 0;

	/**
	 * Time of the last change of presence.
	 */
	@JsonProperty("Timestamp")
	public long timestamp = 0;
}
