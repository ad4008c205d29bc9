package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan, or a structure, as it runs: the stable phases of its structure in their order with
 * their times, and the links between them with the times of their intergreen phases. A
 * structure has the number of its structure and no times.
 */
public class ALUVISA_Plan {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Structure")
	public int structure = 0;

	@JsonProperty("Offset")
	public int offset = 0;

	@JsonProperty("Control mode")
	public int controlMode = 0;

	@JsonProperty("Phases")
	public List<ALUVISA_Phase> lPhase = new ArrayList<ALUVISA_Phase>();

	@JsonProperty("Links")
	public List<ALUVISA_Link> lLink = new ArrayList<ALUVISA_Link>();

	public ALUVISA_Plan() {
	}

	/**
	 * The phases and links of the structure, without times.
	 */
	public ALUVISA_Plan(M_SubcontrollerConfiguration subcontroller, int number, int structure) throws Exception {
		this.number = number;
		this.structure = structure;
		load(subcontroller, null);
	}

	/**
	 * Builds the plan from the stored one: each phase of its structure takes the phase time at
	 * its place and the minimum and extension times of table H, and each link the times of its
	 * intergreen phases through table F. Fails when the structure, a phase, a transition or a
	 * time it names does not exist; a missing table H leaves minimum and extension at 0.
	 */
	@JsonIgnore
	public void initialise(M_SubcontrollerConfiguration subcontroller, M_Plan plan) throws Exception {
		this.number = plan.number;
		this.structure = plan.structure;
		this.offset = plan.offset;
		this.controlMode = plan.controlMode;
		load(subcontroller, plan);
	}

	private void load(M_SubcontrollerConfiguration subcontroller, M_Plan plan) throws Exception {
		M_Structure m_structure = subcontroller.getStructure(this.structure);
		M_MinimumExtension minimumExtension = null;
		for (M_MinimumExtension m_minimumExtension : subcontroller.lminimumExtension)
			if (plan != null && m_minimumExtension.number == plan.minimumAndExtensionTimesTable) minimumExtension = m_minimumExtension;
		this.lPhase.clear();
		for (int i=0; i<m_structure.lphase.size(); i++) {
			ALUVISA_Phase phase = new ALUVISA_Phase(subcontroller.getPhaseStable(m_structure.lphase.get(i)), 0);
			if (plan != null && i < plan.lPhaseTime.size()) phase.maximumTime = plan.lPhaseTime.get(i);
			if (minimumExtension != null && i < minimumExtension.lMinimum.size()) phase.minimumTime = minimumExtension.lMinimum.get(i);
			if (minimumExtension != null && i < minimumExtension.lExtension.size()) phase.extensionTime = minimumExtension.lExtension.get(i);
			this.lPhase.add(phase);
		}
		this.lLink.clear();
		for (Integer number : m_structure.lintergreen) {
			M_Intergreen intergreen = subcontroller.getIntergreenPositions(number);
			ALUVISA_Link link = new ALUVISA_Link();
			link.source = intergreen.source;
			link.destination = intergreen.destination;
			link.lTransition.addAll(ALUVISA_Link.getTransitions(subcontroller, intergreen, plan != null ? plan.transitionsToTimesTable : null));
			this.lLink.add(link);
		}
	}

	/**
	 * Minimum and extension of each phase, as M_MinimumExtension.getKeyTimes gives those of a
	 * table H.
	 */
	@JsonIgnore
	public String getKeyMinimumExtensionTimes() {
		StringBuilder key = new StringBuilder();
		for (ALUVISA_Phase phase : this.lPhase)
			key.append(phase.minimumTime).append("/").append(phase.extensionTime).append(",");
		return key.toString();
	}

	/**
	 * Adds a copy, so the plans and the structure that get the same link do not share it.
	 */
	@JsonIgnore
	public void addLink(ALUVISA_Link link) {
		this.lLink.add(link.copy());
	}

	@JsonIgnore
	public void removeLink(int source, int destination) {
		this.lLink.removeIf(link -> link.source == source && link.destination == destination);
	}

	@JsonIgnore
	public void updateGroups(int first, int total) {
		ALUVISA_Phase.updateGroups(this.lPhase, total);
		for (ALUVISA_Link link : this.lLink)
			ALUVISA_Phase.updateGroups(link.lTransition, total);
	}

	/**
	 * Drops the phases numbered above total and the links from or to them.
	 */
	@JsonIgnore
	public void updatePhases(int total) {
		ALUVISA_Phase.updatePhases(this.lPhase, 0, total);
		this.lLink.removeIf(link -> link.source > total || link.destination > total);
	}

	/**
	 * Drops the intergreen phases numbered above total from the links.
	 */
	@JsonIgnore
	public void updateIntergreens(int total) {
		for (ALUVISA_Link link : this.lLink)
			ALUVISA_Phase.updatePhases(link.lTransition, 1, total);
	}

	@JsonIgnore
	public void updatePhase(M_Phase phase) {
		ALUVISA_Phase.updatePhase(this.lPhase, 0, phase);
	}

	@JsonIgnore
	public void updateIntergreen(M_Phase phase) {
		for (ALUVISA_Link link : this.lLink)
			ALUVISA_Phase.updatePhase(link.lTransition, 1, phase);
	}
}
