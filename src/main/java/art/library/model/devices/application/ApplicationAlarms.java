/*
 * Alarm counters of the application device, each a long that counts as raised when above 0,
 * serialized under readable JSON names. getServerityAlarm ranks them into 3 for any error or
 * abnormal alarm, 2 for any warning, else 0. clear resets the status alarms, including inherited
 * ones, and leaves the threshold counters as they are.
 */
package art.library.model.devices.application;

import art.library.model.devices.DeviceAlarms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationAlarms extends DeviceAlarms
{
	@JsonProperty("Alarm warning")
	public long alarm_warning = 0;

	@JsonProperty("Alarm abnormal")
	public long alarm_abnormal = 0;

	@JsonProperty("Alarm threads error")
	public long alarm_threads_error = 0;

	@JsonProperty("Alarm threads warning")
	public long alarm_threads_warning = 0;

	@JsonProperty("Alarm memory error")
	public long alarm_memory_error = 0;

	@JsonProperty("Alarm memory warning")
	public long alarm_memory_warning = 0;

	@JsonProperty("Alarm process cpu load error")
	public long alarm_processCpuLoad_error = 0;

	@JsonProperty("Alarm process cpu load warning")
	public long alarm_processCpuLoad_warning = 0;

	@JsonProperty("Alarm system cpu load error")
	public long alarm_systemCpuLoad_error = 0;

	@JsonProperty("Alarm system cpu load warning")
	public long alarm_systemCpuLoad_warning = 0;

	/**
	 * 3 for an abnormal status or an error threshold crossed, 2 for a warning, else 0.
	 */
	@JsonIgnore
	@Override
	public int getServerityAlarm()
	{
		// Errors are tested first, so an error together with a warning still gives 3. The
		// inherited disabled, simulated, offline and invalid alarms play no part in this ranking.
		if (alarm_abnormal > 0 || alarm_threads_error > 0 || alarm_memory_error > 0 || alarm_processCpuLoad_error > 0 || alarm_systemCpuLoad_error > 0) return 3;
		if (alarm_warning > 0 || alarm_threads_warning > 0 || alarm_memory_warning > 0 || alarm_processCpuLoad_warning > 0 || alarm_systemCpuLoad_warning > 0) return 2;
		return 0;
	}

	/**
	 * Turns the status alarms off; the threshold alarms stay as the heartbeat set them.
	 */
	@JsonIgnore
	@Override
	public void clear()
	{
		// The chained assignment sets all six to 0 in one statement. Afterwards getServerityAlarm
		// can still return 3 or 2 from the eight threshold fields.
		alarm_disabled = alarm_simulated = alarm_offline = alarm_invalid = alarm_abnormal = alarm_warning = 0;
	}
}
