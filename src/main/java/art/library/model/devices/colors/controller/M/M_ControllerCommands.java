/*
 * Command set for one subcontroller. The fields are independent, so one object can give any mix of
 * commands. A fresh object, such as the one M_Controller.getDeviceCommandsEmpty returns, gives
 * none.
 */
package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceCommands;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Commands for one subcontroller. An int of -1, or a null plan, is a command not given.
 */
public class M_ControllerCommands extends DeviceCommands {

	@JsonProperty("Colors mode")
	public int colorsMode = -1;

	@JsonProperty("Operation mode")
	public int operationMode = -1;

	@JsonProperty("User control manual")
	public int userControlManual = -1;

	@JsonProperty("Emergency")
	public int emergency = -1;

	@JsonProperty("User control plan")
	public int userControlPlan = -1;

	@JsonProperty("Local plan")
	public int localPlan = -1;

	@JsonProperty("Update time")
	public int updateTime = -1;

	@JsonProperty("Realtime")
	public int realtime = -1;

	@JsonProperty("Clear alarms")
	public int clearAlarms = -1;

	@JsonProperty("Shift phase")
	public int shiftPhase = -1;

	/**
	 * Carries a whole ALUVISA_Plan with its phases, links and times, unlike the single int
	 * commands above.
	 */
	@JsonProperty("Recordable plan")
	public ALUVISA_Plan recordablePlan = null;
}
