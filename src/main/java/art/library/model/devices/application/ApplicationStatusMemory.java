/*
 * Snapshot of heap and non-heap memory, taken at the given timestamp. Each kind of memory has
 * init, max, used and committed figures, the same four that java.lang.management.MemoryUsage
 * reports. All values start at 0.
 */
package art.library.model.devices.application;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationStatusMemory
{
	@JsonProperty("Timestamp")
	public long timestamp = 0;

	@JsonProperty("Heap memory usage init")
	public long heapMemoryUsage_init = 0;

	@JsonProperty("Heap memory usage max")
	public long heapMemoryUsage_max = 0;

	@JsonProperty("Heap memory usage used")
	public long heapMemoryUsage_used = 0;

	@JsonProperty("Heap memory usage committed")
	public long heapMemoryUsage_committed = 0;

	@JsonProperty("Non heap memory usage init")
	public long nonheapMemoryUsage_init = 0;

	@JsonProperty("Non heap memory usage max")
	public long nonheapMemoryUsage_max = 0;

	@JsonProperty("Non heap memory usage used")
	public long nonheapMemoryUsage_used = 0;

	@JsonProperty("Non heap memory usage committed")
	public long nonheapMemoryUsage_committed = 0;
}
