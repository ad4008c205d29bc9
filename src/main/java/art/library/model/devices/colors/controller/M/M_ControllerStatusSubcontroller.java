package art.library.model.devices.colors.controller.M;

import art.library.model.devices.colors.controller.M.configuration.M_Plan;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * State of one subcontroller. Every int but number is -1 while it is not set: the merge of
 * requested and reported states takes -1 as "keep the other value".
 */
public class M_ControllerStatusSubcontroller {

	@JsonProperty("Number")
	public int number = 0;

	/**
	 * 0 off, 1 flashing, 2 on.
	 */
	@JsonProperty("Colors mode")
	public int colorsMode = -1;

	/**
	 * 0 fixed time, 1 semi-actuated, 2 actuated.
	 */
	@JsonProperty("Operation mode")
	public int operationMode = -1;

	@JsonProperty("User control manual")
	public int userControlManual = -1;

	@JsonProperty("Emergency")
	public int emergency = -1;

	@JsonProperty("User control plan")
	public int userControlPlan = -1;

	@JsonProperty("Plan")
	public int plan = -1;

	@JsonProperty("Plan selection")
	public int planSelection = -1;

	@JsonProperty("Plan selection computer")
	public int planSelectionComputer = -1;

	@JsonProperty("Adaptative detectors")
	public int adaptativeDetectors = -1;

	@JsonProperty("Centralized mode")
	public int centralizedMode = -1;

	@JsonProperty("Control computer direct groups")
	public int controlComputerDirectGroups = -1;

	@JsonProperty("Coordination mode")
	public int coordinationMode = -1;

	@JsonProperty("Local control")
	public int localControl = -1;

	@JsonProperty("Recordable plan")
	public M_Plan recordablePlan = null;
}
