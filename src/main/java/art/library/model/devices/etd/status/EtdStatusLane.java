package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Traffic data of one lane in a measurement period.
 */
public class EtdStatusLane {

	/**
	 * 1 once the lane has a measurement.
	 */
	@JsonProperty("Status")
	public int status = 0;

	@JsonProperty("Correct measurements")
	public int correctMeasurements = 0;

	@JsonProperty("Total measurements")
	public int totalMeasurements = 0;

	@JsonProperty("Counting")
	public int counting = 0;

	@JsonProperty("Occupancy")
	public int occupancy = 0;
}
