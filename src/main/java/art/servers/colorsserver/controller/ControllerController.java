/*
 * Drives a traffic-light controller over a framed byte protocol. M_ProtocolConstructor builds each
 * request and M_ProtocolAnalyser parses each reply into the device model. Commands enter through
 * sendCommands, which splits one M_ControllerCommands into state, plan, time, realtime and alarm
 * handlers; these send on the connection Shared holds for the controller's address and port and
 * record DeviceAction results in Shared.model. Commanded values are also queued per subcontroller
 * in lsubcontrollerUpdate: checkNewUpdateCommands merges that queue into a controller clone before
 * publishing it, and checkUpdateStatus resends any pending value the polled status does not yet
 * show. The polling getters queue an M_Request, wait for its reply and parse it, while
 * readAllTables and writeAllTables open a separate connection to move the whole configuration
 * table by table in a fixed order.
 */
package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerCommands;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_ControllerStatus;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.colors.controller.M.tables.M_ControllerReader;
import art.library.model.devices.colors.controller.M.tables.M_ControllerWriter;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.m.protocol.M_Message;
import art.servers.colorsserver.m.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.m.protocol.M_ProtocolConstructor;
import art.servers.colorsserver.m.protocol.M_Request;
import art.servers.controller.ControllerDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ControllerController extends ControllerDevice {

    /**
     * Formats a subcontroller's start timestamp as hours and minutes when getCurrentPlan builds
     * its status text.
     */
    private SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

    /**
     * Caps how many responses readTable, writeTable, writeEmptyTable, startRecordingTables and
     * endRecordingTables examine, counting the first reply, before they stop waiting for the
     * expected message.
     */
    public static final int MAX_RETRIES = 6;

    /**
     * The live device model: command handlers validate against its configuration and status and
     * queue changes, and checkNewUpdateCommands hands it to Shared.model.updateDevice together
     * with the updated clone.
     */
    protected M_Controller controller = null;

    /**
     * Passed to nearly every M_ProtocolConstructor call and to the table connections, so messages
     * are framed with or without a CRC; getCurrentCountingDetectors and the HTR message in
     * updateTime are built without it.
     */
    protected boolean hasCRC = false;

    protected String name = null;

    /**
     * Latest counting-detector snapshot, or null until the first successful read.
     * getCurrentCountingDetectors assigns it only after the analyser has filled a fresh object, so
     * a failed read keeps the previous snapshot whole.
     */
    protected EtdStatus etdStatus = null;

    /**
     * Holds -1 until setRealtime receives 0 or 1 and stores it; no other method in this class
     * changes it.
     */
    protected int forceRealtime = -1;

    /**
     * One slot per subcontroller, indexed by subcontroller number minus one, with -1 meaning no
     * forced-plan value has been set yet; setUserControlPlan writes into it.
     */
    protected int[] forcedUserControlPlan = new int[4];

    /**
     * Pending commanded state, with at most one entry per subcontroller number, because every
     * writer updates a matching entry before it adds a new one. checkNewUpdateCommands moves the
     * entries into the clone and then clears this list.
     */
    protected List<M_ControllerStatusSubcontroller> lsubcontrollerUpdate = new ArrayList<>();

    /**
     * The second constructor uses its size to set the number of forced-plan slots.
     */
    protected List<M_Controller> lcontroller = new ArrayList<>();

    /**
     * The single-controller form has a forced-plan slot for each of subcontrollers 1 to 4.
     */
    public ControllerController(M_Controller controller, boolean hasCRC) {
        super(controller);
        this.controller = controller;
        // Marks all four slots unset. A subcontroller number above 4 then indexes past the array
        // in setUserControlPlan, which catches the exception and reports result 2.
        Arrays.fill(forcedUserControlPlan, -1);
        this.hasCRC = hasCRC;
    }

    public ControllerController(M_Controller controller, List<M_Controller> lcontroller, boolean hasCRC) {
        super(controller);
        this.controller = controller;
        this.lcontroller = lcontroller;
        this.hasCRC = hasCRC;
        // Replaces the default four-slot array with one slot per listed controller, so a list of
        // two allows forced-plan values only for subcontrollers 1 and 2; every slot starts at -1.
        forcedUserControlPlan = new int[lcontroller.size()];
        for (int i=0; i<forcedUserControlPlan.length; i++) {
            forcedUserControlPlan[i] = -1;
        }
    }

    public M_Controller getController() {
        return controller;
    }

    /**
     * Deserialises the "body-content" parameter into one command, in which -1 or null marks a
     * field that was not requested. It then calls one handler per requested field in a fixed
     * order: state, user control plan, recordable plan, local plan, time, realtime, alarms and
     * phase shift. The actions the handlers return are collected into the result array in that
     * order. A body that fails to deserialise throws SerializationException before anything is
     * sent.
     */
    public DeviceAction[] sendCommands(int subcontroller, InteropParameters parameters) throws SerializationException {
        List<DeviceAction> result = new ArrayList<DeviceAction>();
        M_ControllerCommands command = (M_ControllerCommands)Serialization.deserialize(M_ControllerCommands.class, (String)parameters.getParameterValue("body-content"));
        // The four state fields travel together in one setStateSubcontroller call, with plan
        // selection 3 and the other state arguments fixed; fields left at -1 are filled from live
        // status there.
        if (command.colorsMode != -1 || command.operationMode != -1 || command.userControlManual != -1 || command.emergency != -1) {
            M_ControllerCommands commandState = new M_ControllerCommands();
            commandState.colorsMode = command.colorsMode;
            commandState.operationMode = command.operationMode;
            commandState.userControlManual = command.userControlManual;
            commandState.emergency = command.emergency;

            int planSelection = 3;
            int coordinationMode = 2;
            int centralizedMode = 1;
            int controlComputerDirectGroups = 0;
            int adaptative = 0;
            int adaptativeDetectors = 0;
            result.addAll(setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, commandState));
        }
        // The effective user-control-plan value is the live one unless the same command sets it,
        // so a request that turns it on and carries a recordable plan sends that plan live.
        // Example: status 0 and a command with userControlPlan 1 plus a plan make userControlPlan
        // 1, so setRecordablePlanSubcontroller runs.
        int userControlPlan = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).userControlPlan;
        if (command.userControlPlan != -1) {
            userControlPlan = command.userControlPlan;
            M_ControllerCommands commandSetUserControlPlan = new M_ControllerCommands();
            commandSetUserControlPlan.userControlPlan = command.userControlPlan;
            result.add(setUserControlPlan(subcontroller, parameters, commandSetUserControlPlan));
        }
        // At value 1 the plan is sent and then selected. At any other value, including 0 or -1,
        // the block below only sends it through saveRecordablePlanSubcontroller, so exactly one of
        // the two runs for a given plan.
        if (command.recordablePlan != null && userControlPlan == 1) {
            M_ControllerCommands commandSetRecordablePlan = new M_ControllerCommands();
            commandSetRecordablePlan.recordablePlan = command.recordablePlan;
            result.add(setRecordablePlanSubcontroller(subcontroller, parameters, commandSetRecordablePlan));
        }
        if (command.recordablePlan != null && userControlPlan != 1) {
            M_ControllerCommands commandSetRecordablePlan = new M_ControllerCommands();
            commandSetRecordablePlan.recordablePlan = command.recordablePlan;
            result.add(saveRecordablePlanSubcontroller(subcontroller, parameters, commandSetRecordablePlan));
        }
        // A local plan is honoured only while the user control plan is 1; otherwise it is dropped
        // and no action is recorded for it.
        if (command.localPlan != -1 && userControlPlan == 1) {
            M_ControllerCommands commandSetLocalPlan = new M_ControllerCommands();
            commandSetLocalPlan.localPlan = command.localPlan;
            result.add(setLocalPlanSubcontroller(subcontroller, parameters, commandSetLocalPlan));
        }
        // Time update, alarm clearing and phase shift run only on the value 1, whereas realtime
        // runs on any value other than -1, so both 0 and 1 reach setRealtime.
        if (command.updateTime == 1) {
            M_ControllerCommands commandUpdateTime = new M_ControllerCommands();
            commandUpdateTime.updateTime = command.updateTime;
            result.add(updateTime(parameters, commandUpdateTime));
        }
        if (command.realtime != -1) {
            M_ControllerCommands commandRealtime = new M_ControllerCommands();
            commandRealtime.realtime = command.realtime;
            result.add(setRealtime(parameters, commandRealtime));
        }
        if (command.clearAlarms == 1) {
            M_ControllerCommands commandClearAlarms = new M_ControllerCommands();
            commandClearAlarms.clearAlarms = command.clearAlarms;
            result.add(clearAlarms(parameters, commandClearAlarms));
        }
        if (command.shiftPhase == 1) {
            M_ControllerCommands commandShiftPhase = new M_ControllerCommands();
            commandShiftPhase.shiftPhase = command.shiftPhase;
            result.add(shiftPhase(parameters, commandShiftPhase));
        }
        return result.toArray(new DeviceAction[result.size()]);
    }

    /**
     * Merges the queued commanded state into the clone's lsubcontrollerUpdate list and removes
     * duplicate numbers. It then fills every remaining entry's unset fields from the clone's
     * current status and publishes the clone through Shared.model.updateDevice. An exception at
     * any step is swallowed and skips the remaining steps, including the publish.
     */
    public void checkNewUpdateCommands(M_Controller controllerclone) {
        try {
            List<M_ControllerStatusSubcontroller> lremove = new ArrayList<M_ControllerStatusSubcontroller>();
            for (M_ControllerStatusSubcontroller subcontroller : lsubcontrollerUpdate) {
                boolean found = false;
                if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null) {
                    for (M_ControllerStatusSubcontroller subcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate) {
                        // For a number present in both lists, the first clone entry absorbs the
                        // queued values through updateStatusSubcontroller; any later clone entry
                        // with the same number is collected for removal.
                        if (subcontrollerUpdate.number == subcontroller.number) {
                            if (found) {
                                lremove.add(subcontrollerUpdate);
                            } else {
                                M_ControllerStatusSubcontroller currentStatus = controllerclone.getDeviceStatus().getStatusSubcontroller(subcontroller.number);
                                updateStatusSubcontroller(currentStatus, subcontrollerUpdate, subcontroller);
                                found = true;
                            }
                        }
                    }
                }
                // A queued number with no clone entry is appended as the queued object itself, not
                // a copy; the list is created first if the clone had none.
                if (!found) {
                    if (controllerclone.getDeviceStatus().lsubcontrollerUpdate == null) {
                        controllerclone.getDeviceStatus().lsubcontrollerUpdate = new ArrayList<M_ControllerStatusSubcontroller>();
                    }
                    controllerclone.getDeviceStatus().lsubcontrollerUpdate.add(subcontroller);
                }
            }
            if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null) {
                controllerclone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremove);
            }
            // The queue is emptied here, so each queued command reaches the clone once; the
            // removal list is reused for the second pass.
            lsubcontrollerUpdate.clear();
            lremove.clear();
            // The second pass keeps the first entry for each number and drops later ones,
            // including duplicates of numbers that were never queued. Example: numbers [1, 2, 1]
            // become [1, 2].
            HashMap<Integer, Integer> hsubcontrollers = new HashMap<Integer, Integer>();
            if (controllerclone.getDeviceStatus().lsubcontrollerUpdate != null) {
                for (M_ControllerStatusSubcontroller subcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate) {
                    if (hsubcontrollers.containsKey(subcontrollerUpdate.number)) {
                        lremove.add(subcontrollerUpdate);
                    } else {
                        hsubcontrollers.put(subcontrollerUpdate.number, subcontrollerUpdate.number);
                    }
                }
                controllerclone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremove);
                // An emptied list is set back to null, the same value the checks above treat as no
                // pending updates.
                if (controllerclone.getDeviceStatus().lsubcontrollerUpdate.size() == 0) {
                    controllerclone.getDeviceStatus().lsubcontrollerUpdate = null;
                } else {
                    // With a null new status, updateStatusSubcontroller only fills fields still at
                    // -1, and a null recordable plan, from the current status.
                    for (M_ControllerStatusSubcontroller subcontrollerUpdate : controllerclone.getDeviceStatus().lsubcontrollerUpdate) {
                        M_ControllerStatusSubcontroller currentStatus = controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerUpdate.number);
                        updateStatusSubcontroller(currentStatus, subcontrollerUpdate, null);
                    }
                }
            }
            Shared.model.updateDevice(controller, controllerclone);
        } catch (Exception exception) {}
    }

    /**
     * For each configured subcontroller, compares the clone's current status with its pending
     * update entry and resends whatever differs: the recordable plan, the state fields and the
     * plan selection. When none of the three needs a resend, the entry is removed from the clone's
     * update list, so an entry stays until the polled status matches it. The resends go through
     * the live controller's handlers, which queue the values again in lsubcontrollerUpdate.
     */
    public void checkUpdateStatus(M_Controller controllerclone) {
        try {
            // Subcontroller numbers are taken as 1 up to the configured count. An exception for
            // one number is caught inside the loop and skips only that subcontroller.
            for (int i=1; i<=controllerclone.getDeviceConfiguration().lsubcontroller.size(); i++) {
                try {
                    boolean remove = true;
                    M_ControllerStatusSubcontroller currentStatus = controllerclone.getDeviceStatus().getStatusSubcontroller(i);
                    M_ControllerStatusSubcontroller updateStatus = controllerclone.getDeviceStatus().getStatusSubcontrollerUpdate(i);

                    if (updateStatus.recordablePlan != null && currentStatus.recordablePlan != null) {
                        // The plans are compared through Serialization.equals; any difference
                        // means the controller has not yet taken the queued recordable plan.
                        if (!Serialization.equals(updateStatus.recordablePlan, currentStatus.recordablePlan)) {
                            remove = false;
                            M_ControllerCommands command = new M_ControllerCommands();
                            command.recordablePlan = new ALUVISA_Plan();
                            // The queued M_Plan is turned back into an ALUVISA_Plan using the
                            // subcontroller configuration, because sendCommands and its plan
                            // handlers take that form.
                            command.recordablePlan.initialise(controllerclone.getDeviceConfiguration().getSubcontroller(currentStatus.number), updateStatus.recordablePlan);

                            // The parameters mimic a request from user "system" in en-GB at the
                            // server address. Going through sendCommands applies the same checks,
                            // and the same live-or-save choice by user control plan, as any other
                            // request.
                            InteropParameters parameters = new InteropParameters();
                            parameters.addParameter("language", "en-GB");
                            parameters.addParameter("username", "system");
                            parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                            parameters.addBodycontent(command);

                            sendCommands(currentStatus.number, parameters);
                        }
                    } else if (updateStatus.recordablePlan != null && currentStatus.recordablePlan == null) {
                        // A pending plan with no plan in the current status is sent the same way,
                        // without a comparison.
                        remove = false;
                        M_ControllerCommands command = new M_ControllerCommands();
                        command.recordablePlan = new ALUVISA_Plan();
                        command.recordablePlan.initialise(controllerclone.getDeviceConfiguration().getSubcontroller(currentStatus.number), updateStatus.recordablePlan);

                        InteropParameters parameters = new InteropParameters();
                        parameters.addParameter("language", "en-GB");
                        parameters.addParameter("username", "system");
                        parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                        parameters.addBodycontent(command);
                        sendCommands(currentStatus.number, parameters);
                    }
                    if (stateSubcontrollerDifferent(currentStatus, updateStatus)) {
                        remove = false;
                        M_ControllerCommands command = new M_ControllerCommands();
                        // Adaptive mode is always sent as 0, and the other state values are copied
                        // from the pending entry. This command carries the four command fields, so
                        // allNothing is false unless all four are -1.
                        int adaptative = 0;
                        int adaptativeDetectors = updateStatus.adaptativeDetectors;
                        int centralizedMode = updateStatus.centralizedMode;
                        command.colorsMode = updateStatus.colorsMode;
                        int controlComputerDirectGroups = updateStatus.controlComputerDirectGroups;
                        int coordinationMode = updateStatus.coordinationMode;
                        command.emergency = updateStatus.emergency;
                        command.userControlManual = updateStatus.userControlManual;
                        command.operationMode = updateStatus.operationMode;
                        int planSelection = updateStatus.planSelection;

                        InteropParameters parameters = new InteropParameters();
                        parameters.addParameter("language", "en-GB");
                        parameters.addParameter("username", "system");
                        parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                        parameters.addBodycontent(command);
                        setStateSubcontroller(updateStatus.number, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, command);
                    }
                    // When the plan numbers differ, plan 0 reselects the recordable plan through
                    // setPlanSubcontroller and a positive number selects that local plan. A
                    // negative pending plan sends nothing but still keeps the entry, because
                    // remove was already cleared.
                    if (updateStatus.plan != currentStatus.plan) {
                        remove = false;
                        if (updateStatus.plan == 0) {
                            M_ControllerCommands command = new M_ControllerCommands();

                            InteropParameters parameters = new InteropParameters();
                            parameters.addParameter("language", "en-GB");
                            parameters.addParameter("username", "system");
                            parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                            parameters.addBodycontent(command);
                            setPlanSubcontroller(currentStatus.number, parameters, command);
                        } else if (updateStatus.plan > 0) {
                            M_ControllerCommands command = new M_ControllerCommands();
                            command.localPlan = updateStatus.plan;

                            InteropParameters parameters = new InteropParameters();
                            parameters.addParameter("language", "en-GB");
                            parameters.addParameter("username", "system");
                            parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                            parameters.addBodycontent(command);
                            setLocalPlanSubcontroller(currentStatus.number, parameters, command);
                        }
                    }

                    // Only an entry with nothing left to resend is removed.
                    if (remove && controllerclone.getDeviceStatus().lsubcontrollerUpdate != null) {
                        controllerclone.getDeviceStatus().lsubcontrollerUpdate.remove(updateStatus);
                    }
                } catch (Exception exception) {}
            }
        } catch (Exception exception) {}
    }

    /**
     * Validates a recordable plan against the subcontroller configuration, queues it, sends it
     * with setRecordablePlan and then selects it through setPlanSubcontroller. The checks run in
     * this order: offset at most 256, subcontroller configuration present, structure known,
     * intergreen timetable found from the first link, minimum and extension table found, and each
     * phase at most 120 and not below its minimum. Each failed check records result 2 with its
     * message and returns before anything is queued or sent; unexpected exceptions end the same
     * way through the outer catch.
     */
    public DeviceAction setRecordablePlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Recordable plan");
        try {
            // The returned status is not used; only an exception from this lookup changes the
            // outcome, through the outer catch.
            controller.getDeviceStatus().getStatusSubcontroller(subcontroller);
            ALUVISA_Plan plan = command.recordablePlan;
            // Example: offset 256 passes and 257 is rejected; no lower bound is checked.
            if (plan.offset > 256) {
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Offset value is not valid"));
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }
            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            if (subcontrollerConfiguration == null) {
                throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
            }

            try {
                // Used only as a check: the lookup's exception text becomes the action's error
                // message.
                subcontrollerConfiguration.getStructure(plan.structure);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }

            // The transitions timetable number comes from the first link alone; an empty link list
            // throws and ends in the outer catch with result 2.
            ALUVISA_Link link1 = command.recordablePlan.lLink.get(0);
            M_Intergreen intergreenPositionsTime = subcontrollerConfiguration.getIntergreenPositionsTime(link1);
            M_IntergreensPositionTimes timeTable = subcontrollerConfiguration.getIntergreensPositionTimes(intergreenPositionsTime);
            int transitionsToTimesTable = timeTable.number;
            try {
                subcontrollerConfiguration.getIntergreenToTimeTable(transitionsToTimesTable);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }

            // The table is found by matching the plan and then fetched again by its number. This
            // confirms the number resolves and gives the per-phase minimum list used below.
            M_MinimumExtension minimumExtension = subcontrollerConfiguration.getMinimumExtension(command.recordablePlan);
            int minimumAndExtensionTimesTable = minimumExtension.number;
            M_MinimumExtension mminimumExtension = null;
            try {
                mminimumExtension = subcontrollerConfiguration.getMinimumExtension(minimumAndExtensionTimesTable);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }
            // Phase i is compared with minimum i. Example: times [30, 125] fail on the second
            // phase as not valid, and times [4, 30] with minima [5, 5] fail on the first as below
            // minimum. More phases than minima throws on the lookup and ends in the outer catch.
            for (int i=0; i<plan.lPhase.size(); i++) {
                int time = plan.lPhase.get(i).maximumTime;
                if (time > 120) {
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Phase duration is not valid"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    return action;
                } else if (time < mminimumExtension.lMinimum.get(i)) {
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Phase duration lower than minimum time defined"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    return action;
                }
            }

            // The queued copy has number 0 and per-phase times taken from maximumTime, the M_Plan
            // form that checkUpdateStatus later compares with the polled plan.
            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    if (updateStatus.recordablePlan == null) {
                        updateStatus.recordablePlan = new M_Plan();
                    }
                    updateStatus.recordablePlan.controlMode = plan.controlMode;
                    updateStatus.recordablePlan.minimumAndExtensionTimesTable = minimumAndExtensionTimesTable;
                    updateStatus.recordablePlan.offset = plan.offset;
                    updateStatus.recordablePlan.number = 0;
                    updateStatus.recordablePlan.structure = plan.structure;
                    updateStatus.recordablePlan.transitionsToTimesTable = transitionsToTimesTable;
                    updateStatus.recordablePlan.lPhaseTime.clear();
                    for (ALUVISA_Phase phase : plan.lPhase) {
                        updateStatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
                    }
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                // A new entry has no plan yet, so this always creates one.
                if (updateStatus.recordablePlan == null) {
                    updateStatus.recordablePlan = new M_Plan();
                }
                updateStatus.recordablePlan.controlMode = plan.controlMode;
                updateStatus.recordablePlan.minimumAndExtensionTimesTable = minimumAndExtensionTimesTable;
                updateStatus.recordablePlan.offset = plan.offset;
                updateStatus.recordablePlan.number = 0;
                updateStatus.recordablePlan.structure = plan.structure;
                updateStatus.recordablePlan.transitionsToTimesTable = transitionsToTimesTable;
                updateStatus.recordablePlan.lPhaseTime.clear();
                for (ALUVISA_Phase phase : plan.lPhase) {
                    updateStatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
                }
                lsubcontrollerUpdate.add(updateStatus);
            }

            // The plan message goes out before the selection. setPlanSubcontroller first sends a
            // state message and then checks the live status, not this queue, for a recordable
            // plan; its own actions are logged in Shared.model but not returned here.
            M_Message message = M_ProtocolConstructor.setRecordablePlan(plan, subcontroller, transitionsToTimesTable, minimumAndExtensionTimesTable, hasCRC);
            this.getControllerConnection().send(message.toByteArray());
            setPlanSubcontroller(subcontroller, parameters, command);

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            exception.printStackTrace();
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Runs the same checks and queuing as setRecordablePlanSubcontroller and sends the same
     * setRecordablePlan message, but stops there without selecting the plan; sendCommands uses it
     * when the user control plan is not 1.
     */
    public DeviceAction saveRecordablePlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Recordable plan");
        try {
            controller.getDeviceStatus().getStatusSubcontroller(subcontroller);
            ALUVISA_Plan plan = command.recordablePlan;
            if (plan.offset > 256) {
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Offset value is not valid"));
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }
            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            if (subcontrollerConfiguration == null) {
                throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
            }

            try {
                subcontrollerConfiguration.getStructure(plan.structure);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }

            ALUVISA_Link link1 = command.recordablePlan.lLink.get(0);
            M_Intergreen intergreenPositionsTime = subcontrollerConfiguration.getIntergreenPositionsTime(link1);
            M_IntergreensPositionTimes timeTable = subcontrollerConfiguration.getIntergreensPositionTimes(intergreenPositionsTime);
            int transitionsToTimesTable = timeTable.number;
            try {
                subcontrollerConfiguration.getIntergreenToTimeTable(transitionsToTimesTable);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }

            M_MinimumExtension minimumExtension = subcontrollerConfiguration.getMinimumExtension(command.recordablePlan);
            int minimumAndExtensionTimesTable = minimumExtension.number;
            M_MinimumExtension mminimumExtension = null;
            try {
                mminimumExtension = subcontrollerConfiguration.getMinimumExtension(minimumAndExtensionTimesTable);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }
            for (int i=0; i<plan.lPhase.size(); i++) {
                int time = plan.lPhase.get(i).maximumTime;
                if (time > 120) {
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Phase duration is not valid"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    return action;
                } else if (time < mminimumExtension.lMinimum.get(i)) {
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Phase duration lower than minimum time defined"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    return action;
                }
            }

            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    if (updateStatus.recordablePlan == null) {
                        updateStatus.recordablePlan = new M_Plan();
                    }
                    updateStatus.recordablePlan.controlMode = plan.controlMode;
                    updateStatus.recordablePlan.minimumAndExtensionTimesTable = minimumAndExtensionTimesTable;
                    updateStatus.recordablePlan.offset = plan.offset;
                    updateStatus.recordablePlan.number = 0;
                    updateStatus.recordablePlan.structure = plan.structure;
                    updateStatus.recordablePlan.transitionsToTimesTable = transitionsToTimesTable;
                    updateStatus.recordablePlan.lPhaseTime.clear();
                    for (ALUVISA_Phase phase : plan.lPhase) {
                        updateStatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
                    }
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                updateStatus.recordablePlan = new M_Plan();
                updateStatus.recordablePlan.controlMode = plan.controlMode;
                updateStatus.recordablePlan.minimumAndExtensionTimesTable = minimumAndExtensionTimesTable;
                updateStatus.recordablePlan.offset = plan.offset;
                updateStatus.recordablePlan.number = 0;
                updateStatus.recordablePlan.structure = plan.structure;
                updateStatus.recordablePlan.transitionsToTimesTable = transitionsToTimesTable;
                updateStatus.recordablePlan.lPhaseTime.clear();
                for (ALUVISA_Phase phase : plan.lPhase) {
                    updateStatus.recordablePlan.lPhaseTime.add(phase.maximumTime);
                }
                lsubcontrollerUpdate.add(updateStatus);
            }

            // Result 1 is recorded once the send returns; no reply from the controller is awaited.
            M_Message message = M_ProtocolConstructor.setRecordablePlan(plan, subcontroller, transitionsToTimesTable, minimumAndExtensionTimesTable, hasCRC);
            this.getControllerConnection().send(message.toByteArray());

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            exception.printStackTrace();
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Checks that the configuration holds the requested local plan, queues the plan number for the
     * subcontroller and calls sendLocalPlanSubcontroller to send the state and plan selection. The
     * returned action reports result 1 once that call returns, since sendLocalPlanSubcontroller
     * records any failure in its own actions instead of throwing.
     */
    public DeviceAction setLocalPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Local plan");
        try {
            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            if (subcontrollerConfiguration == null) {
                throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
            }

            try {
                // A failed lookup reports exception.toString(), which includes the exception class
                // name, unlike the message-only text in the other failure paths.
                subcontrollerConfiguration.getMPlan(command.localPlan);
            } catch (Exception exception) {
                DeviceActionResult result = new DeviceActionResult((byte)2, exception.toString());
                action.setResult(result);
                Shared.model.addAction(action);
                return action;
            }

            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    updateStatus.plan = command.localPlan;
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                updateStatus.plan = command.localPlan;
                lsubcontrollerUpdate.add(updateStatus);
            }

            // The state and setPlan messages are sent here. The returned action list is dropped,
            // but each of those actions was already recorded in Shared.model.
            sendLocalPlanSubcontroller(subcontroller, parameters, command);

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            exception.printStackTrace();
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Stores the forced-plan value for the subcontroller and, when it is 0, sends a state message
     * with plan selection 0; setting it to 1 sends nothing to the controller. The action name is
     * set only for 0 and 1, and the value is not queued in lsubcontrollerUpdate.
     */
    public DeviceAction setUserControlPlan(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        if (command.userControlPlan == 1) {
            action.actionName = Shared.getMessage(language, "User forced plan (on)");
        } else if (command.userControlPlan == 0) {
            action.actionName = Shared.getMessage(language, "User forced plan (off)");
        }
        try {
            // The index is the subcontroller number minus one.
            forcedUserControlPlan[subcontroller-1] = command.userControlPlan;
            if (command.userControlPlan == 0) {
                // A fresh command object: any of its four fields at -1 is filled from live status
                // by setStateSubcontroller, and the state actions it records are not returned
                // here.
                M_ControllerCommands commandTimetable = new M_ControllerCommands();

                int planSelection = 0;
                int coordinationMode = 2;
                int centralizedMode = 1;
                int controlComputerDirectGroups = 0;
                int adaptative = 0;
                int adaptativeDetectors = 0;
                setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, commandTimetable);
            }
            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            exception.printStackTrace();
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Sends a state message with plan selection 3, checks that the live status holds a recordable
     * plan, queues plan 0 with planSelectionComputer 2, and sends setPlan for plan 0 with
     * timestamp 0. The returned list starts with the state actions and ends with this method's own
     * action. The state message has already gone out even when a later check fails.
     */
    public List<DeviceAction> setPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        List<DeviceAction> lresult = new ArrayList<DeviceAction>();
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Select plan");
        try {
            M_ControllerCommands commandState = new M_ControllerCommands();
            int planSelection = 3;
            int coordinationMode = 2;
            int centralizedMode = 1;
            int controlComputerDirectGroups = 0;
            int adaptative = 0;
            int adaptativeDetectors = 0;
            // The state call must come first. With a command whose four fields are -1 it queues
            // planSelectionComputer -1, and the lines below overwrite that with 2; reversing the
            // order would leave -1 in the queue.
            List<DeviceAction> actionState = setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, commandState);
            lresult.addAll(actionState);
            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            if (subcontrollerConfiguration == null) {
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(result);
                Shared.model.addAction(action);
                lresult.add(action);
                return lresult;
            }

            M_ControllerStatus controllerStatus = controller.getDeviceStatus();
            M_ControllerStatusSubcontroller subcontrollerStatus = controllerStatus.getStatusSubcontroller(subcontroller);
            // Only the live status is checked, so a plan that is queued but not yet polled does
            // not count.
            if (subcontrollerStatus.recordablePlan == null) {
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Recordable plan does not exist"));
                action.setResult(result);
                Shared.model.addAction(action);
                lresult.add(action);
                return lresult;
            }

            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    updateStatus.plan = 0;
                    updateStatus.planSelectionComputer = 2;
                    updateStatus.number = subcontroller;
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                updateStatus.plan = 0;
                updateStatus.planSelectionComputer = 2;
                updateStatus.number = subcontroller;
                lsubcontrollerUpdate.add(updateStatus);
            }

            long timestamp = 0;
            // Plan 0 here matches the plan value 0 that checkUpdateStatus maps back to this method
            // when it resends a selection.
            M_Message message = M_ProtocolConstructor.setPlan(0, timestamp, subcontroller, hasCRC);
            this.getControllerConnection().send(message.toByteArray());
            // The live status is marked directly as well as the queue, so reads made before the
            // next poll already see 2.
            this.controller.getDeviceStatus().getStatusSubcontroller(subcontroller).planSelectionComputer = 2;

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            lresult.add(action);
            return lresult;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            lresult.add(action);
            return lresult;
        }
    }

    /**
     * Follows the same sequence as setPlanSubcontroller for a numbered local plan, sending setPlan
     * with command.localPlan. It does not check for a recordable plan and does not validate the
     * plan number; setLocalPlanSubcontroller checks the number before calling it.
     */
    public List<DeviceAction> sendLocalPlanSubcontroller(int subcontroller, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        List<DeviceAction> lresult = new ArrayList<DeviceAction>();
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Select local plan");
        try {
            M_ControllerCommands commandState = new M_ControllerCommands();
            int planSelection = 3;
            int coordinationMode = 2;
            int centralizedMode = 1;
            int controlComputerDirectGroups = 0;
            int adaptative = 0;
            int adaptativeDetectors = 0;
            List<DeviceAction> actionState = setStateSubcontroller(subcontroller, adaptative, adaptativeDetectors, centralizedMode, controlComputerDirectGroups, coordinationMode, planSelection, parameters, commandState);
            lresult.addAll(actionState);
            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            if (subcontrollerConfiguration == null) {
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                action.setResult(result);
                Shared.model.addAction(action);
                lresult.add(action);
                return lresult;
            }

            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    updateStatus.plan = command.localPlan;
                    updateStatus.planSelectionComputer = 2;
                    updateStatus.number = subcontroller;
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                updateStatus.plan = command.localPlan;
                updateStatus.planSelectionComputer = 2;
                updateStatus.number = subcontroller;
                lsubcontrollerUpdate.add(updateStatus);
            }

            long timestamp = 0;
            M_Message message = M_ProtocolConstructor.setPlan(command.localPlan, timestamp, subcontroller, hasCRC);
            this.getControllerConnection().send(message.toByteArray());
            this.controller.getDeviceStatus().getStatusSubcontroller(subcontroller).planSelectionComputer = 2;

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            lresult.add(action);
            return lresult;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            lresult.add(action);
            return lresult;
        }
    }

    /**
     * Sends the current system time plus 1000 ms with setDateTime, then an HTR message, one after
     * the other on the shared connection without waiting for replies; result 1 means both sends
     * returned.
     */
    public DeviceAction updateTime(InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Update time");
        try {
            M_Message message = M_ProtocolConstructor.setDateTime(0, System.currentTimeMillis()+1000, hasCRC);
            this.getControllerConnection().send(message.toByteArray());

            M_Message messageHTR = M_ProtocolConstructor.HTR();
            this.getControllerConnection().send(messageHTR.toByteArray());

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Stores 0 or 1 in forceRealtime and renames the action to match; any other value keeps the
     * default name and leaves forceRealtime unchanged. Nothing is sent to the controller, and the
     * result is 1 unless an exception is thrown.
     */
    public DeviceAction setRealtime(InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Disable realtime detectors");
        try {
            if (command.realtime == 1) {
                action.actionName = Shared.getMessage(language, "Enable realtime");
                forceRealtime = 1;
            } else if (command.realtime == 0) {
                action.actionName = Shared.getMessage(language, "Disable realtime");
                forceRealtime = 0;
            }
            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Merges the four requested modes with live status, validates and clamps the full state,
     * queues it for the subcontroller, sends one setState message and returns one action per field
     * the command set. The caller supplies the adaptive flags, centralised mode, direct groups,
     * coordination and plan selection. Colors, operation, manual and emergency come from the
     * command, or from status where the command has -1. When the command sets none of the four,
     * the returned list is empty even though the message is sent.
     */
    public List<DeviceAction> setStateSubcontroller(int subcontroller, int adaptative, int adaptativeDetectors, int centralizedMode, int controlComputerDirectGroups, int coordinationMode, int planSelection, InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        List<DeviceAction> laction = new ArrayList<DeviceAction>();
        try {

            int colorsMode = command.colorsMode;
            int operationMode = command.operationMode;
            int userControlManual = command.userControlManual;
            int emergency = command.emergency;

            M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
            M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

            // With no configuration for the number, each requested field gets its own failed
            // action and nothing is sent; a command with all four fields at -1 returns an empty
            // list.
            if (subcontrollerConfiguration == null) {
                if (command.colorsMode != -1) {
                    DeviceAction action = new DeviceAction(this.controller, parameters, command);
                    // A value outside the listed cases leaves the action name unset.
                    switch (command.colorsMode) {
                        case 0: action.actionName = Shared.getMessage(language, "Colors off"); break;
                        case 1: action.actionName = Shared.getMessage(language, "Colors flashing yellow"); break;
                        case 2: action.actionName = Shared.getMessage(language, "Colors on"); break;
                    }
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    laction.add(action);
                }
                if (command.operationMode != -1) {
                    DeviceAction action = new DeviceAction(this.controller, parameters, command);
                    switch (command.operationMode) {
                        case 0: action.actionName = Shared.getMessage(language, "Fixed times"); break;
                        case 1: action.actionName = Shared.getMessage(language, "Semiactuated"); break;
                        case 2: action.actionName = Shared.getMessage(language, "Actuated"); break;
                    }
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    laction.add(action);
                }
                if (command.userControlManual != -1) {
                    DeviceAction action = new DeviceAction(this.controller, parameters, command);
                    switch (command.userControlManual) {
                        case 0: action.actionName = Shared.getMessage(language, "User manual control (off)"); break;
                        case 1: action.actionName = Shared.getMessage(language, "User manual control (on)"); break;
                    }
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    laction.add(action);
                }
                if (command.emergency != -1) {
                    DeviceAction action = new DeviceAction(this.controller, parameters, command);
                    switch (command.emergency) {
                        case 0: action.actionName = Shared.getMessage(language, "Emergency (off)"); break;
                        case 1: action.actionName = Shared.getMessage(language, "Emergency (on)"); break;
                    }
                    DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Subcontroller does not exist"));
                    action.setResult(result);
                    Shared.model.addAction(action);
                    laction.add(action);
                }
                return laction;
            }
            M_ControllerStatusSubcontroller subcontrollerStatus = controller.getDeviceStatus().getStatusSubcontroller(subcontroller);
            // allNothing stays true only if all four command fields are -1, which later marks the
            // queued entry with planSelectionComputer -1 instead of 2.
            boolean allNothing = true;
            if (colorsMode == -1) {
                colorsMode = subcontrollerStatus.colorsMode;
            } else {
                allNothing = false;
            }
            if (userControlManual == -1) {
                userControlManual = subcontrollerStatus.userControlManual;
            } else {
                allNothing = false;
            }
            if (operationMode == -1) {
                operationMode = subcontrollerStatus.operationMode;
            } else {
                allNothing = false;
            }
            if (emergency == -1) {
                emergency = subcontrollerStatus.emergency;
            } else {
                allNothing = false;
            }

            // The range check runs after merging, so an out-of-range value taken from status also
            // fails. Example: colorsMode 3 gives a failed colors action, the other requested
            // fields get result 3, and no message is sent.
            if (colorsMode < 0 || colorsMode > 2) {
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.colorsMode) {
                    case 0: action.actionName = Shared.getMessage(language, "Colors off"); break;
                    case 1: action.actionName = Shared.getMessage(language, "Colors flashing yellow"); break;
                    case 2: action.actionName = Shared.getMessage(language, "Colors on"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Colors mode value is not valid"));
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
                if (command.operationMode != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.operationMode) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "Fixed times"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "Semiactuated"); break;
                        case 2: actionTmp.actionName = Shared.getMessage(language, "Actuated"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                if (command.userControlManual != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.userControlManual) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "User manual control (off)"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "User manual control (on)"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                if (command.emergency != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.emergency) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "Emergency (off)"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "Emergency (on)"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                return laction;
            }
            // The same check for operation mode, reached only after colors mode passed; a
            // requested colors action is listed first with result 3.
            if (operationMode < 0 || operationMode > 2) {
                if (command.colorsMode != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.colorsMode) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "Colors off"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "Colors flashing yellow"); break;
                        case 2: actionTmp.actionName = Shared.getMessage(language, "Colors on"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.operationMode) {
                    case 0: action.actionName = Shared.getMessage(language, "Fixed times"); break;
                    case 1: action.actionName = Shared.getMessage(language, "Semiactuated"); break;
                    case 2: action.actionName = Shared.getMessage(language, "Actuated"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, Shared.getMessage("Operation mode value is not valid"));
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
                if (command.userControlManual != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.userControlManual) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "User manual control (off)"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "User manual control (on)"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                if (command.emergency != -1) {
                    DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                    switch (command.emergency) {
                        case 0: actionTmp.actionName = Shared.getMessage(language, "Emergency (off)"); break;
                        case 1: actionTmp.actionName = Shared.getMessage(language, "Emergency (on)"); break;
                    }
                    DeviceActionResult resultTmp = new DeviceActionResult((byte)3);
                    actionTmp.setResult(resultTmp);
                    Shared.model.addAction(actionTmp);
                    laction.add(actionTmp);
                }
                return laction;
            }
            // These four are clamped rather than rejected: centralised mode falls back to 1 and
            // the others to 0. Example: emergency 5 is sent as 0.
            if (centralizedMode < 0 || centralizedMode > 1) {
                centralizedMode = 1;
            }
            if (userControlManual < 0 || userControlManual > 1) {
                userControlManual = 0;
            }
            if (controlComputerDirectGroups < 0 || controlComputerDirectGroups > 1) {
                controlComputerDirectGroups = 0;
            }
            if (emergency < 0 || emergency > 1) {
                emergency = 0;
            }

            // The entry takes the whole merged state, not only the requested fields, so
            // checkUpdateStatus compares each of them with the next polled status.
            boolean found = false;
            for (M_ControllerStatusSubcontroller updateStatus : lsubcontrollerUpdate) {
                if (updateStatus.number == subcontroller) {
                    found = true;
                    if (allNothing) {
                        updateStatus.planSelectionComputer = -1;
                    } else {
                        updateStatus.planSelectionComputer = 2;
                    }
                    updateStatus.adaptativeDetectors = adaptativeDetectors;
                    updateStatus.centralizedMode = centralizedMode;
                    updateStatus.colorsMode = colorsMode;
                    updateStatus.controlComputerDirectGroups = controlComputerDirectGroups;
                    updateStatus.coordinationMode = coordinationMode;
                    updateStatus.emergency = emergency;
                    updateStatus.userControlManual = userControlManual;
                    updateStatus.operationMode = operationMode;
                    updateStatus.planSelection = planSelection;
                    updateStatus.number = subcontroller;
                }
            }
            if (!found) {
                M_ControllerStatusSubcontroller updateStatus = new M_ControllerStatusSubcontroller();
                updateStatus.number = subcontroller;
                if (allNothing) {
                    updateStatus.planSelectionComputer = -1;
                } else {
                    updateStatus.planSelectionComputer = 2;
                }
                updateStatus.adaptativeDetectors = adaptativeDetectors;
                updateStatus.centralizedMode = centralizedMode;
                updateStatus.colorsMode = colorsMode;
                updateStatus.controlComputerDirectGroups = controlComputerDirectGroups;
                updateStatus.coordinationMode = coordinationMode;
                updateStatus.emergency = emergency;
                updateStatus.userControlManual = userControlManual;
                updateStatus.operationMode = operationMode;
                updateStatus.planSelection = planSelection;
                updateStatus.number = subcontroller;
                lsubcontrollerUpdate.add(updateStatus);
            }

            // The argument order differs from this method's parameter order and must match
            // M_ProtocolConstructor.setState.
            M_Message message = M_ProtocolConstructor.setState(subcontroller, colorsMode, planSelection, adaptative, adaptativeDetectors, coordinationMode, centralizedMode, userControlManual, controlComputerDirectGroups, operationMode, emergency, hasCRC);
            this.getControllerConnection().send(message.toByteArray());
            // Success actions are listed in the fixed order colors, operation, manual, emergency,
            // and carry result 1 once the send returns.
            if (command.colorsMode != -1) {
                DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                switch (command.colorsMode) {
                    case 0: actionTmp.actionName = Shared.getMessage(language, "Colors off"); break;
                    case 1: actionTmp.actionName = Shared.getMessage(language, "Colors flashing yellow"); break;
                    case 2: actionTmp.actionName = Shared.getMessage(language, "Colors on"); break;
                }
                DeviceActionResult resultTmp = new DeviceActionResult((byte)1);
                actionTmp.setResult(resultTmp);
                Shared.model.addAction(actionTmp);
                laction.add(actionTmp);
            }
            if (command.operationMode != -1) {
                DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                switch (command.operationMode) {
                    case 0: actionTmp.actionName = Shared.getMessage(language, "Fixed times"); break;
                    case 1: actionTmp.actionName = Shared.getMessage(language, "Semiactuated"); break;
                    case 2: actionTmp.actionName = Shared.getMessage(language, "Actuated"); break;
                }
                DeviceActionResult resultTmp = new DeviceActionResult((byte)1);
                actionTmp.setResult(resultTmp);
                Shared.model.addAction(actionTmp);
                laction.add(actionTmp);
            }
            if (command.userControlManual != -1) {
                DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                switch (command.userControlManual) {
                    case 0: actionTmp.actionName = Shared.getMessage(language, "User manual control (off)"); break;
                    case 1: actionTmp.actionName = Shared.getMessage(language, "User manual control (on)"); break;
                }
                DeviceActionResult resultTmp = new DeviceActionResult((byte)1);
                actionTmp.setResult(resultTmp);
                Shared.model.addAction(actionTmp);
                laction.add(actionTmp);
            }
            if (command.emergency != -1) {
                DeviceAction actionTmp = new DeviceAction(this.controller, parameters, command);
                switch (command.emergency) {
                    case 0: actionTmp.actionName = Shared.getMessage(language, "Emergency (off)"); break;
                    case 1: actionTmp.actionName = Shared.getMessage(language, "Emergency (on)"); break;
                }
                DeviceActionResult resultTmp = new DeviceActionResult((byte)1);
                actionTmp.setResult(resultTmp);
                Shared.model.addAction(actionTmp);
                laction.add(actionTmp);
            }
            return laction;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (command.colorsMode != -1) {
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.colorsMode) {
                    case 0: action.actionName = Shared.getMessage(language, "Colors off"); break;
                    case 1: action.actionName = Shared.getMessage(language, "Colors flashing yellow"); break;
                    case 2: action.actionName = Shared.getMessage(language, "Colors on"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, exception);
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.operationMode != -1) {
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.operationMode) {
                    case 0: action.actionName = Shared.getMessage(language, "Fixed times"); break;
                    case 1: action.actionName = Shared.getMessage(language, "Semiactuated"); break;
                    case 2: action.actionName = Shared.getMessage(language, "Actuated"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, exception);
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.userControlManual != -1) {
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.userControlManual) {
                    case 0: action.actionName = Shared.getMessage(language, "User manual control (off)"); break;
                    case 1: action.actionName = Shared.getMessage(language, "User manual control (on)"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, exception);
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
            }
            if (command.emergency != -1) {
                DeviceAction action = new DeviceAction(this.controller, parameters, command);
                switch (command.emergency) {
                    case 0: action.actionName = Shared.getMessage(language, "Emergency (off)"); break;
                    case 1: action.actionName = Shared.getMessage(language, "Emergency (on)"); break;
                }
                DeviceActionResult result = new DeviceActionResult((byte)2, exception);
                action.setResult(result);
                Shared.model.addAction(action);
                laction.add(action);
            }
            return laction;
        }
    }

    /**
     * Records the action with result 3; nothing is sent to the controller.
     */
    public DeviceAction shiftPhase(InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Shift phase");
        try {
            DeviceActionResult result = new DeviceActionResult((byte)3);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Sends the clear-alarms message and reports result 1 once the send returns; no reply is
     * awaited, and local group alarm flags are left as they are.
     */
    public DeviceAction clearAlarms(InteropParameters parameters, M_ControllerCommands command) throws SerializationException {
        String language = (String)parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(this.controller, parameters, command);
        action.actionName = Shared.getMessage(language, "Clear alarms");
        try {
            M_Message message = M_ProtocolConstructor.clearAlarms(0, hasCRC);
            this.getControllerConnection().send(message.toByteArray());

            DeviceActionResult result = new DeviceActionResult((byte)1);
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        } catch (Exception exception) {
            DeviceActionResult result = new DeviceActionResult((byte)2, exception.getMessage());
            action.setResult(result);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * With no status entries yet, builds them by probing; otherwise asks for the current state of
     * each known subcontroller in turn. Each request is queued on the shared connection with
     * addM_Request, waitResponse is given the device timeout, and the reply is parsed afterwards.
     * An exception for any subcontroller propagates and leaves the later ones unrefreshed.
     */
    protected void getCurrentSubcontrollersState(M_Controller controllerClone) throws ServerException, Exception {
        if (controllerClone.getDeviceStatus().lsubcontroller.size() == 0) {
            createStatusSubcontrollers(controllerClone);
        } else {
            for (M_ControllerStatusSubcontroller subcontroller : controllerClone.getDeviceStatus().lsubcontroller) {
                M_Message message = M_ProtocolConstructor.getCurrentState(subcontroller.number, hasCRC);
                M_Request req = new M_Request();
                req.controller = this;
                req.request = message;

                this.getControllerConnection().addM_Request(req);
                req.waitResponse(controllerClone.getDeviceInformation().timeout);

                // The reply is parsed into the existing status entry under that entry's own
                // number.
                M_ProtocolAnalyser.analyseCurrentStateResponse(subcontroller, req.response, subcontroller.number);
            }
        }
    }

    protected int getAlarms(M_Controller controllerClone) throws ServerException, Exception {
        // Status groups are created once, one per configured traffic group in configuration order,
        // so the analyser has entries to fill; later calls reuse them.
        if (controllerClone.getDeviceStatus().lgroup.size() == 0) {
            M_ControllerConfiguration configuration = controllerClone.getDeviceConfiguration();
            for (M_TrafficGroup group : configuration.ltrafficGroup) {
                M_ControllerStatusGroup statusGroup = new M_ControllerStatusGroup();
                statusGroup.number = group.number;
                controllerClone.getDeviceStatus().lgroup.add(statusGroup);
            }
        }

        // Returns the analyser's integer result unchanged.
        M_Message message = M_ProtocolConstructor.getAlarms(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        return M_ProtocolAnalyser.analyseAlarmsResponse(controllerClone, req.response, 0);
    }

    /**
     * Same request-and-wait pattern, for blown-lamp alarms; the reply goes with the clone to the
     * matching analyser.
     */
    protected void getBlownLampAlarms(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getBlownLampsAlarms(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        M_ProtocolAnalyser.analyseBlownLampsAlarmsResponse(controllerClone, req.response, 0);
    }

    /**
     * Same pattern, for damaged-group alarms.
     */
    protected void getDamagedGroupAlarms(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getDamagedGroupAlarms(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        M_ProtocolAnalyser.analyseDamagedGroupAlarmsResponse(controllerClone, req.response, 0);
    }

    /**
     * Same pattern, for incompatibility alarms.
     */
    protected void getIncompatibilityAlarms(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getIncompatibilityAlarms(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        M_ProtocolAnalyser.analyseIncompatibilityAlarmsResponse(controllerClone, req.response, 0);
    }

    /**
     * Reads the recordable plan stored in the controller for one subcontroller and returns it with
     * its cycle time set. If the reply holds no plan and the live status has none, it throws not
     * configured. If the live status has one, that plan is resent through sendCommands and the
     * method still throws, so a caller receives a plan only once the controller reports one.
     */
    protected M_Plan getCurrentRecordablePlan(int subcontroller) throws ServerException, Exception {
        M_ControllerConfiguration controllerConfiguration = controller.getDeviceConfiguration();
        M_SubcontrollerConfiguration subcontrollerConfiguration = controllerConfiguration.getSubcontroller(subcontroller);

        if (subcontrollerConfiguration == null) {
            throw new ServerException(Shared.getMessage("Subcontroller does not exist"));
        }

        M_Message message = M_ProtocolConstructor.getRecordablePlan(subcontroller, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controller.getDeviceInformation().timeout);

        M_Plan recordablePlan = M_ProtocolAnalyser.analyseGetRecordablePlanResponse(req.response, subcontroller);
        if (recordablePlan == null) {
            M_Plan currentRecordablePlan = controller.getDeviceStatus().getStatusSubcontroller(subcontroller).recordablePlan;

            if (currentRecordablePlan == null) {
                throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", "+Shared.getMessage("Subcontroller")+" : "+subcontroller);
            } else {
                try {
                    M_ControllerCommands command = new M_ControllerCommands();
                    command.recordablePlan = new ALUVISA_Plan();
                    command.recordablePlan.initialise(subcontrollerConfiguration, currentRecordablePlan);

                    InteropParameters parameters = new InteropParameters();
                    parameters.addParameter("language", "en-GB");
                    parameters.addParameter("username", "system");
                    parameters.addParameter("computer", controller.getDeviceInformation().serverAddress);
                    parameters.addBodycontent(command);

                    sendCommands(subcontroller, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so that a failed resend surfaces in place of the not-configured
                    // error.
                    throw e;
                }
            }
            throw new ServerException(Shared.getMessage("Recordable plan is not configured") + ", "+Shared.getMessage("Subcontroller")+" : "+subcontroller);
        } else {
            // The conversion yields phases and links, whose maximum times form the cycle time set
            // on the returned M_Plan.
            ALUVISA_Plan aluvisaPlan = new ALUVISA_Plan();
            aluvisaPlan.initialise(controller.getDeviceConfiguration().getSubcontroller(subcontroller), recordablePlan);

            //Calculate cycle time
            int cycleTime = 0;
            for (ALUVISA_Phase phase : aluvisaPlan.lPhase) {
                cycleTime += phase.maximumTime;
            }

            // Transition times are added once per distinct link destination, so two links into the
            // same phase count once. Example: phases 20 and 30, a link to destination 1 with
            // transitions 3 and 2, another link to 1, and one to 2 with transition 4 give
            // 20+30+3+2+4 = 59.
            HashMap<Integer, Integer> hdestination = new HashMap<Integer, Integer>();
            for (ALUVISA_Link link : aluvisaPlan.lLink) {
                if (!hdestination.containsKey(link.destination)) {
                    hdestination.put(link.destination, link.destination);
                    for (ALUVISA_Phase phase : link.lTransition) {
                        cycleTime += phase.maximumTime;
                    }
                }
            }
            recordablePlan.cycleTime = cycleTime;
        }
        return recordablePlan;
    }

    /**
     * With no realtime entries yet, builds them by probing. Otherwise it requests the current plan
     * of each known subcontroller, and the analyser fills both its realtime entry and the status
     * entry of the same number. An exception for any subcontroller propagates and stops the loop.
     */
    protected void getCurrentPlan(M_Controller controllerClone) throws ServerException, Exception {
        if (controllerClone.getDeviceRealtime().lsubcontroller.size() == 0) {
            createRealtimeSubcontrollers(controllerClone);
        } else {
            for (M_ControllerRealtimeSubcontroller subcontroller : controllerClone.getDeviceRealtime().lsubcontroller) {
                M_Message message = M_ProtocolConstructor.getCurrentPlan(subcontroller.number, hasCRC);
                M_Request req = new M_Request();
                req.controller = this;
                req.request = message;

                this.getControllerConnection().addM_Request(req);
                req.waitResponse(controllerClone.getDeviceInformation().timeout);

                M_ProtocolAnalyser.analyseCurrentPlanResponse(controllerClone.getDeviceStatus().getStatusSubcontroller(subcontroller.number), subcontroller, req.response, subcontroller.number);
                String message1 = Shared.getMessage("Subcontroller = %1, Current Plan = %2, Phase = %3, Time = %4, Starttime = %5");
                message1 = message1.replace("%1", ""+subcontroller.number);
                message1 = message1.replace("%2", ""+subcontroller.plan);
                message1 = message1.replace("%3", ""+subcontroller.phase);
                message1 = message1.replace("%4", ""+subcontroller.cycle);
                message1 = message1.replace("%5", ""+sdh.format(new Date(subcontroller.startTimestamp)));
            }
        }
    }

    /**
     * One request and wait for the current presence detectors; the clone and reply go to the
     * analyser.
     */
    protected void getCurrentPresenceDetectors(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getCurrentPresenceDetectors(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        M_ProtocolAnalyser.analyseCurrentPresenceDetectorsResponse(controllerClone, req.response, 0);
    }

    /**
     * Returns the analyser's long result for the current-time reply.
     */
    protected long getCurrentTime(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getCurrentTime(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        return M_ProtocolAnalyser.analyseCurrentTimeResponse(controllerClone, req.response, 0);
    }

    /**
     * One request and wait for the current group status; the clone and reply go to the analyser.
     */
    protected void getCurrentStatusGroups(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getCurrentStatusGroups(0, hasCRC);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        M_ProtocolAnalyser.analyseCurrentStatusGroupsResponse(controllerClone, req.response, 0);
    }

    /**
     * This request is built without the CRC flag. A new EtdStatus sized from the configuration is
     * filled by the analyser and only then published in etdStatus, so a throw leaves the previous
     * snapshot in place.
     */
    protected void getCurrentCountingDetectors(M_Controller controllerClone) throws ServerException, Exception {
        M_Message message = M_ProtocolConstructor.getCurrentCountingDetectors(0);
        M_Request req = new M_Request();
        req.controller = this;
        req.request = message;

        this.getControllerConnection().addM_Request(req);
        req.waitResponse(controllerClone.getDeviceInformation().timeout);

        EtdStatus newEtdStatus = createEtdStatus();
        M_ProtocolAnalyser.analyseCurrentCountingDetectorsResponse(controllerClone, req.response, 0, newEtdStatus);
        etdStatus = newEtdStatus;
    }

    /**
     * Data is returned only if it was measured strictly after the given timestamp. An equal
     * timestamp, or no counting read yet, counts as nothing new.
     */
    public EtdStatus getRealtimeTrafficData(long timestamp) throws ServerException, Exception {
        if (etdStatus != null && etdStatus.measurementTimestamp > timestamp) {
            return etdStatus;
        } else {
            throw new ServerException(Shared.getMessage("Not new information"));
        }
    }

    /**
     * Brings a pending update entry up to date in two steps. First, values from newStatus that are
     * not -1 or null overwrite the entry; then entry fields still at -1 or null are filled from
     * the real status. Example: entry colorsMode -1, new 2 and real 0 give 2; entry plan -1, new
     * -1 and real 5 give 5. For one specific controller identifier it also prints the statuses
     * before and after to standard output.
     */
    private void updateStatusSubcontroller(M_ControllerStatusSubcontroller currentRealStatus, M_ControllerStatusSubcontroller currentStatus, M_ControllerStatusSubcontroller newStatus) throws Exception {
        if (controller.getIdentifier().equalsIgnoreCase("controller-accra-0137")) {
            if (currentRealStatus != null && currentStatus != null) {
                System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controller.getIdentifier() + " - STARTING");
                System.out.println(Serialization.toPrettyString(currentRealStatus));
                System.out.println("------------------------");
                System.out.println(Serialization.toPrettyString(currentStatus));
                System.out.println("------------------------");
            }
        }

        // Only fields the new status sets are taken; -1 or null means not supplied.
        if (newStatus != null) {
            if (controller.getIdentifier().equalsIgnoreCase("controller-accra-0137")) {
                System.out.println(Serialization.toPrettyString(newStatus));
                System.out.println("------------------------");
            }

            if (newStatus.adaptativeDetectors != -1) {
                currentStatus.adaptativeDetectors = newStatus.adaptativeDetectors;
            }
            if (newStatus.centralizedMode != -1) {
                currentStatus.centralizedMode = newStatus.centralizedMode;
            }
            if (newStatus.colorsMode != -1) {
                currentStatus.colorsMode = newStatus.colorsMode;
            }
            if (newStatus.controlComputerDirectGroups != -1) {
                currentStatus.controlComputerDirectGroups = newStatus.controlComputerDirectGroups;
            }
            if (newStatus.coordinationMode != -1) {
                currentStatus.coordinationMode = newStatus.coordinationMode;
            }
            if (newStatus.emergency != -1) {
                currentStatus.emergency = newStatus.emergency;
            }
            if (newStatus.userControlManual != -1) {
                currentStatus.userControlManual = newStatus.userControlManual;
            }
            if (newStatus.operationMode != -1) {
                currentStatus.operationMode = newStatus.operationMode;
            }
            if (newStatus.plan != -1) {
                currentStatus.plan = newStatus.plan;
            }
            if (newStatus.planSelection != -1) {
                currentStatus.planSelection = newStatus.planSelection;
            }
            if (newStatus.localControl != -1) {
                currentStatus.localControl = newStatus.localControl;
            }
            if (newStatus.userControlPlan != -1) {
                currentStatus.userControlPlan = newStatus.userControlPlan;
            }
            if (newStatus.planSelectionComputer != -1) {
                currentStatus.planSelectionComputer = newStatus.planSelectionComputer;
            }

            if (newStatus.recordablePlan != null) {
                if (currentStatus.recordablePlan == null) {
                    // An entry with no plan adopts the new plan object itself; otherwise its own
                    // M_Plan is updated field by field, with number 0 and the phase times replaced
                    // in full.
                    currentStatus.recordablePlan = newStatus.recordablePlan;
                } else {
                    currentStatus.recordablePlan.controlMode = newStatus.recordablePlan.controlMode;
                    currentStatus.recordablePlan.minimumAndExtensionTimesTable = newStatus.recordablePlan.minimumAndExtensionTimesTable;
                    currentStatus.recordablePlan.offset = newStatus.recordablePlan.offset;
                    currentStatus.recordablePlan.number = 0;
                    currentStatus.recordablePlan.structure = newStatus.recordablePlan.structure;
                    currentStatus.recordablePlan.transitionsToTimesTable = newStatus.recordablePlan.transitionsToTimesTable;
                    currentStatus.recordablePlan.lPhaseTime.clear();
                    currentStatus.recordablePlan.lPhaseTime.addAll(newStatus.recordablePlan.lPhaseTime);
                }
                // The cycle time is recomputed from the live controller's configuration whenever a
                // new plan arrives.
                currentStatus.recordablePlan.cycleTime = calculateCycleTime(currentStatus.recordablePlan, controller, currentStatus.number);
            }
        }

        // This fill runs even with a null new status, which is how checkNewUpdateCommands
        // completes entries in its second pass. Example: entry centralizedMode still -1 after the
        // merge and real 1 give 1.
        if (currentStatus.adaptativeDetectors == -1) {
            currentStatus.adaptativeDetectors = currentRealStatus.adaptativeDetectors;
        }
        if (currentStatus.centralizedMode == -1) {
            currentStatus.centralizedMode = currentRealStatus.centralizedMode;
        }
        if (currentStatus.colorsMode == -1) {
            currentStatus.colorsMode = currentRealStatus.colorsMode;
        }
        if (currentStatus.controlComputerDirectGroups == -1) {
            currentStatus.controlComputerDirectGroups = currentRealStatus.controlComputerDirectGroups;
        }
        if (currentStatus.coordinationMode == -1) {
            currentStatus.coordinationMode = currentRealStatus.coordinationMode;
        }
        if (currentStatus.emergency == -1) {
            currentStatus.emergency = currentRealStatus.emergency;
        }
        if (currentStatus.userControlManual == -1) {
            currentStatus.userControlManual = currentRealStatus.userControlManual;
        }
        if (currentStatus.operationMode == -1) {
            currentStatus.operationMode = currentRealStatus.operationMode;
        }
        if (currentStatus.plan == -1) {
            currentStatus.plan = currentRealStatus.plan;
        }
        if (currentStatus.planSelection == -1) {
            currentStatus.planSelection = currentRealStatus.planSelection;
        }
        if (currentStatus.localControl == -1) {
            currentStatus.localControl = currentRealStatus.localControl;
        }
        if (currentStatus.userControlPlan == -1) {
            currentStatus.userControlPlan = currentRealStatus.userControlPlan;
        }
        if (currentStatus.planSelectionComputer == -1) {
            currentStatus.planSelectionComputer = currentRealStatus.planSelectionComputer;
        }
        // The real status's plan is adopted by reference, so later changes to either object are
        // seen through both.
        if (currentStatus.recordablePlan == null) {
            currentStatus.recordablePlan = currentRealStatus.recordablePlan;
        }

        if (controller.getIdentifier().equalsIgnoreCase("controller-accra-0137")) {
            if (currentStatus != null) {
                System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controller.getIdentifier() + " - END");
                System.out.println(Serialization.toPrettyString(currentStatus));
                System.out.println("------------------------");
            }
        }
    }

    /**
     * Converts a stored plan with the subcontroller configuration and sums the maximum time of
     * every phase. To that it adds, once per distinct link destination, the maximum times of that
     * link's transition phases. toAluvisa is called on the configuration first and its return
     * value is not used. Example: phases 15 and 25, one link to 2 with transitions 4 and 3, and a
     * second link to 2 give 15+25+4+3 = 47.
     */
    protected int calculateCycleTime(M_Plan plan, M_Controller controller, int subcontroller) throws Exception {
        controller.getDeviceConfiguration().toAluvisa();
        ALUVISA_Plan aluvisaPlan = new ALUVISA_Plan();
        aluvisaPlan.initialise(controller.getDeviceConfiguration().getSubcontroller(subcontroller), plan);

        int cycleTime = 0;
        for (ALUVISA_Phase phase : aluvisaPlan.lPhase) {
            cycleTime += phase.maximumTime;
        }

        HashMap<Integer, Integer> hdestination = new HashMap<Integer, Integer>();
        for (ALUVISA_Link link : aluvisaPlan.lLink) {
            if (!hdestination.containsKey(link.destination)) {
                hdestination.put(link.destination, link.destination);
                for (ALUVISA_Phase phase : link.lTransition) {
                    cycleTime += phase.maximumTime;
                }
            }
        }
        return cycleTime;
    }

    /**
     * Trims the status list to the configured subcontroller count, or completes it by probing the
     * numbers after the last one when it is short.
     */
    protected void recreateStatus(M_Controller controllerClone) throws ServerException, Exception {
        if (controllerClone.getDeviceStatus().lsubcontroller.size() > controllerClone.getDeviceConfiguration().lsubcontroller.size()) {
            // Drops entries from the end until the list matches the configured count. Example:
            // four status entries and two configured subcontrollers remove entries four and three.
            for (int i=controllerClone.getDeviceConfiguration().lsubcontroller.size(), n=controllerClone.getDeviceStatus().lsubcontroller.size(); i<n; i++) {
                controllerClone.getDeviceStatus().lsubcontroller.remove(controllerClone.getDeviceStatus().lsubcontroller.size()-1);
            }
        } else if (controllerClone.getDeviceStatus().lsubcontroller.size() < controllerClone.getDeviceConfiguration().lsubcontroller.size()) {
            // Probing starts at the number after the last entry and runs up to 4, whatever the
            // configured count; the first failure sets i to 5, which ends the loop. Example: one
            // entry and two configured probe 2, then 3 and 4, until one fails.
            for (int i=controllerClone.getDeviceStatus().lsubcontroller.size()+1; i<=4; i++) {
                try {
                    M_ControllerStatusSubcontroller subcontroller = new M_ControllerStatusSubcontroller();
                    subcontroller.number = i;
                    M_Message message = M_ProtocolConstructor.getCurrentState(i, hasCRC);
                    M_Request req = new M_Request();
                    req.controller = this;
                    req.request = message;

                    this.getControllerConnection().addM_Request(req);
                    req.waitResponse(controllerClone.getDeviceInformation().timeout);

                    M_ProtocolAnalyser.analyseCurrentStateResponse(subcontroller, req.response, i);

                    controllerClone.getDeviceStatus().lsubcontroller.add(subcontroller);
                } catch (Exception e) {
                    i = 5;
                }
            }
        }
    }

    /**
     * Probes subcontrollers 1 to 4 in order, adding an entry for each that answers and is parsed,
     * and stops at the first failure by setting i past the limit. Example: 1 and 2 answer and 3
     * fails, so the list holds 1 and 2 and 4 is never asked. The failure is swallowed, so a
     * controller that answers nothing leaves the list empty and the next
     * getCurrentSubcontrollersState call probes again.
     */
    protected void createStatusSubcontrollers(M_Controller controllerClone) throws ServerException, Exception {
        for (int i=1; i<=4; i++) {
            try {
                M_ControllerStatusSubcontroller subcontroller = new M_ControllerStatusSubcontroller();
                subcontroller.number = i;
                M_Message message = M_ProtocolConstructor.getCurrentState(i, hasCRC);
                M_Request req = new M_Request();
                req.controller = this;
                req.request = message;

                this.getControllerConnection().addM_Request(req);
                req.waitResponse(controllerClone.getDeviceInformation().timeout);

                M_ProtocolAnalyser.analyseCurrentStateResponse(subcontroller, req.response, i);

                controllerClone.getDeviceStatus().lsubcontroller.add(subcontroller);
            } catch (Exception e) {
                i = 5;
            }
        }
    }

    /**
     * The same probe for realtime entries, using the current-plan request; the status entry of the
     * same number is passed to the analyser as well.
     */
    protected void createRealtimeSubcontrollers(M_Controller controllerClone) throws ServerException, Exception {
        for (int i=1; i<=4; i++) {
            try {
                M_ControllerRealtimeSubcontroller subcontroller = new M_ControllerRealtimeSubcontroller();
                subcontroller.number = i;
                M_Message message = M_ProtocolConstructor.getCurrentPlan(i, hasCRC);
                M_Request req = new M_Request();
                req.controller = this;
                req.request = message;

                this.getControllerConnection().addM_Request(req);
                req.waitResponse(controllerClone.getDeviceInformation().timeout);

                M_ProtocolAnalyser.analyseCurrentPlanResponse(controllerClone.getDeviceStatus().getStatusSubcontroller(subcontroller.number), subcontroller, req.response, i);

                controllerClone.getDeviceRealtime().lsubcontroller.add(subcontroller);
            } catch (Exception e) {
                i = 5;
            }
        }
    }

    /**
     * One empty lane per strategical detector, in configuration order, plus an empty total, with
     * the period taken from the device's traffic polling setting; the analyser fills them.
     */
    protected EtdStatus createEtdStatus() throws ServerException, Exception {
        EtdStatus result = new EtdStatus();
        result.period = controller.getDeviceInformation().pollingTrafficData;
        result.llane = new ArrayList<EtdStatusLane>();
        for (M_PhysicalDetectorStrategical strategical : controller.getDeviceConfiguration().lstrategicalDetector) {
            EtdStatusLane lane = new EtdStatusLane();
            result.llane.add(lane);
        }
        result.total = new EtdStatusLane();
        return result;
    }

    /**
     * Zeroes the red, yellow and green blown-output flags on every status group of the clone;
     * nothing happens when no groups exist.
     */
    protected void clearBlownLampsGroupAlarms(M_Controller controllerClone) {
        for (M_ControllerStatusGroup group : controllerClone.getDeviceStatus().lgroup) {
            group.redOutputBlown = 0;
            group.yellowOutputBlown = 0;
            group.greenOutputBlown = 0;
        }
    }

    /**
     * Zeroes the damaged-output flags in the same way.
     */
    protected void clearDamagedGroupAlarms(M_Controller controllerClone) {
        for (M_ControllerStatusGroup group : controllerClone.getDeviceStatus().lgroup) {
            group.redOutputDamaged = 0;
            group.yellowOutputDamaged = 0;
            group.greenOutputDamaged = 0;
        }
    }

    /**
     * Empties each group's incompatibility list.
     */
    protected void clearIncompatibilityGroupAlarms(M_Controller controllerClone) {
        for (M_ControllerStatusGroup group : controllerClone.getDeviceStatus().lgroup) {
            group.lincompatibility.clear();
        }
    }

    /**
     * Opens its own connection to the controller's address and port and reads every configuration
     * table into one byte stream for M_ControllerReader.load. The stream holds controller tables 1
     * to 9, then tables 65 to 69 when the device type is 0, then subcontroller tables 15 to 28,
     * and this concatenation order must match what the reader expects. After loading, each plan's
     * cycle time is set from its phase times plus the intergreen times its transitions table
     * assigns. Any failure is printed and rethrown, and the connection is closed in every case.
     */
    public M_ControllerConfiguration readAllTables() throws ServerException, Exception {
        ControllerConnection controllerRead = null;
        try {
            controllerRead = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);
            controllerRead.connect();

            List<Byte> lTableData = new ArrayList<Byte>();
            lTableData.addAll(readTable(controllerRead, 0, 1));
            lTableData.addAll(readTable(controllerRead, 0, 2));
            lTableData.addAll(readTable(controllerRead, 0, 3));
            lTableData.addAll(readTable(controllerRead, 0, 4));
            lTableData.addAll(readTable(controllerRead, 0, 5));
            lTableData.addAll(readTable(controllerRead, 0, 6));
            lTableData.addAll(readTable(controllerRead, 0, 7));
            lTableData.addAll(readTable(controllerRead, 0, 8));
            lTableData.addAll(readTable(controllerRead, 0, 9));

            // An error in this optional block is ignored, but tables already read in it stay in
            // the stream. Example: 65 read and 66 failing keeps 65's bytes.
            try {
                if (controller.getDeviceInformation().type == 0) {
                    lTableData.addAll(readTable(controllerRead, 0, 65));
                    lTableData.addAll(readTable(controllerRead, 0, 66));
                    lTableData.addAll(readTable(controllerRead, 0, 67));
                    lTableData.addAll(readTable(controllerRead, 0, 68));
                    lTableData.addAll(readTable(controllerRead, 0, 69));
                }
            } catch (Exception exception) {}

            int numberOfSubcontrollers = 0;
            // Table 15 is probed for subcontrollers 1 to 4; a reply of five bytes or fewer counts
            // as absent and sets i to 4 to stop. Example: 1 and 2 give longer replies and 3 a
            // short one, so two subcontrollers are counted and 4 is never asked.
            for (int i=0; i<4; i++) {
                List<Byte> ldata = readTable(controllerRead, i+1, 15);
                if (ldata.size() > 5) {
                    lTableData.addAll(ldata);
                    numberOfSubcontrollers++;
                } else {
                    i=4;
                }
            }
            // The remaining tables are grouped by table code: every counted subcontroller's table
            // 16 first, then all of 17, and so on.
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 16));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 17));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 18));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 19));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 20));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 21));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 22));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 23));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 24));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 25));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 26));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 27));
            }
            for (int i=0; i<numberOfSubcontrollers; i++) {
                lTableData.addAll(readTable(controllerRead, i+1, 28));
            }

            // The boxed byte list is copied into a primitive array, and the reader's result
            // becomes the configuration returned to the caller.
            byte[] result = new byte[lTableData.size()];
            for (int i=0; i<result.length; i++) {
                result[i] = lTableData.get(i);
            }
            M_ControllerReader reader = new M_ControllerReader();
            M_ControllerConfiguration controllerConfiguration = reader.load(result);

            for (M_SubcontrollerConfiguration subcontroller : controllerConfiguration.lsubcontroller) {
                for (M_Plan plan : subcontroller.lplan) {
                    int cycleTime = 0;
                    for (Integer time : plan.lPhaseTime) {
                        cycleTime += time;
                    }

                    // Used only as a check: an unknown structure throws and aborts the whole read.
                    subcontroller.getStructure(plan.structure);

                    M_IntergreenToTimeTable transitionsToTimeTable = subcontroller.getIntergreenToTimeTable(plan.transitionsToTimesTable);
                    // Each assignment adds all times of the intergreen entries in its timetable
                    // whose intergreen matches. Example: phase times 20 and 30 and one assignment
                    // whose matching entry holds 3 and 2 give 55.
                    for (M_Assignment assignment : transitionsToTimeTable.lAssignment) {
                        M_IntergreensPositionTimes intergreensPositionTimes = subcontroller.getIntergreensPositionTimes(assignment.timetable);
                        for (M_IntergreenPositionTimes times : intergreensPositionTimes.lIntegreenTimes) {
                            if (times.intergreen == assignment.intergreen) {
                                for (Integer time : times.times) {
                                    cycleTime += time;
                                }
                            }
                        }
                    }

                    plan.cycleTime = cycleTime;
                }
            }
            System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controller.getIdentifier() + " - Readed tables from controller");
            return controllerConfiguration;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controller.getIdentifier() + " - Error Reading tables from controller: "+e.toString());
            throw e;
        } finally {
            // Runs even when construction failed; the null reference then throws, and that
            // exception is swallowed.
            try {
                controllerRead.disconnect();
            } catch (Exception exception) {}
        }
    }

    /**
     * Sends one read request and checks up to MAX_RETRIES responses until one belongs to the
     * requested controller number and table code. Each response is acknowledged on arrival, and
     * the matching one is acknowledged once more after analysis, before its payload bytes are
     * returned. Six non-matching replies raise an exception naming the controller and table.
     */
    public List<Byte> readTable(ControllerConnection controllerRead, int controller, int tableCode) throws ServerException, Exception {
        byte[] command = M_ProtocolConstructor.readTableMessage(controller, tableCode, hasCRC);
        M_Message response = controllerRead.read(command);
        controllerRead.ack();
        boolean salir = false;
        for (int retries=0; !salir && retries<MAX_RETRIES; retries++) {
            if (M_ProtocolAnalyser.isReadTableMessage(response, controller, tableCode)) {
                List<Byte> lTableData = M_ProtocolAnalyser.analyseReadTable(response, tableCode, hasCRC);
                controllerRead.ack();
                System.out.println(Device.getDate(System.currentTimeMillis())+" - "+this.controller.getIdentifier() + " - Readed table: " + tableCode+" from controller: "+controller);
                return lTableData;
            } else {
                response = controllerRead.receive();
                controllerRead.ack();
            }
        }
        throw new Exception("Error reading table " + controller + " - " + tableCode);
    }

    /**
     * Opens its own connection and a recording session, then writes controller tables 1 to 9, then
     * tables 65 to 69 for device type 0 with errors there ignored. After that it writes tables 15
     * to 28 for each subcontroller configuration in list order, and numbers after the last one
     * written, up to 4, get empty tables. The finally block always tries to end the recording,
     * even after a failure, and then disconnects.
     */
    public void writeAllTables(M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {
        ControllerConnection controllerWrite = null;
        try {
            controllerWrite = new ControllerConnection(controller.getDeviceInformation().address, controller.getDeviceInformation().portM, controller.getDeviceInformation().timeout, hasCRC);
            controllerWrite.connect();

            startRecordingTables(controllerWrite, controllerConfiguration);

            writeTable(controllerWrite, 0, controllerConfiguration, null, 1);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 2);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 3);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 4);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 5);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 6);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 7);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 8);
            writeTable(controllerWrite, 0, controllerConfiguration, null, 9);

            try {
                if (controller.getDeviceInformation().type == 0) {
                    writeTable(controllerWrite, 0, controllerConfiguration, null, 65);
                    writeTable(controllerWrite, 0, controllerConfiguration, null, 66);
                    writeTable(controllerWrite, 0, controllerConfiguration, null, 67);
                    writeTable(controllerWrite, 0, controllerConfiguration, null, 68);
                    writeTable(controllerWrite, 0, controllerConfiguration, null, 69);
                }
            } catch (Exception exception) {}

            int number = 0;
            for (M_SubcontrollerConfiguration subcontrollerConfiguration : controllerConfiguration.lsubcontroller) {
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 15);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 16);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 17);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 18);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 19);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 20);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 21);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 22);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 23);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 24);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 25);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 26);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 27);
                writeTable(controllerWrite, subcontrollerConfiguration.number, controllerConfiguration, subcontrollerConfiguration, 28);

                number = subcontrollerConfiguration.number;
            }

            // number is the last configuration's number in list order, not the largest. Example:
            // configurations 1 and 2 give empty tables for 3 and 4; with no configurations nothing
            // is blanked.
            if (number > 0) {
                number++;
                for (int i=number; i<=4; i++) {
                    writeEmptyTable(controllerWrite, i, 15);
                    writeEmptyTable(controllerWrite, i, 16);
                    writeEmptyTable(controllerWrite, i, 17);
                    writeEmptyTable(controllerWrite, i, 18);
                    writeEmptyTable(controllerWrite, i, 19);
                    writeEmptyTable(controllerWrite, i, 20);
                    writeEmptyTable(controllerWrite, i, 21);
                    writeEmptyTable(controllerWrite, i, 22);
                    writeEmptyTable(controllerWrite, i, 23);
                    writeEmptyTable(controllerWrite, i, 24);
                    writeEmptyTable(controllerWrite, i, 25);
                    writeEmptyTable(controllerWrite, i, 26);
                    writeEmptyTable(controllerWrite, i, 27);
                    writeEmptyTable(controllerWrite, i, 28);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // By Java's finally rules, an exception thrown by endRecordingTables replaces the
                // one being rethrown above.
                endRecordingTables(controllerWrite, controllerConfiguration);
            } finally {
                try {
                    // A null connection from a failed construction throws here, and that exception
                    // is swallowed.
                    controllerWrite.disconnect();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Gets the table bytes from M_ControllerWriter, at controller level when no subcontroller
     * configuration is passed, and skips the send when the content is empty. After sending, an ACK
     * returns and a NACK throws with the table code. Any other reply is replaced by the next one
     * received, up to MAX_RETRIES replies, before an invalid-table error is thrown.
     */
    public void writeTable(ControllerConnection controllerWrite, int controller, M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration subcontrollerConfiguration, int tableCode) throws ServerException, Exception {
        List<Byte> lTableContent = null;
        if (subcontrollerConfiguration == null) {
            lTableContent = M_ControllerWriter.getTableController(controllerConfiguration, tableCode);
        } else {
            lTableContent = M_ControllerWriter.getTableSubcontroller(controllerConfiguration, subcontrollerConfiguration, tableCode);
        }
        if (lTableContent.size() <= 0) {
            return;
        }
        byte[] command = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);
        M_Message response = controllerWrite.read(command);
        boolean salir = false;
        for (int retries=0; !salir && retries<MAX_RETRIES; retries++) {
            if (M_ProtocolAnalyser.isACKMessage(response)) {
                return;
            } else if (M_ProtocolAnalyser.isNACKMessage(response)) {
                throw new Exception(Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", ""+tableCode));
            } else {
                response = controllerWrite.receive();
            }
        }
        throw new Exception(Shared.getMessage("Error sending table %1 (invalid)").replaceAll("%1", ""+tableCode));
    }

    /**
     * Builds a minimal table frame with M_TableWriter (STX, the controller number, the table code,
     * EOB12 and ETX) and sends it with the same ACK and NACK handling as writeTable.
     */
    public void writeEmptyTable(ControllerConnection controllerWrite, int controller, int tableCode) throws ServerException, Exception {
        List<Byte> lTableContent = new ArrayList<Byte>();
        M_TableWriter tableWriter = new M_TableWriter();
        tableWriter.STX();
        tableWriter.write(controller);
        tableWriter.write(tableCode);
        tableWriter.EOB12();
        tableWriter.ETX();
        byte[] content = tableWriter.toByteArray();
        for (int i=0; i<content.length; i++) {
            lTableContent.add(new Byte(content[i]));
        }
        byte[] command = M_ProtocolConstructor.writeTableMessage(controller, lTableContent, hasCRC);
        M_Message response = controllerWrite.read(command);
        boolean salir = false;
        for (int retries=0; !salir && retries<MAX_RETRIES; retries++) {
            if (M_ProtocolAnalyser.isACKMessage(response)) {
                return;
            } else if (M_ProtocolAnalyser.isNACKMessage(response)) {
                throw new Exception(Shared.getMessage("Error sending table %1 (nack)").replaceAll("%1", ""+tableCode));
            } else {
                response = controllerWrite.receive();
            }
        }
        throw new Exception(Shared.getMessage("Error sending table %1 (invalid)").replaceAll("%1", ""+tableCode));
    }

    /**
     * Opens the recording session with the configuration code and controller number from the
     * configuration's propietary block. It waits through up to MAX_RETRIES replies for the
     * start-recording response and throws on NACK or when none arrives.
     */
    protected void startRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {
        byte[] command = M_ProtocolConstructor.startRecordingTablesMessage(0, controllerConfiguration.propietary.configurationCode, controllerConfiguration.propietary.controllerNumber, hasCRC);
        M_Message response = controllerWrite.read(command);
        boolean salir = false;
        for (int retries=0; !salir && retries<MAX_RETRIES; retries++) {
            if (M_ProtocolAnalyser.isStartRecordingResponse(response)) {
                return;
            } else if (M_ProtocolAnalyser.isNACKMessage(response)) {
                throw new Exception(Shared.getMessage("Error starting recording (nack)"));
            }
            response = controllerWrite.receive();
        }
        throw new Exception(Shared.getMessage("Error starting recording (invalid)"));
    }

    /**
     * Raises the connection timeout to 60000 ms before sending, then waits for the end-recording
     * response, whose content the analyser checks, and throws on NACK.
     */
    protected void endRecordingTables(ControllerConnection controllerWrite, M_ControllerConfiguration controllerConfiguration) throws ServerException, Exception {
        byte[] command = M_ProtocolConstructor.endRecordingTablesMessage(0, hasCRC);
        controllerWrite.setTimeout(60000);
        M_Message response = controllerWrite.read(command);
        boolean salir = false;
        for (int retries=0; !salir && retries<MAX_RETRIES; retries++) {
            if (M_ProtocolAnalyser.isEndRecordingResponse(response)) {
                M_ProtocolAnalyser.analyseEndRecordingResponse(response);
                return;
            } else if (M_ProtocolAnalyser.isNACKMessage(response)) {
                throw new Exception(Shared.getMessage("End recording response is NACK"));
            }
            response = controllerWrite.receive();
        }
    }

    /**
     * Always throws; no period query is served here.
     */
    public M_ControllerRealtimeCountingDetector[][] getTrafficDataPeriod(long timestamp1, long timestamp2) throws ServerException, Exception {
        throw new ServerException("Not supported");
    }

    /**
     * Reports true when the lengths differ or any position differs, comparing unboxed int values
     * so that equal Integers are not compared by identity. A null list or element throws inside
     * and is reported as different. Example: [30, 20] against [30, 25] gives true.
     */
    private boolean splitsDifferent(List<Integer> l1, List<Integer> l2) {
        try {
            if (l1.size() != l2.size()) {
                return true;
            } else {
                for (int i=0; i<l1.size(); i++) {
                    int v1 = l1.get(i);
                    int v2 = l2.get(i);
                    if (v1 != v2) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    /**
     * Removes the first update entry whose number and serialised content equal the current status,
     * returning at once so the loop never continues over a list it has just changed. A null update
     * list or any other exception is swallowed.
     */
    private void removeSubcontrollerUpdate(M_Controller controllerclone, int subcontroller) {
        try {
            M_ControllerStatusSubcontroller currentStatus = controllerclone.getDeviceStatus().getStatusSubcontroller(subcontroller);
            for (M_ControllerStatusSubcontroller updateStatus : controllerclone.getDeviceStatus().lsubcontrollerUpdate) {
                if (updateStatus.number == currentStatus.number && Serialization.equals(currentStatus, updateStatus)) {
                    controllerclone.getDeviceStatus().lsubcontrollerUpdate.remove(updateStatus);
                    return;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Compares only the fields the pending entry sets (not -1) and reports the first difference.
     * Eight fields are compared: plan and recordable plan are left to checkUpdateStatus, and
     * userControlManual is not among them. An exception counts as no difference, so nothing is
     * resent.
     */
    private boolean stateSubcontrollerDifferent(M_ControllerStatusSubcontroller currentStatus, M_ControllerStatusSubcontroller updateStatus) {
        try {
            if (updateStatus.adaptativeDetectors != -1) {
                if (updateStatus.adaptativeDetectors != currentStatus.adaptativeDetectors) {
                    return true;
                }
            }
            if (updateStatus.centralizedMode != -1) {
                if (updateStatus.centralizedMode != currentStatus.centralizedMode) {
                    return true;
                }
            }
            if (updateStatus.colorsMode != -1) {
                if (updateStatus.colorsMode != currentStatus.colorsMode) {
                    return true;
                }
            }
            if (updateStatus.controlComputerDirectGroups != -1) {
                if (updateStatus.controlComputerDirectGroups != currentStatus.controlComputerDirectGroups) {
                    return true;
                }
            }
            if (updateStatus.coordinationMode != -1) {
                if (updateStatus.coordinationMode != currentStatus.coordinationMode) {
                    return true;
                }
            }
            if (updateStatus.emergency != -1) {
                if (updateStatus.emergency != currentStatus.emergency) {
                    return true;
                }
            }
            if (updateStatus.operationMode != -1) {
                if (updateStatus.operationMode != currentStatus.operationMode) {
                    return true;
                }
            }
            if (updateStatus.planSelection != -1) {
                if (updateStatus.planSelection != currentStatus.planSelection) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the shared connection under "address:portM" on every call, so each send uses
     * whatever connection Shared holds for that key at that moment.
     */
    private ControllerConnection getControllerConnection() {
        return Shared.getControllerConnection(controller.getDeviceInformation().address+":"+controller.getDeviceInformation().portM);
    }
}
