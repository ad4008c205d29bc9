/*
 * Runnable form of an emergency, built from a subcontroller's stored M_Emergency: each phase
 * number becomes an ALUVISA_Phase with its group states and maximum time. The update methods keep
 * it in step with the subcontroller. Type 0 covers stable phases and type 1 covers intergreen
 * ones.
 */
package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * An emergency as it runs: its sequence of stable and intergreen phases with their times.
 */
public class ALUVISA_Emergency {

	@JsonProperty("Phases")
	public List<ALUVISA_Phase> lphase = new ArrayList<ALUVISA_Phase>();

	public ALUVISA_Emergency() {
	}

	/**
	 * Fails when a phase of the emergency does not exist.
	 */
	public ALUVISA_Emergency(M_SubcontrollerConfiguration subcontroller, M_Emergency emergency) throws Exception {
		for (int i=0; i<emergency.lphase.size(); i++) {
			// A missing type defaults to 0. For example, phases [3,7,4] with types [0,1] give
			// stable 3, intergreen 7, then stable 4.
			int type = i < emergency.ltype.size() ? emergency.ltype.get(i) : 0;
			int number = emergency.lphase.get(i);
			ALUVISA_Phase phase = new ALUVISA_Phase(type == 1 ? subcontroller.getIntergreen(number) : subcontroller.getPhaseStable(number), type);
			// With no time at that place, the maximum time stays 0.
			if (i < emergency.ltime.size()) phase.maximumTime = emergency.ltime.get(i);
			this.lphase.add(phase);
		}
	}

	@JsonIgnore
	public void updatePhases(int total) {
		// Drops the stable phases numbered above total, leaving the intergreen ones in place.
		ALUVISA_Phase.updatePhases(this.lphase, 0, total);
	}

	@JsonIgnore
	public void updateIntergreens(int total) {
		ALUVISA_Phase.updatePhases(this.lphase, 1, total);
	}

	@JsonIgnore
	public void updatePhase(M_Phase phase) {
		ALUVISA_Phase.updatePhase(this.lphase, 0, phase);
	}

	@JsonIgnore
	public void updateIntergreen(M_Phase phase) {
		ALUVISA_Phase.updatePhase(this.lphase, 1, phase);
	}
}
