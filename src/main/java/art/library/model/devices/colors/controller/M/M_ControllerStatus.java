package art.library.model.devices.colors.controller.M;

import art.library.model.ModelConfiguration;
import art.library.model.devices.DeviceStatus;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class M_ControllerStatus extends DeviceStatus {

	/**
	 * State of each subcontroller as the controller reports it.
	 */
	@JsonProperty("Subcontrollers")
	public List<M_ControllerStatusSubcontroller> lsubcontroller = new ArrayList<M_ControllerStatusSubcontroller>();

	/**
	 * Changes requested and not yet seen on the controller; null when nothing is pending.
	 */
	@JsonProperty("Subcontrollers update")
	public List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = null;

	@JsonProperty("Groups")
	public List<M_ControllerStatusGroup> lgroup = new ArrayList<M_ControllerStatusGroup>();

	/**
	 * 1 while the presence detectors are read in realtime, else 0.
	 */
	@JsonProperty("Detectors realtime")
	public int detectorsRealtime = 0;

	/**
	 * 1 while the group states are read in realtime, else 0.
	 */
	@JsonProperty("Groups realtime")
	public int groupsRealtime = 0;

	/**
	 * Throws an unchecked exception when no subcontroller has that number.
	 */
	@JsonIgnore
	public M_ControllerStatusSubcontroller getStatusSubcontroller(int number) {
		for (M_ControllerStatusSubcontroller subcontroller : this.lsubcontroller)
			if (subcontroller.number==number) return subcontroller;
		throw new IllegalArgumentException( ModelConfiguration.configuration.getMessage("Subcontroller %1 does not exist").replace("%1",""+number) );
	}

	@JsonIgnore
	public M_ControllerStatusSubcontroller getStatusSubcontrollerUpdate(int number) {
		if (this.lsubcontrollerUpdate != null)
			for (M_ControllerStatusSubcontroller subcontroller : this.lsubcontrollerUpdate)
				if (subcontroller.number==number) return subcontroller;
		throw new IllegalArgumentException( ModelConfiguration.configuration.getMessage("Subcontroller %1 does not exist").replace("%1",""+number) );
	}
}
