/*
 * Settings of the application device, read from and written to JSON under the given property
 * names. With Jackson, a property missing from the JSON leaves the field at its default shown
 * here.
 */
package art.library.model.devices.application;

import art.library.model.devices.DeviceInformation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sampling period (ms) and alarm thresholds of the application; loads are fractions from 0 to 1.
 */
public class ApplicationInformation extends DeviceInformation
{
	/**
	 * The default of 5000 is five seconds between samples.
	 */
	@JsonProperty("Heartbeat")
	public long hearbeat = 5000;

	/**
	 * Counts of threads: 600 threads lies past the default warning threshold of 500 but below the
	 * error threshold of 1000.
	 */
	@JsonProperty("Threshold threads error")
	public int threshold_threads_error = 1000;

	@JsonProperty("Threshold threads warning")
	public int threshold_threads_warning = 500;

	/**
	 * The memory thresholds are fractions too: 0.95 and 0.98 stand for 95 and 98 percent.
	 */
	@JsonProperty("Threshold memory error")
	public double threshold_memory_error = 0.98;

	@JsonProperty("Threshold memory warning")
	public double threshold_memory_warning = 0.95;

	@JsonProperty("Threshold process cpu load error")
	public double threshold_processCpuLoad_error = 0.95;

	@JsonProperty("Threshold process cpu load warning")
	public double threshold_processCpuLoad_warning = 0.8;

	@JsonProperty("Threshold system cpu load error")
	public double threshold_systemCpuLoad_error = 0.95;

	@JsonProperty("Threshold system cpu load warning")
	public double threshold_systemCpuLoad_warning = 0.8;
}
