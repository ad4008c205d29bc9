package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The transition run when the source plan changes to the destination plan: from a stable
 * phase to another one through intergreen phases with their times.
 */
public class ALUVISA_ConflictiveTransition {

	@JsonProperty("Source plan")
	public int sourcePlan = 0;

	@JsonProperty("Destination plan")
	public int destinationPlan = 0;

	@JsonProperty("Source phase")
	public int source = 0;

	@JsonProperty("Destination phase")
	public int destination = 0;

	@JsonProperty("Transitions")
	public List<ALUVISA_Phase> lTransition = new ArrayList<ALUVISA_Phase>();

	public ALUVISA_ConflictiveTransition() {
	}

	/**
	 * Takes the phases of its transition (table C) and their times from its table F; fails
	 * when either does not exist.
	 */
	@JsonIgnore
	public void initialise(M_ControllerConfiguration controller, M_SubcontrollerConfiguration subcontroller, M_ConflictiveTransition conflictive) throws Exception {
		this.sourcePlan = conflictive.sourcePlan;
		this.destinationPlan = conflictive.destinationPlan;
		M_Intergreen intergreen = subcontroller.getIntergreenPositions(conflictive.intergreen);
		this.source = intergreen.source;
		this.destination = intergreen.destination;
		this.lTransition.clear();
		this.lTransition.addAll(ALUVISA_Link.getTransitions(subcontroller, intergreen, conflictive.transitionsToTimesTable));
	}

	/**
	 * Source, destination and intergreen phases, as M_Intergreen.getKey gives those of a
	 * transition.
	 */
	@JsonIgnore
	public String getKey() {
		return ALUVISA_Link.getKey(this.source, this.destination, this.lTransition);
	}

	@JsonIgnore
	public String getKeyTime() {
		return ALUVISA_Link.getKeyTime(this.lTransition);
	}

	@JsonIgnore
	public void updateGroups(int first, int total) {
		ALUVISA_Phase.updateGroups(this.lTransition, total);
	}

	@JsonIgnore
	public void updateIntergreens(int total) {
		ALUVISA_Phase.updatePhases(this.lTransition, 1, total);
	}
}
