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
import java.util.List;

/**
 * The content of each table of a configuration: STX, address (0 for the controller, the number
 * of a subcontroller), table code, one record per entry (its values, then EOB12), ETX; a table
 * without entries holds one empty record. Each value is 0 to 127 unless said otherwise. A list
 * inside a record that is not its last is preceded by its size. Records:
 * <ul>
 * <li>1 A Groups: first the configuration code and the controller number (the propietary part,
 * which a recording starts with), then per group its number.</li>
 * <li>2 B Physical detectors: number of each strategical detector.</li>
 * <li>4 D Demands: number.</li>
 * <li>3 C, 5 E to 9 I and 65 to 69, whose content no model class holds: the data bytes as read,
 * kept in the configuration by table code and written back unchanged; a table the configuration
 * lacks is not written, and one read empty is left out.</li>
 * <li>15 A Stable phases: first the groups of the subcontroller, then per phase its number and the
 * state of each group.</li>
 * <li>16 B Phase transitions (intergreen phases): number, state of each group.</li>
 * <li>17 C Transitions: number, source phase, destination phase, intergreen phases.</li>
 * <li>18 D Structures: number, size, phases, intergreens.</li>
 * <li>19 E Actions on demand: number, size, demands, size, groups, size, direct groups, phases.</li>
 * <li>20 F Transition to times: number, then intergreen and table G of each assignment.</li>
 * <li>21 G Transitions times: number, intergreen, times; one record per intergreen of a table, a
 * table without intergreens one record with its number alone.</li>
 * <li>22 H Minimum/extension times: number, size, minimum times, extension times.</li>
 * <li>23 I Plans: number, structure, table F, table H, offset high, offset low, control mode,
 * cycle time high, cycle time low (7 bits each), phase times.</li>
 * <li>24 J Emergencies: size, phases, size, types, times.</li>
 * <li>25 K Startup: one record, the state of each group.</li>
 * <li>26 L Conflictive transitions: source plan, destination plan, intergreen, table F.</li>
 * <li>27 M Timetable: plan, start time in ten values of 7 bits, high first.</li>
 * <li>28 N Spare times: number.</li>
 * </ul>
 * Any other table gives an empty list: it is not written.
 */
public class M_ControllerWriter {

	public static List<Byte> getTableController(M_ControllerConfiguration configuration, int tableCode) {
		List<List<Integer>> lrecord = new ArrayList<List<Integer>>();
		switch (tableCode) {
			case 1:
				lrecord.add(List.of(configuration.propietary.configurationCode, configuration.propietary.controllerNumber));
				for (M_TrafficGroup group : configuration.ltrafficGroup) lrecord.add(List.of(group.number));
				break;
			case 2: for (M_PhysicalDetectorStrategical detector : configuration.lstrategicalDetector) lrecord.add(List.of(detector.number)); break;
			case 4: for (M_Demand demand : configuration.ldemand) lrecord.add(List.of(demand.number)); break;
			default:
				if (!configuration.htable.containsKey(tableCode)) return new ArrayList<Byte>();
				List<Byte> result = new ArrayList<Byte>(List.of((byte)0x02, (byte)0x80, (byte)(0x80 | tableCode)));
				for (byte value : configuration.htable.get(tableCode)) result.add(value);
				result.add((byte)0x03);
				return result;
		}
		return table(0, tableCode, lrecord);
	}

	public static List<Byte> getTableSubcontroller(M_ControllerConfiguration configuration, M_SubcontrollerConfiguration subcontroller, int tableCode) {
		List<List<Integer>> lrecord = new ArrayList<List<Integer>>();
		switch (tableCode) {
			case 15:
				lrecord.add(subcontroller.ltrafficGroup);
				for (M_Phase phase : subcontroller.lphaseStable) lrecord.add(values(phase.number, phase.lgroup));
				break;
			case 16: for (M_Phase phase : subcontroller.lintergreenPhase) lrecord.add(values(phase.number, phase.lgroup)); break;
			case 17: for (M_Intergreen intergreen : subcontroller.lintergreenPositions) lrecord.add(values(intergreen.number, intergreen.source, intergreen.destination, intergreen.lphase)); break;
			case 18: for (M_Structure structure : subcontroller.lstructure) lrecord.add(values(structure.number, structure.lphase.size(), structure.lphase, structure.lintergreen)); break;
			case 19: for (M_ActionOnDemand action : subcontroller.laction) lrecord.add(values(action.number, action.ldemand.size(), action.ldemand, action.lgroup.size(), action.lgroup, action.ldirectGroup.size(), action.ldirectGroup, action.lphase)); break;
			case 20:
				for (M_IntergreenToTimeTable table : subcontroller.lintergreenToTimeTable) {
					List<Integer> record = values(table.number);
					for (M_Assignment assignment : table.lAssignment) record.addAll(List.of(assignment.intergreen, assignment.timetable));
					lrecord.add(record);
				}
				break;
			case 21:
				for (M_IntergreensPositionTimes table : subcontroller.lintergreenPositionTimes) {
					if (table.lIntegreenTimes.isEmpty()) lrecord.add(values(table.number));
					for (M_IntergreenPositionTimes times : table.lIntegreenTimes) lrecord.add(values(table.number, times.intergreen, times.times));
				}
				break;
			case 22: for (M_MinimumExtension times : subcontroller.lminimumExtension) lrecord.add(values(times.number, times.lMinimum.size(), times.lMinimum, times.lExtension)); break;
			case 23: for (M_Plan plan : subcontroller.lplan) lrecord.add(values(plan.number, plan.structure, plan.transitionsToTimesTable, plan.minimumAndExtensionTimesTable, plan.offset >> 7, plan.offset & 0x7F, plan.controlMode, plan.cycleTime >> 7, plan.cycleTime & 0x7F, plan.lPhaseTime)); break;
			case 24: for (M_Emergency emergency : subcontroller.lemergency) lrecord.add(values(emergency.lphase.size(), emergency.lphase, emergency.ltype.size(), emergency.ltype, emergency.ltime)); break;
			case 25: lrecord.add(subcontroller.mstartup.lgroup); break;
			case 26: for (M_ConflictiveTransition conflictive : subcontroller.lconflictive) lrecord.add(values(conflictive.sourcePlan, conflictive.destinationPlan, conflictive.intergreen, conflictive.transitionsToTimesTable)); break;
			case 27:
				for (M_TimeTable timetable : subcontroller.ltimetable) {
					List<Integer> record = values(timetable.plan);
					for (int shift=63; shift>=0; shift-=7) record.add((int)(timetable.timestampStart >>> shift) & 0x7F);
					lrecord.add(record);
				}
				break;
			case 28: for (M_SpareTimes spare : subcontroller.lspareTime) lrecord.add(values(spare.number)); break;
			default: return new ArrayList<Byte>();
		}
		return table(subcontroller.number, tableCode, lrecord);
	}

	/**
	 * The values in order, the elements of a list one by one.
	 */
	private static List<Integer> values(Object... values) {
		List<Integer> result = new ArrayList<Integer>();
		for (Object value : values) {
			if (value instanceof List<?> list) for (Object element : list) result.add((Integer)element);
			else result.add((Integer)value);
		}
		return result;
	}

	private static List<Byte> table(int address, int tableCode, List<List<Integer>> lrecord) {
		M_TableWriter writer = new M_TableWriter();
		writer.STX();
		writer.write(address);
		writer.write(tableCode);
		for (List<Integer> record : lrecord) writer.record(record);
		if (lrecord.isEmpty()) writer.EOB12();
		writer.ETX();
		List<Byte> result = new ArrayList<Byte>();
		for (byte value : writer.toByteArray()) result.add(value);
		return result;
	}
}
