/*
 * Turns the bytes of a recorded configuration back into a new M_ControllerConfiguration. load cuts
 * the data at each ETX byte and hands every piece to table. table checks the STX, reads the
 * address and table code, and splits the rest into records at each 0x0A byte. Controller tables 1,
 * 2 and 4 fill the controller lists, other controller tables are kept as bytes, and a nonzero
 * address fills the subcontroller of that number, created on first use.
 */
package art.library.model.devices.colors.controller.M.tables;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_ActionOnDemand;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_ConflictiveTransition;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;
import art.library.model.devices.colors.controller.M.configuration.M_Emergency;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_Phase;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_SpareTimes;
import art.library.model.devices.colors.controller.M.configuration.M_Structure;
import art.library.model.devices.colors.controller.M.configuration.M_TimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a configuration from its tables, in the layouts M_ControllerWriter gives.
 */
public class M_ControllerReader {

	/**
	 * The tables one after the other, each STX, address, table code, records, ETX.
	 */
	public M_ControllerConfiguration load(byte[] data) throws Exception {
		M_ControllerConfiguration configuration = new M_ControllerConfiguration();
		// Start of the current table; it moves past each ETX (0x03), so bytes after the last ETX
		// are never read.
		int start = 0;
		for (int i=0; i<data.length; i++) {
			if (data[i] == 0x03) {
				table(configuration, data, start, i);
				start = i+1;
			}
		}
		return configuration;
	}

	/**
	 * The table from STX at start to ETX at end.
	 */
	private void table(M_ControllerConfiguration configuration, byte[] data, int start, int end) throws Exception {
		// A table needs STX, address and code before its ETX; a shorter piece, or one not starting
		// with 0x02, stops the whole load with an exception.
		if (end - start < 3 || data[start] != 0x02) throw new Exception("Invalid table");
		// Only the low 7 bits count, so a high bit set on the address or code byte is ignored.
		int address = data[start+1] & 0x7F;
		int tableCode = data[start+2] & 0x7F;
		List<List<Integer>> lrecord = new ArrayList<List<Integer>>();
		List<Integer> record = new ArrayList<Integer>();
		// Values after the last 0x0A before ETX end no record and are dropped.
		for (int i=start+3; i<end; i++) {
			if (data[i] == 0x0A) {
				lrecord.add(record);
				record = new ArrayList<Integer>();
			} else record.add(data[i] & 0x7F);
		}
		if (address == 0 && !List.of(1, 2, 4).contains(tableCode)) {
			// Kept as the bytes between code and ETX, which M_ControllerWriter writes back
			// unchanged; end - start == 4 with a lone 0x0A is a table read empty and is not
			// stored.
			if (!(end - start == 4 && data[start+3] == 0x0A)) configuration.htable.put(tableCode, Arrays.copyOfRange(data, start+3, end));
			return;
		}
		M_SubcontrollerConfiguration subcontroller = address == 0 ? null : configuration.getSubcontroller(address);
		if (address != 0 && subcontroller == null) {
			subcontroller = new M_SubcontrollerConfiguration();
			subcontroller.number = address;
			configuration.lsubcontroller.add(subcontroller);
		}
		// The first record is the propietary part; it is removed so the loop does not take it for
		// a group, and it must hold two values.
		if (address == 0 && tableCode == 1 && !lrecord.isEmpty()) {
			List<Integer> propietary = lrecord.remove(0);
			configuration.propietary.configurationCode = propietary.get(0);
			configuration.propietary.controllerNumber = propietary.get(1);
		}
		// Table 15's first record is the group list, removed so it is not read as a phase; table
		// 25's record stays, but no case handles 25.
		if (tableCode == 15 && !lrecord.isEmpty()) subcontroller.ltrafficGroup.addAll(lrecord.remove(0));
		if (tableCode == 25 && !lrecord.isEmpty()) subcontroller.mstartup.lgroup.addAll(lrecord.get(0));
		for (List<Integer> values : lrecord) {
			// An empty record is how a table without entries is written.
			if (values.isEmpty()) continue;
			switch (tableCode) {
				case 1: { M_TrafficGroup group = new M_TrafficGroup(); group.number = values.get(0); configuration.ltrafficGroup.add(group); break; }
				case 2: { M_PhysicalDetectorStrategical detector = new M_PhysicalDetectorStrategical(); detector.number = values.get(0); configuration.lstrategicalDetector.add(detector); break; }
				case 4: { M_Demand demand = new M_Demand(); demand.number = values.get(0); configuration.ldemand.add(demand); break; }
				case 15: case 16: {
					M_Phase phase = new M_Phase();
					phase.number = values.get(0);
					phase.lgroup.addAll(values.subList(1, values.size()));
					(tableCode == 15 ? subcontroller.lphaseStable : subcontroller.lintergreenPhase).add(phase);
					break;
				}
				case 17: {
					M_Intergreen intergreen = new M_Intergreen();
					intergreen.number = values.get(0);
					intergreen.source = values.get(1);
					intergreen.destination = values.get(2);
					intergreen.lphase.addAll(values.subList(3, values.size()));
					subcontroller.lintergreenPositions.add(intergreen);
					break;
				}
				case 18: {
					M_Structure structure = new M_Structure();
					structure.number = values.get(0);
					// values.get(1) is the phase count; e.g. [3, 2, 1, 4, 7] gives structure 3,
					// phases [1, 4], intergreens [7].
					structure.lphase.addAll(values.subList(2, 2+values.get(1)));
					structure.lintergreen.addAll(values.subList(2+values.get(1), values.size()));
					subcontroller.lstructure.add(structure);
					break;
				}
				case 19: {
					M_ActionOnDemand action = new M_ActionOnDemand();
					action.number = values.get(0);
					// i points at the next list's size; e.g. [5, 2, 8, 9, 1, 3, 0, 6] gives
					// demands [8, 9], groups [3], no direct groups, phases [6].
					int i = 1;
					for (List<Integer> list : List.of(action.ldemand, action.lgroup, action.ldirectGroup)) {
						list.addAll(values.subList(i+1, i+1+values.get(i)));
						i += 1+values.get(i);
					}
					action.lphase.addAll(values.subList(i, values.size()));
					subcontroller.laction.add(action);
					break;
				}
				case 20: {
					M_IntergreenToTimeTable table = new M_IntergreenToTimeTable();
					table.number = values.get(0);
					// Values go in pairs; e.g. [2, 4, 1, 6] gives table 2 with intergreen 4 to
					// table G 1, and the unpaired 6 is dropped.
					for (int i=1; i+1<values.size(); i+=2) {
						M_Assignment assignment = new M_Assignment();
						assignment.intergreen = values.get(i);
						assignment.timetable = values.get(i+1);
						table.lAssignment.add(assignment);
					}
					subcontroller.lintergreenToTimeTable.add(table);
					break;
				}
				case 21: {
					M_IntergreensPositionTimes table = null;
					// Records with the same number, one per intergreen, are gathered into the
					// table already read.
					for (M_IntergreensPositionTimes known : subcontroller.lintergreenPositionTimes) if (known.number == values.get(0)) table = known;
					if (table == null) {
						table = new M_IntergreensPositionTimes();
						table.number = values.get(0);
						subcontroller.lintergreenPositionTimes.add(table);
					}
					// A record with the number alone is a table without intergreens.
					if (values.size() == 1) break;
					M_IntergreenPositionTimes times = new M_IntergreenPositionTimes();
					times.intergreen = values.get(1);
					times.times.addAll(values.subList(2, values.size()));
					table.lIntegreenTimes.add(times);
					break;
				}
				case 22: {
					M_MinimumExtension times = new M_MinimumExtension();
					times.number = values.get(0);
					times.lMinimum.addAll(values.subList(2, 2+values.get(1)));
					times.lExtension.addAll(values.subList(2+values.get(1), values.size()));
					subcontroller.lminimumExtension.add(times);
					break;
				}
				case 23: {
					M_Plan plan = new M_Plan();
					plan.number = values.get(0);
					plan.structure = values.get(1);
					plan.transitionsToTimesTable = values.get(2);
					plan.minimumAndExtensionTimesTable = values.get(3);
					// Two 7-bit values, high first; e.g. 2 and 88 give 2 * 128 + 88 = 344.
					plan.offset = (values.get(4) << 7) + values.get(5);
					plan.controlMode = values.get(6);
					plan.cycleTime = (values.get(7) << 7) + values.get(8);
					plan.lPhaseTime.addAll(values.subList(9, values.size()));
					subcontroller.lplan.add(plan);
					break;
				}
				case 24: {
					M_Emergency emergency = new M_Emergency();
					emergency.lphase.addAll(values.subList(1, 1+values.get(0)));
					// i is the index of the types' size; the times are all that follows the types.
					int i = 1+values.get(0);
					emergency.ltype.addAll(values.subList(i+1, i+1+values.get(i)));
					emergency.ltime.addAll(values.subList(i+1+values.get(i), values.size()));
					subcontroller.lemergency.add(emergency);
					break;
				}
				case 26: {
					M_ConflictiveTransition conflictive = new M_ConflictiveTransition();
					conflictive.sourcePlan = values.get(0);
					conflictive.destinationPlan = values.get(1);
					conflictive.intergreen = values.get(2);
					conflictive.transitionsToTimesTable = values.get(3);
					subcontroller.lconflictive.add(conflictive);
					break;
				}
				case 27: {
					M_TimeTable timetable = new M_TimeTable();
					timetable.plan = values.get(0);
					// Each value adds 7 low bits, earlier values ending higher; e.g. zeros then 1,
					// 5 give 133. Of the writer's ten values, bits above 63 shift out.
					for (int value : values.subList(1, values.size())) timetable.timestampStart = (timetable.timestampStart << 7) | value;
					subcontroller.ltimetable.add(timetable);
					break;
				}
				case 28: { M_SpareTimes spare = new M_SpareTimes(); spare.number = values.get(0); subcontroller.lspareTime.add(spare); break; }
			}
		}
	}
}
