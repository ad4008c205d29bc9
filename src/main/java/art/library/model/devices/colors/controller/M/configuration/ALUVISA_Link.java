package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The transition of a plan or structure from its source stable phase to its destination one,
 * through intergreen phases.
 */
public class ALUVISA_Link {

	@JsonProperty("Source")
	public int source = 0;

	@JsonProperty("Destination")
	public int destination = 0;

	@JsonProperty("Transitions")
	public List<ALUVISA_Phase> lTransition = new ArrayList<ALUVISA_Phase>();

	/**
	 * Source, destination and intergreen phases, as M_Intergreen.getKey gives those of a
	 * transition.
	 */
	@JsonIgnore
	public String getKey() {
		return getKey(this.source, this.destination, this.lTransition);
	}

	/**
	 * The times of the intergreen phases, as M_IntergreenPositionTimes.getKeyTime gives them.
	 */
	@JsonIgnore
	public String getKeyTime() {
		return getKeyTime(this.lTransition);
	}

	/**
	 * The intergreen phases become copies of the given ones; a phase keeps the time its place
	 * had.
	 */
	@JsonIgnore
	public void updateIntergreens(List<ALUVISA_Phase> lphase) {
		List<ALUVISA_Phase> ltransition = new ArrayList<ALUVISA_Phase>();
		for (int i=0; i<lphase.size(); i++) {
			ALUVISA_Phase phase = lphase.get(i).copy();
			if (i < this.lTransition.size()) phase.maximumTime = this.lTransition.get(i).maximumTime;
			ltransition.add(phase);
		}
		this.lTransition.clear();
		this.lTransition.addAll(ltransition);
	}

	ALUVISA_Link copy() {
		ALUVISA_Link link = new ALUVISA_Link();
		link.source = this.source;
		link.destination = this.destination;
		for (ALUVISA_Phase phase : this.lTransition)
			link.lTransition.add(phase.copy());
		return link;
	}

	static String getKey(int source, int destination, List<ALUVISA_Phase> ltransition) {
		List<Integer> lnumber = new ArrayList<Integer>();
		for (ALUVISA_Phase phase : ltransition)
			lnumber.add(phase.number);
		return M_Intergreen.getKey(source, destination, lnumber);
	}

	static String getKeyTime(List<ALUVISA_Phase> ltransition) {
		List<Integer> ltime = new ArrayList<Integer>();
		for (ALUVISA_Phase phase : ltransition)
			ltime.add(phase.maximumTime);
		return M_IntergreenPositionTimes.getKeyTime(ltime);
	}

	/**
	 * The intergreen phases of a transition, one per position. With a transitions to times
	 * table (table F) each takes its time from it, else 0.
	 */
	static List<ALUVISA_Phase> getTransitions(M_SubcontrollerConfiguration subcontroller, M_Intergreen intergreen, Integer transitionsToTimesTable) throws Exception {
		List<ALUVISA_Phase> result = new ArrayList<ALUVISA_Phase>();
		for (int position=1; position<=intergreen.lphase.size(); position++) {
			ALUVISA_Phase phase = new ALUVISA_Phase(subcontroller.getIntergreen(intergreen.lphase.get(position-1)), 1);
			if (transitionsToTimesTable != null) phase.maximumTime = subcontroller.getIntergreenTime(transitionsToTimesTable, intergreen.number, position);
			result.add(phase);
		}
		return result;
	}
}
