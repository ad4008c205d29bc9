/*
 * Snapshot of the running process: start time and uptime as longs, plus the operating system, time
 * zone, Java version, country and language as strings. The timestamp starts at 0 and each string
 * field starts null until it is set.
 */
package art.library.model.devices.application;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationStatusRuntime
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Start time")
	public long startTime = 0;

	@JsonProperty("Up time")
	public long upTime = 0;

	@JsonProperty("OS name")
	public String osName = null;

	@JsonProperty("OS version")
	public String osVersion = null;

	@JsonProperty("OS arch")
	public String osArch = null;

	@JsonProperty("User time zone")
	public String userTimeZone = null;

	@JsonProperty("Java VM specification version")
	public String javaVmSpecificationVersion = null;

	@JsonProperty("User country")
	public String userCountry = null;

	@JsonProperty("User language")
	public String userLanguage = null;

	@JsonProperty("User runtime version")
	public String userRuntimeVersion = null;

	@JsonProperty("User class version")
	public String userClassVersion = null;
}
