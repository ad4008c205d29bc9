package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A conflictive transition (table L): the transition (table C) run when the source plan
 * changes to the destination plan, with its times from a transitions to times table (table F).
 */
public class M_ConflictiveTransition {

	@JsonProperty("Source plan")
	public int sourcePlan = 0;

	@JsonProperty("Destination plan")
	public int destinationPlan = 0;

	@JsonProperty("Intergreen")
	public int intergreen = 0;

	@JsonProperty("Transitions to times table")
	public int transitionsToTimesTable = 0;
}
