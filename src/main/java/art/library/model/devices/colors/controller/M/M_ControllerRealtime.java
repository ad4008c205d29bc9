/*
 * Realtime picture of an M controller: its clock plus separate lists for subcontrollers, groups,
 * presence detectors and counting detectors, serialized under the given JSON names. The lists
 * start empty rather than null, so readers can iterate them before any data has arrived.
 */
package art.library.model.devices.colors.controller.M;

import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimePresenceDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * M_Controller.getDeviceRealtime casts the realtime part to this class, so an M controller's
 * realtime part has to be of this type.
 */
public class M_ControllerRealtime extends DeviceRealtime {

	/**
	 * Clock of the controller, in milliseconds.
	 */
	@JsonProperty("Controller date time")
	public long controllerDateTime = 0;

	@JsonProperty("Subcontrollers")
	public List<M_ControllerRealtimeSubcontroller> lsubcontroller = new ArrayList<M_ControllerRealtimeSubcontroller>();

	@JsonProperty("Groups")
	public List<M_ControllerRealtimeGroup> lgroup = new ArrayList<M_ControllerRealtimeGroup>();

	@JsonProperty("Presence detectors")
	public List<M_ControllerRealtimePresenceDetector> lpresence = new ArrayList<M_ControllerRealtimePresenceDetector>();

	@JsonProperty("Counting detectors")
	public List<M_ControllerRealtimeCountingDetector> lcounting = new ArrayList<M_ControllerRealtimeCountingDetector>();
}
