package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceInformation;

import com.fasterxml.jackson.annotation.JsonProperty;

public class M_ControllerInformation extends DeviceInformation {

	/**
	 * Driver and framing: 0 Dynamic, 1 Telvent (RMY), 2 Rtac (CRC), 4 Telvent (CMY, CRC).
	 */
	@JsonProperty("Type")
	public int type = 0;

	@JsonProperty("Address")
	public String address = null;

	/**
	 * TCP port of the M protocol.
	 */
	@JsonProperty("Port M")
	public int portM = 0;

	/**
	 * Milliseconds.
	 */
	@JsonProperty("Timeout")
	public int timeout = 0;

	/**
	 * Polling periods in seconds.
	 */
	@JsonProperty("Polling realtime")
	public int pollingRealtime = 0;

	@JsonProperty("Polling status")
	public int pollingStatus = 0;

	@JsonProperty("Polling traffic data")
	public int pollingTrafficData = 0;

	@JsonProperty("Polling tables")
	public int pollingTables = 0;

	/**
	 * Subcontroller number when the device stands for one subcontroller of a controller.
	 */
	@JsonProperty("Subcontroller")
	public int subcontroller = 0;
}
