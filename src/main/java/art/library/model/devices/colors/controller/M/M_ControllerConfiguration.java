package art.library.model.devices.colors.controller.M;

import art.library.model.ModelConfiguration;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class M_ControllerConfiguration extends DeviceConfiguration {

	@JsonProperty("Propietary")
	public M_ControllerConfigurationPropietary propietary = new M_ControllerConfigurationPropietary();

	@JsonProperty("Groups")
	public List<M_TrafficGroup> ltrafficGroup = new ArrayList<M_TrafficGroup>();

	/**
	 * Counting detectors, one traffic data lane each.
	 */
	@JsonProperty("Strategical detectors")
	public List<M_PhysicalDetectorStrategical> lstrategicalDetector = new ArrayList<M_PhysicalDetectorStrategical>();

	@JsonProperty("Demands")
	public List<M_Demand> ldemand = new ArrayList<M_Demand>();

	/**
	 * The controller tables no other field holds, by table code: their data bytes (between the
	 * table code and ETX) as read, written back unchanged.
	 */
	@JsonProperty("Tables")
	public TreeMap<Integer, byte[]> htable = new TreeMap<Integer, byte[]>();

	/**
	 * In number order.
	 */
	@JsonProperty("Subcontrollers")
	public List<M_SubcontrollerConfiguration> lsubcontroller = new ArrayList<M_SubcontrollerConfiguration>();

	/**
	 * Null when no subcontroller has that number.
	 */
	@JsonIgnore
	public M_SubcontrollerConfiguration getSubcontroller(int number) {
		for (M_SubcontrollerConfiguration subcontroller : this.lsubcontroller)
			if (subcontroller.number==number) return subcontroller;
		return null;
	}

	@JsonIgnore
	public M_TrafficGroup getTrafficGroup(int number) throws Exception {
		for (M_TrafficGroup group : this.ltrafficGroup)
			if (group.number==number) return group;
		throw new Exception( ModelConfiguration.configuration.getMessage("Group %1 does not exist").replace("%1",""+number) );
	}

	/**
	 * Rebuilds the working plans, structures, conflictive transitions, emergencies and startup of
	 * every subcontroller from the stored tables, and links each one to this configuration.
	 */
	@JsonIgnore
	public void toAluvisa() throws Exception {
		for (M_SubcontrollerConfiguration subcontroller : this.lsubcontroller)
			subcontroller.toAluvisa(this);
	}
}
