package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * An action on demand (table E): what the demands ask for, the groups of the subcontroller and
 * the direct groups of the controller it acts on, and the stable phases it concerns. Groups,
 * demands and phases are held by their numbers.
 */
public class M_ActionOnDemand {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Demands")
	public List<Integer> ldemand = new ArrayList<Integer>();

	@JsonProperty("Groups")
	public List<Integer> lgroup = new ArrayList<Integer>();

	@JsonProperty("Direct groups")
	public List<Integer> ldirectGroup = new ArrayList<Integer>();

	@JsonProperty("Phases")
	public List<Integer> lphase = new ArrayList<Integer>();

	@JsonIgnore
	public void removeDemand(int number) {
		this.ldemand.remove(Integer.valueOf(number));
	}

	/**
	 * Drops the groups the subcontroller no longer has.
	 */
	@JsonIgnore
	public void updateTrafficGroups(M_SubcontrollerConfiguration subcontroller) {
		this.lgroup.retainAll(subcontroller.ltrafficGroup);
	}

	/**
	 * Drops the direct groups the controller no longer has; without a controller nothing
	 * changes.
	 */
	@JsonIgnore
	public void updateDirectGroups(M_ControllerConfiguration controller) {
		if (controller == null) return;
		List<Integer> lnumber = new ArrayList<Integer>();
		for (M_TrafficGroup group : controller.ltrafficGroup)
			lnumber.add(group.number);
		this.ldirectGroup.retainAll(lnumber);
	}

	/**
	 * Drops the phases numbered above total.
	 */
	@JsonIgnore
	public void updatePhases(int total) {
		this.lphase.removeIf(phase -> phase > total);
	}

	/**
	 * The action names phases by number only, so a phase whose groups changed leaves it as it
	 * is.
	 */
	@JsonIgnore
	public void updatePhase(M_Phase phase) {
	}

	@JsonIgnore
	public void updateIntergreen(M_Phase phase) {
	}
}
