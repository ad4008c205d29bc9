package art.library.model.devices.etd;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceStatus;
import art.library.model.devices.etd.status.EtdStatusLane;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic data of one measurement period: one entry per lane and their total.
 */
public class EtdStatus extends DeviceStatus {

	/**
	 * Length of the measurement period in seconds.
	 */
	@JsonProperty("Period")
	public int period = 0;

	/**
	 * Start of the measurement period, in milliseconds.
	 */
	@JsonIgnore
	public long measurementTimestamp = 0;

	@JsonProperty("Lanes")
	public List<EtdStatusLane> llane = new ArrayList<EtdStatusLane>();

	@JsonProperty("Total")
	public EtdStatusLane total = null;

	@JsonProperty("Measurement timestamp")
	public String getMeasurementTimestamp() {
		return Device.getDate(measurementTimestamp);
	}

	/**
	 * Takes the date in the form Device.getDate gives it; a date that does not parse gives 0.
	 */
	@JsonProperty("Measurement timestamp")
	public void setMeasurementTimestamp(String date) {
		this.measurementTimestamp = Device.getTimestamp(date);
	}
}
