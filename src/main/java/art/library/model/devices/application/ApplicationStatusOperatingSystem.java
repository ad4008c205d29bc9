/*
 * Snapshot of the operating system as the process sees it, stamped with the time it was taken. It
 * holds committed virtual memory, free and total physical memory and swap, process CPU time,
 * process and system CPU load, load average and processor count. Every field starts at 0.
 */
package art.library.model.devices.application;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationStatusOperatingSystem
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Committed virtual memory size")
	public long committedVirtualMemorySize = 0;

	@JsonProperty("Free physical memory size")
	public long freePhysicalMemorySize = 0;

	@JsonProperty("Free swap space size")
	public long freeSwapSpaceSize = 0;

	@JsonProperty("Process cpu time")
	public long processCpuTime = 0;

	@JsonProperty("Total physical memory size")
	public long totalPhysicalMemorySize = 0;

	@JsonProperty("Total swap space size")
	public long totalSwapSpaceSize = 0;

	@JsonProperty("Process cpu load")
	public double processCpuLoad = 0;

	@JsonProperty("System cpu load")
	public double systemCpuLoad = 0;

	@JsonProperty("System load average")
	public double systemLoadAverage = 0;

	@JsonProperty("Available processors")
	public int availableProcessors = 0;
}
