/*
 * Status of the application device: annotations plus four snapshots of memory, threads, runtime
 * and operating system, each null until set.
 */
package art.library.model.devices.application;

import art.library.model.devices.DeviceStatus;
import art.library.utils.log.Annotation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationStatus extends DeviceStatus
{
	/**
	 * A CopyOnWriteArrayList, so iterating it, as serializing does, sees a fixed snapshot while
	 * other threads add entries.
	 */
	@JsonProperty("Annotations")
	public List<Annotation> lannotation = new CopyOnWriteArrayList<Annotation>();

	@JsonProperty("Memory")
	public ApplicationStatusMemory memory = null;

	@JsonProperty("Thread")
	public ApplicationStatusThread thread = null;

	@JsonProperty("Runtime")
	public ApplicationStatusRuntime runtime = null;

	@JsonProperty("System")
	public ApplicationStatusOperatingSystem system = null;
}
