/*
 * Snapshot of thread activity stamped with its time: CPU and user time, threads started in total,
 * and current, peak and daemon thread counts, all starting at 0.
 */
package art.library.model.devices.application;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationStatusThread
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Thread cpu time")
	public long threadCpuTime = 0;

	@JsonProperty("Thread user time")
	public long threadUserTime = 0;

	@JsonProperty("Total started thread count")
	public long totalStartedThreadCount = 0;

	@JsonProperty("Thread count")
	public int threadCount = 0;

	@JsonProperty("Peak thread count")
	public int peakThreadCount = 0;

	@JsonProperty("Daemon thread count")
	public int daemonThreadCount = 0;
}
