package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan (table I), or the recordable plan of a subcontroller, which has number 0.
 */
public class M_Plan {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Structure")
	public int structure = 0;

	/**
	 * Table F that gives the times of the transitions.
	 */
	@JsonProperty("Transitions to times table")
	public int transitionsToTimesTable = 0;

	/**
	 * Table H that gives the minimum and extension times of the phases.
	 */
	@JsonProperty("Minimum and extension times table")
	public int minimumAndExtensionTimesTable = 0;

	@JsonProperty("Offset")
	public int offset = 0;

	@JsonProperty("Control mode")
	public int controlMode = 0;

	/**
	 * Seconds: the phase times plus the transitions between them.
	 */
	@JsonProperty("Cycle time")
	public int cycleTime = 0;

	/**
	 * Time of each phase of the structure, in its order (seconds).
	 */
	@JsonProperty("Phase times")
	public List<Integer> lPhaseTime = new ArrayList<Integer>();
}
