package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entry of the timetable (table M): the plan that runs from a start time on.
 */
public class M_TimeTable {

	@JsonProperty("Timestamp start")
	public long timestampStart = 0;

	@JsonProperty("Plan")
	public int plan = 0;
}
