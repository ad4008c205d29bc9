package art.library.model.devices.colors.controller.M.configuration;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup as it runs: the state of each group of the subcontroller when it starts.
 */
public class ALUVISA_Startup {

	@JsonProperty("Groups")
	public List<Integer> lgroup = new ArrayList<Integer>();

	public ALUVISA_Startup() {
	}

	/**
	 * One state per group of the subcontroller, taken from the stored startup; groups it lacks
	 * start at 0.
	 */
	@JsonIgnore
	public void initialise(M_ControllerConfiguration controller, M_SubcontrollerConfiguration subcontroller, M_Startup startup) {
		this.lgroup.clear();
		this.lgroup.addAll(startup.lgroup);
		M_Phase.resize(this.lgroup, subcontroller.ltrafficGroup.size());
	}

	@JsonIgnore
	public void updateGroups(int first, int total) {
		M_Phase.resize(this.lgroup, total);
	}
}
