package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entry of a transitions to times table (table F): the transitions times table (table G)
 * that gives the times of an intergreen.
 */
public class M_Assignment {

	@JsonProperty("Intergreen")
	public int intergreen = 0;

	@JsonProperty("Timetable")
	public int timetable = 0;
}
