/*
 * Polls one traffic-light controller on a thread and publishes what it reads to the shared device
 * model. run() ticks about every 150 ms and calls update() while the server is enabled. update()
 * checks per-category timestamps against the polling intervals to decide which reads are due,
 * fills a serialized copy of the controller from the read methods, and hands that copy to
 * online(), or to offline() when any read throws. When lcontroller is non-empty, both methods also
 * split the copy into one device per subcontroller number. The lastQuery timestamps are state
 * shared by update() and offline().
 */
package art.servers.colorsserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as a thread on the isInterrupted, sleep, interrupt and setName calls made here. The read
 * and alarm methods, forceRealtime, forcedUserControlPlan, lcontroller, exit, name and controller
 * used below are not declared in this class.
 */
public class ControllerDynamicController extends ControllerController {

	private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

	private long lastTimestamp = 0;
	private int status = 3;

	/**
	 * Epoch milliseconds of the last completed read in each category. A value of 0 makes that
	 * category due on the next tick, because the elapsed time then equals the current time.
	 * offline() resets all five to 0.
	 */
	private long lastQueryDetectorsRealtime = 0;
	private long lastQueryGroupsRealtime = 0;
	private long lastQueryStatus = 0;
	private long lastQueryTrafficData = 0;
	private long lastQueryTables = 0;

	/**
	 * Lets the first call to online() or offline() set the status and log a message even when
	 * alarm_offline already matches the new state; either method clears it.
	 */
	private boolean firstTime = true;

	public ControllerDynamicController(M_Controller controller, boolean hasCRC) {
		super(controller, hasCRC);

		// The same name keys setStatus and removeStatus in controllerStatus and the logger
		// annotations, so it must not change while the thread runs.
		name = Shared.getMessage("Controller junction ") + " " + controller.information.name;
		super.setName(name);
	}

	/**
	 * lcontroller lists the per-subcontroller devices that online() and offline() publish
	 * separately; an empty list publishes only the whole controller.
	 */
	public ControllerDynamicController(M_Controller controller, List<M_Controller> lcontroller, boolean hasCRC) {
		super(controller, lcontroller, hasCRC);

		name = Shared.getMessage("Controller junction ") + " " + controller.information.name;
		super.setName(name);
	}

	public void run() {
		String message = Shared.getMessage("Running");
		Shared.controllerStatus.setStatus(1, name, message);
		Shared.logger.saveAnnotation(name, Shared.getMessage("Running"));

		// Stops when exit is set or the thread is interrupted; the catch blocks below call
		// interrupt() so that a failed sleep also ends the loop.
		while (isInterrupted() == false && exit == false) {
			long timestampTick = System.currentTimeMillis();

			try {
				// Any exception from update() is only printed, so one failed tick does not stop
				// polling.
				if (art.servers.Shared.isServerEnabled() == true) update();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Waits until 100 ms after the tick started, sleeping in 50 ms steps and checking
				// exit between steps, then sleeps another 50 ms. Each tick therefore takes at
				// least about 150 ms plus the time update() needs.
				long diff = 100;
				while ((System.currentTimeMillis() < timestampTick + diff) && (exit == false)) {
					try {
						sleep((diff/2));
					} catch (Exception ex) {
						interrupt();
					}
				}
				try {
					sleep(50);
				} catch (Exception ex) {
					interrupt();
				}
			} catch (Exception e) {
				try {
					sleep(1000);
				} catch (Exception ex) {
				}
			}
		}
		
		// Removes this controller's entry from the status table once the loop ends.
		Shared.controllerStatus.removeStatus(name);
		message = art.servers.Shared.getMessage("Interrupted");
	}

	private void update() throws ServerException, Exception {
		// A category is due when the milliseconds since its last read reach its polling interval
		// in seconds times 1000. For example, pollingStatus 5 and a last status read 4200 ms ago
		// give 4200 < 5000, so no status read this tick. Detector and group realtime reads are
		// also due only while their status flags equal 1.
		boolean queryDetectorsRealtime = (System.currentTimeMillis() - lastQueryDetectorsRealtime >= controller.getDeviceInformation().pollingRealtime * 1000L) && controller.getDeviceStatus().detectorsRealtime == 1;
		boolean queryGroupsRealtime = (System.currentTimeMillis() - lastQueryGroupsRealtime >= controller.getDeviceInformation().pollingRealtime * 1000L) && controller.getDeviceStatus().groupsRealtime == 1;
		boolean queryStatus = (System.currentTimeMillis() - lastQueryStatus >= controller.getDeviceInformation().pollingStatus * 1000L);
		boolean queryTrafficData = (System.currentTimeMillis() - lastQueryTrafficData >= controller.getDeviceInformation().pollingTrafficData * 1000L);
		boolean queryTables = (System.currentTimeMillis() - lastQueryTables >= controller.getDeviceInformation().pollingTables * 1000L);

		M_Controller controllerclone = null;
		// CAPTURE CONTROLLER DATA
		if (queryDetectorsRealtime == true || queryGroupsRealtime == true || queryStatus == true || queryTrafficData == true || queryTables == true) {
			// Work is done on a serialized copy so a partly read state is not published. The
			// realtime field is then set to the controller's own realtime object, not a copy, so
			// reads on the copy also change that object.
			controllerclone = (M_Controller)Serialization.clone(controller);
			controllerclone.realtime = controller.realtime;
			if (controllerclone.realtime == null) controllerclone.realtime = new M_ControllerRealtime();
			controllerclone.getDeviceRealtime().identifier = controllerclone.getIdentifier();
			// Seeds lastTimestampUpdate with the current time when it has never been set (zero or
			// negative).
			if (controllerclone.getDeviceRealtime().lastTimestampUpdate <= 0) controllerclone.getDeviceRealtime().lastTimestampUpdate = System.currentTimeMillis();

			// SET CONTROLLER TABLES ENABLED/DISABLED
			if (forceRealtime == 0) {
				controllerclone.getDeviceStatus().detectorsRealtime = 0;
				controllerclone.getDeviceStatus().groupsRealtime = 0;
				controllerclone.getDeviceRealtime().lpresence.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				forceRealtime = -1;
			} else if (forceRealtime == 1) {
				controllerclone.getDeviceStatus().detectorsRealtime = 1;
				controllerclone.getDeviceStatus().groupsRealtime = 1;
				forceRealtime = -1;
			}

			// Runs before the normalization below, so a flag holding any value other than 1, such
			// as 2, also empties its list before the flag is set to 0.
			if (controllerclone.getDeviceStatus().detectorsRealtime != 1) controllerclone.getDeviceRealtime().lpresence.clear();
			if (controllerclone.getDeviceStatus().groupsRealtime != 1) controllerclone.getDeviceRealtime().lgroup.clear();
			
			if (controllerclone.getDeviceStatus().detectorsRealtime != 0 && controllerclone.getDeviceStatus().detectorsRealtime != 1) {
				controllerclone.getDeviceStatus().detectorsRealtime = 0;
			}
			if (controllerclone.getDeviceStatus().groupsRealtime != 0 && controllerclone.getDeviceStatus().groupsRealtime != 1) {
				controllerclone.getDeviceStatus().groupsRealtime = 0;
			}
			// Forces the manual and plan user-control flags of each subcontroller to 0 or 1; any
			// other value becomes 0.
			for (M_ControllerStatusSubcontroller subcontrollerStatus : controllerclone.getDeviceStatus().lsubcontroller) {
				if (subcontrollerStatus.userControlManual != 0 && subcontrollerStatus.userControlManual != 1) subcontrollerStatus.userControlManual = 0;
				if (subcontrollerStatus.userControlPlan != 0 && subcontrollerStatus.userControlPlan != 1) subcontrollerStatus.userControlPlan = 0;
			}
			
			// Index i in forcedUserControlPlan stands for subcontroller number i + 1, so index 0
			// sets subcontroller 1. A value of 0 or 1 is applied once and then reset to -1; -1 or
			// any other value leaves the plan flag alone.
			for (int i = 0; i < forcedUserControlPlan.length; i++) {
				if (forcedUserControlPlan[i] == 0) {
					controllerclone.getDeviceStatus().getStatusSubcontroller(i + 1).userControlPlan = 0;
					forcedUserControlPlan[i] = -1;
				} else if (forcedUserControlPlan[i] == 1) {
					controllerclone.getDeviceStatus().getStatusSubcontroller(i + 1).userControlPlan = 1;
					forcedUserControlPlan[i] = -1;
				}
			}
		}

		try {
			// Any exception from toAluvisa is ignored and the update goes on.
			controllerclone.getDeviceConfiguration().toAluvisa();
		} catch (Exception e) {
		}
		
		// UPDATE CONTROLLER
		try {
			// GET DATA FROM CONTROLLER
			if (queryTables == true) {
				// Tables are read first, so the new configuration is in place before
				// recreateStatus and the later status, alarm and recordable-plan reads run against
				// it.
				controllerclone.configuration = readAllTables();
				lastQueryTables = System.currentTimeMillis();
				recreateStatus(controllerclone);
			} 
			if (queryDetectorsRealtime == true) {
				getCurrentPresenceDetectors(controllerclone);
				lastQueryDetectorsRealtime = System.currentTimeMillis();
				// Both realtime timestamps take the time of the latest read; when groups are read
				// as well, their time replaces this one.
				controllerclone.getDeviceRealtime().timestamp = lastQueryDetectorsRealtime;
				controllerclone.getDeviceRealtime().lastTimestampUpdate = lastQueryDetectorsRealtime;
			} 
			if (queryGroupsRealtime == true) {
				getCurrentStatusGroups(controllerclone);
				lastQueryGroupsRealtime = System.currentTimeMillis();
				controllerclone.getDeviceRealtime().timestamp = lastQueryGroupsRealtime;
				controllerclone.getDeviceRealtime().lastTimestampUpdate = lastQueryGroupsRealtime;
			}
			if (queryStatus == true) {
				getCurrentTime(controllerclone);
				getCurrentSubcontrollersState(controllerclone);
				getCurrentPlan(controllerclone);

				long current = System.currentTimeMillis();
				controllerclone.getDeviceRealtime().timestamp = current;
				controllerclone.getDeviceRealtime().lastTimestampUpdate = current;

				// getAlarms returns a bitmask in which bit 1 means blown lamps, bit 2 damaged
				// groups and bit 4 incompatibilities. For each bit, the details are read when it
				// is set and the matching group alarms are cleared when it is not. For example,
				// result 5 (binary 101) reads blown-lamp and incompatibility alarms and clears
				// damaged-group alarms.
				int result = getAlarms(controllerclone);
				if ((result & 1) != 0) {
					getBlownLampAlarms(controllerclone);
				} else {
					clearBlownLampsGroupAlarms(controllerclone);
				}
				if ((result & 2) != 0) {
					getDamagedGroupAlarms(controllerclone);
				} else {
					clearDamagedGroupAlarms(controllerclone);
				}
				if ((result & 4) != 0) {
					getIncompatibilityAlarms(controllerclone);
				} else {
					clearIncompatibilityGroupAlarms(controllerclone);
				}
				// Reads the recordable plan of each configured subcontroller. A failure only sets
				// that subcontroller's value to null and does not mark the controller offline.
				for (M_SubcontrollerConfiguration subcontrollerConfiguration : controllerclone.getDeviceConfiguration().lsubcontroller) {
					try {
						controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan = getCurrentRecordablePlan(subcontrollerConfiguration.number);						
					} catch (Exception e) {
						controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan = null;
					}
				}
				lastQueryStatus = System.currentTimeMillis();
			}
			if (queryTrafficData == true) {
				// Counting detectors are read only when strategic detectors are configured, but
				// the timestamp advances in both cases, so an empty configuration is not checked
				// again until the next interval.
				if (controllerclone.getDeviceConfiguration().lstrategicalDetector.size() > 0) getCurrentCountingDetectors(controllerclone);
				lastQueryTrafficData = System.currentTimeMillis();
			}

			// checkNewUpdateCommands runs on every tick, before publishing. online() runs only
			// when at least one read was due, and checkUpdateStatus runs on every tick after it.
			checkNewUpdateCommands(controllerclone);

			// IF ANY QUERY WAS DONE THEN UPDATE
			if (queryDetectorsRealtime == true || queryGroupsRealtime == true || queryStatus == true || queryTrafficData == true || queryTables == true) {
				online(controllerclone);
			}
			checkUpdateStatus(controllerclone);
		} catch (Exception exception) {
			System.out.println(controller.getIdentifier() + " - EXCEPTION: " + exception.toString());
			exception.printStackTrace();

			// Any exception from a read, from online() or from the update checks publishes the
			// copy as offline, with whatever it held when the exception was thrown.
			offline(controllerclone);
		}
	}

	private void offline(M_Controller controllerclone) throws Exception {
		// Single-device case: the copy replaces the controller in the shared model.
		if (lcontroller.size() == 0) {
			// The status message and annotation are written only on the change to offline
			// (alarm_offline not yet set) or on the first report, not on every failed tick.
			if (controllerclone.alarms.alarm_offline <= 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.controllerStatus.setStatus(3, name, message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			// alarm_offline holds the time of the latest failure, so it stays positive while the
			// controller is offline; online() checks it to detect recovery.
			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());
			// An empty pending-update list is published as null rather than as an empty list.
			if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0) controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			// Clears counting, group and presence data so no stale realtime values are published
			// for an offline controller; an exception here, for example from a null list, is
			// ignored.
			try {
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			} catch (Exception e) {
			}
			Shared.model.updateDevice(controller, controllerclone);
		} else if (lcontroller.size() > 0) {
			if (controllerclone.alarms.alarm_offline <= 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.controllerStatus.setStatus(3, name, message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline", System.currentTimeMillis());

			// Multi-subcontroller case: the copy is stamped with this server's listener addresses,
			// ports and service name, then applied with controller.updateDevice instead of through
			// Shared.model.
			controllerclone.getDeviceInformation().serverAddress = art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort = art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal = art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal = art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName = art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

			if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0) controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			try {
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			} catch (Exception e) {
			}
			controller.updateDevice(controllerclone);

			for (M_Controller m_controllerSubcontroller : lcontroller) {
				int subcontroller = m_controllerSubcontroller.getDeviceInformation().subcontroller;

				// Each subcontroller device starts from a fresh copy of the whole controller. Its
				// realtime part is copied separately because the copy's realtime is the
				// controller's live object. Identifier and information come from the subcontroller
				// device.
				M_Controller m_subcontroller = (M_Controller)Serialization.clone(controllerclone);
				m_subcontroller.realtime = (DeviceRealtime)Serialization.clone(controllerclone.getDeviceRealtime());

				m_subcontroller.getDeviceRealtime().identifier = m_controllerSubcontroller.getIdentifier();
				m_subcontroller.information = m_controllerSubcontroller.getDeviceInformation();

				// Keeps only the configuration, status, pending-update and realtime entries whose
				// number equals this device's subcontroller. For example, with subcontroller 2 the
				// entries for 1 and 3 are removed and entry 2 stays.
				List<M_SubcontrollerConfiguration> lremoveConfiguration = new ArrayList<M_SubcontrollerConfiguration>();
				for (M_SubcontrollerConfiguration subcontrollerConfiguration : m_subcontroller.getDeviceConfiguration().lsubcontroller) {
					if (subcontrollerConfiguration.number != subcontroller) lremoveConfiguration.add(subcontrollerConfiguration);
				}
				m_subcontroller.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);

				List<M_ControllerStatusSubcontroller> lremoveStatus = new ArrayList<M_ControllerStatusSubcontroller>();
				for (M_ControllerStatusSubcontroller subcontrollerStatus : m_subcontroller.getDeviceStatus().lsubcontroller) {
					if (subcontrollerStatus.number != subcontroller) lremoveStatus.add(subcontrollerStatus);
				}
				m_subcontroller.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);

				// The pending-update list may be null, so it is filtered only when present, and
				// set to null below if filtering leaves it empty.
				if (m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null) {
					List<M_ControllerStatusSubcontroller> lremoveStatusUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
					for (M_ControllerStatusSubcontroller subcontrollerStatusUpdate : m_subcontroller.getDeviceStatus().lsubcontrollerUpdate) {
						if (subcontrollerStatusUpdate.number != subcontroller) lremoveStatusUpdate.add(subcontrollerStatusUpdate);
					}
					m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatusUpdate);
				}

				List<M_ControllerRealtimeSubcontroller> lremoveRealtime = new ArrayList<M_ControllerRealtimeSubcontroller>();
				for (M_ControllerRealtimeSubcontroller subcontrollerRealtime : m_subcontroller.getDeviceRealtime().lsubcontroller) {
					if (subcontrollerRealtime.number != subcontroller) lremoveRealtime.add(subcontrollerRealtime);
				}
				m_subcontroller.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);

				if (m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null && m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.size() <= 0) m_subcontroller.getDeviceStatus().lsubcontrollerUpdate = null;

				// Each filtered copy is published under its own subcontroller device, not the
				// whole controller.
				Shared.model.updateDevice(m_controllerSubcontroller, m_subcontroller);
			}
			try {
				controller.getDeviceConfiguration().toAluvisa();
			} catch (Exception e) {
			}
		}

		// Zeroing every lastQuery timestamp makes every category due on the next tick, so a failed
		// controller is polled again in full about 150 ms later instead of after its polling
		// intervals.
		lastQueryDetectorsRealtime = 0;
		lastQueryGroupsRealtime = 0;
		lastQueryStatus = 0;
		lastQueryTrafficData = 0;
		lastQueryTables = 0;
	}

	private void online(M_Controller controllerclone) throws ServerException, Exception {
		if (lcontroller.size() == 0) {
			// Logs "Controller online" only when recovering from offline (alarm_offline positive)
			// or on the first report.
			if (controllerclone.alarms.alarm_offline > 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.controllerStatus.setStatus(1, name, message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline", false);
			controllerclone.setAlarm("alarm_invalid", false);

			// alarm_off is raised if any subcontroller has colorsMode 0, and alarm_flashing if any
			// has colorsMode 1; both can be raised at once by different subcontrollers.
			boolean alarm_off = false;
			boolean alarm_flashing = false;
			for (M_ControllerStatusSubcontroller statusSubcontroller : controllerclone.getDeviceStatus().lsubcontroller) {
				if (statusSubcontroller.colorsMode == 0) alarm_off = true;
				if (statusSubcontroller.colorsMode == 1) alarm_flashing = true;
			}
			controllerclone.setAlarm("alarm_off", alarm_off);
			controllerclone.setAlarm("alarm_flashing", alarm_flashing);

			// While the manual-control alarm is active, every subcontroller shows localControl 1.
			// Otherwise localControl is reset to 0 only where userControlManual is 0, so a
			// user-requested manual control keeps its current value.
			if (controllerclone.getAlarm("alarm_manual_control") > 0) {
				for (M_ControllerStatusSubcontroller statusSubcontroller : controllerclone.getDeviceStatus().lsubcontroller) {
					statusSubcontroller.localControl = 1;
				}
			} else if (controllerclone.getAlarm("alarm_manual_control") <= 0) {
				for (M_ControllerStatusSubcontroller statusSubcontroller : controllerclone.getDeviceStatus().lsubcontroller) {
					if (statusSubcontroller.userControlManual == 0) statusSubcontroller.localControl = 0;
				}
			}

			// Cycle times are recalculated from the current copy on every publish, so they follow
			// any configuration read in this tick.
			for (M_SubcontrollerConfiguration subcontrollerConfiguration : controllerclone.getDeviceConfiguration().lsubcontroller) {
				for (M_Plan m_plan : subcontrollerConfiguration.lplan) {
					m_plan.cycleTime = calculateCycleTime(m_plan, controllerclone, subcontrollerConfiguration.number);
				}
			}

			// A pending-update list left empty is published as null.
			if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null && controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() <= 0) controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
			Shared.model.updateDevice(controller, controllerclone);

			try {
				controller.getDeviceConfiguration().toAluvisa();
			} catch (Exception e) {
			}
		} else if (lcontroller.size() > 0) {
			// Multi-subcontroller case: logging and the offline and invalid alarms work as in the
			// single-device branch, but here the off, flashing and local-control flags are set on
			// each subcontroller device, not on the whole controller.
			if (controllerclone.alarms.alarm_offline > 0 || firstTime == true) {
				firstTime = false;
				String message = art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.controllerStatus.setStatus(1, name, message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline", false);
			controllerclone.setAlarm("alarm_invalid", false);

			controllerclone.getDeviceInformation().serverAddress = art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort = art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal = art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal = art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName = art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

			for (M_SubcontrollerConfiguration subcontrollerConfiguration : controllerclone.getDeviceConfiguration().lsubcontroller) {
				for (M_Plan m_plan : subcontrollerConfiguration.lplan) {
					m_plan.cycleTime = calculateCycleTime(m_plan, controllerclone, subcontrollerConfiguration.number);
				}
			}
			// The whole controller gets its own state with server addresses and cycle times but
			// without the off and flashing alarms, which the loop below sets per subcontroller.
			controller.updateDevice(controllerclone);

			for (M_Controller m_controllerSubcontroller : lcontroller) {
				int subcontroller = m_controllerSubcontroller.getDeviceInformation().subcontroller;

				M_Controller m_subcontroller = (M_Controller)Serialization.clone(controllerclone);
				m_subcontroller.realtime = (DeviceRealtime)Serialization.clone(controllerclone.getDeviceRealtime());

				m_subcontroller.getDeviceRealtime().identifier = m_controllerSubcontroller.getIdentifier();
				m_subcontroller.information = m_controllerSubcontroller.getDeviceInformation();

				List<M_SubcontrollerConfiguration> lremoveConfiguration = new ArrayList<M_SubcontrollerConfiguration>();
				for (M_SubcontrollerConfiguration subcontrollerConfiguration : m_subcontroller.getDeviceConfiguration().lsubcontroller) {
					if (subcontrollerConfiguration.number != subcontroller) lremoveConfiguration.add(subcontrollerConfiguration);
				}
				m_subcontroller.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);

				List<M_ControllerStatusSubcontroller> lremoveStatus = new ArrayList<M_ControllerStatusSubcontroller>();
				for (M_ControllerStatusSubcontroller subcontrollerStatus : m_subcontroller.getDeviceStatus().lsubcontroller) {
					if (subcontrollerStatus.number != subcontroller) lremoveStatus.add(subcontrollerStatus);
				}
				m_subcontroller.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);

				if (m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null) {
					List<M_ControllerStatusSubcontroller> lremoveStatusUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
					for (M_ControllerStatusSubcontroller subcontrollerStatusUpdate : m_subcontroller.getDeviceStatus().lsubcontrollerUpdate) {
						if (subcontrollerStatusUpdate.number != subcontroller) lremoveStatusUpdate.add(subcontrollerStatusUpdate);
					}
					m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatusUpdate);
				}

				List<M_ControllerRealtimeSubcontroller> lremoveRealtime = new ArrayList<M_ControllerRealtimeSubcontroller>();
				for (M_ControllerRealtimeSubcontroller subcontrollerRealtime : m_subcontroller.getDeviceRealtime().lsubcontroller) {
					if (subcontrollerRealtime.number != subcontroller) lremoveRealtime.add(subcontrollerRealtime);
				}
				m_subcontroller.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);

				// alarm_off and alarm_flashing are computed only from this device's filtered
				// status entries, so one subcontroller in flashing does not raise the alarm on the
				// others.
				boolean alarm_off = false;
				boolean alarm_flashing = false;
				for (M_ControllerStatusSubcontroller statusSubcontroller : m_subcontroller.getDeviceStatus().lsubcontroller) {
					if (statusSubcontroller.colorsMode == 0) alarm_off = true;
					if (statusSubcontroller.colorsMode == 1) alarm_flashing = true;
				}
				m_subcontroller.setAlarm("alarm_off", alarm_off);
				m_subcontroller.setAlarm("alarm_flashing", alarm_flashing);

				// The manual-control alarm is read from the whole controller's copy, so it applies
				// to every subcontroller device in the same way.
				if (controllerclone.getAlarm("alarm_manual_control") > 0) {
					for (M_ControllerStatusSubcontroller statusSubcontroller : m_subcontroller.getDeviceStatus().lsubcontroller) {
						statusSubcontroller.localControl = 1;
					}
				} else if (controllerclone.getAlarm("alarm_manual_control") <= 0) {
					for (M_ControllerStatusSubcontroller statusSubcontroller : m_subcontroller.getDeviceStatus().lsubcontroller) {
						if (statusSubcontroller.userControlManual == 0) statusSubcontroller.localControl = 0;
					}
				}

				if (m_subcontroller.getDeviceStatus().lsubcontrollerUpdate != null && m_subcontroller.getDeviceStatus().lsubcontrollerUpdate.size() <= 0) m_subcontroller.getDeviceStatus().lsubcontrollerUpdate = null;
				Shared.model.updateDevice(m_controllerSubcontroller, m_subcontroller);
			}

			try {
				controller.getDeviceConfiguration().toAluvisa();
			} catch (Exception e) {
			}
		}
	}

}
