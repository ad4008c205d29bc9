package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase as a plan, structure, transition or emergency runs it: the stable (type 0) or
 * intergreen (type 1) phase with that number, its group states and its times in seconds.
 */
public class ALUVISA_Phase {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Type")
	public int type = 0;

	@JsonProperty("Maximum time")
	public int maximumTime = 0;

	@JsonProperty("Minimum time")
	public int minimumTime = 0;

	@JsonProperty("Extension time")
	public int extensionTime = 0;

	@JsonProperty("Groups")
	public List<Integer> lgroup = new ArrayList<Integer>();

	public ALUVISA_Phase() {
	}

	/**
	 * A phase with one state, 0, per group of the subcontroller.
	 */
	public ALUVISA_Phase(M_SubcontrollerConfiguration subcontroller) {
		M_Phase.resize(this.lgroup, subcontroller.ltrafficGroup.size());
	}

	ALUVISA_Phase(M_Phase phase, int type) {
		this.number = phase.number;
		this.type = type;
		this.lgroup.addAll(phase.lgroup);
	}

	ALUVISA_Phase copy() {
		ALUVISA_Phase phase = new ALUVISA_Phase();
		phase.number = this.number;
		phase.type = this.type;
		phase.maximumTime = this.maximumTime;
		phase.minimumTime = this.minimumTime;
		phase.extensionTime = this.extensionTime;
		phase.lgroup.addAll(this.lgroup);
		return phase;
	}

	/**
	 * Group states of each phase of that type and number become those of the given phase.
	 */
	static void updatePhase(List<ALUVISA_Phase> lphase, int type, M_Phase phase) {
		for (ALUVISA_Phase aluvisaPhase : lphase)
			if (aluvisaPhase.type == type && aluvisaPhase.number == phase.number) {
				aluvisaPhase.lgroup.clear();
				aluvisaPhase.lgroup.addAll(phase.lgroup);
			}
	}

	/**
	 * Drops the phases of that type numbered above total.
	 */
	static void updatePhases(List<ALUVISA_Phase> lphase, int type, int total) {
		lphase.removeIf(phase -> phase.type == type && phase.number > total);
	}

	static void updateGroups(List<ALUVISA_Phase> lphase, int total) {
		for (ALUVISA_Phase phase : lphase)
			M_Phase.resize(phase.lgroup, total);
	}
}
