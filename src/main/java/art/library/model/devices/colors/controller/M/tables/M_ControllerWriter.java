package art.library.model.devices.colors.controller.M.tables;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_Phase;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_Structure;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of each table of a configuration: STX, address (0 for the controller, the number
 * of a subcontroller), table code, one record per entry (its values, then EOB12), ETX; a table
 * without entries holds one empty record. A list inside a record that is not its last is
 * preceded by its size. Records:
 * <ul>
 * <li>1 A Groups: number.</li>
 * <li>2 B Physical detectors: number of each strategical detector.</li>
 * <li>15 A Stable phases, 16 B Phase transitions (intergreen phases): number, state of each group.</li>
 * <li>17 C Transitions: number, source phase, destination phase, intergreen phases.</li>
 * <li>18 D Structures: number, size, phases, intergreens.</li>
 * <li>20 F Transition to times: number, then intergreen and table G of each assignment.</li>
 * <li>21 G Transitions times: number, intergreen, times; one record per intergreen of a table.</li>
 * <li>22 H Minimum/extension times: number, size, minimum times, extension times.</li>
 * <li>23 I Plans: number, structure, table F, table H, offset high, offset low (7 bits each),
 * control mode, phase times.</li>
 * </ul>
 * Any other table gives an empty list: it is not written.
 */
public class M_ControllerWriter {

	public static List<Byte> getTableController(M_ControllerConfiguration configuration, int tableCode) {
		List<List<Integer>> lrecord = new ArrayList<List<Integer>>();
		switch (tableCode) {
			case 1: for (M_TrafficGroup group : configuration.ltrafficGroup) lrecord.add(List.of(group.number)); break;
			case 2: for (M_PhysicalDetectorStrategical detector : configuration.lstrategicalDetector) lrecord.add(List.of(detector.number)); break;
			default: return new ArrayList<Byte>();
		}
		return table(0, tableCode, lrecord);
	}

	public static List<Byte> getTableSubcontroller(M_ControllerConfiguration configuration, M_SubcontrollerConfiguration subcontroller, int tableCode) {
		List<List<Integer>> lrecord = new ArrayList<List<Integer>>();
		switch (tableCode) {
			case 15: for (M_Phase phase : subcontroller.lphaseStable) lrecord.add(values(phase.number, phase.lgroup)); break;
			case 16: for (M_Phase phase : subcontroller.lintergreenPhase) lrecord.add(values(phase.number, phase.lgroup)); break;
			case 17: for (M_Intergreen intergreen : subcontroller.lintergreenPositions) lrecord.add(values(intergreen.number, intergreen.source, intergreen.destination, intergreen.lphase)); break;
			case 18: for (M_Structure structure : subcontroller.lstructure) lrecord.add(values(structure.number, structure.lphase.size(), structure.lphase, structure.lintergreen)); break;
			case 20:
				for (M_IntergreenToTimeTable table : subcontroller.lintergreenToTimeTable) {
					List<Integer> record = values(table.number);
					for (M_Assignment assignment : table.lAssignment) record.addAll(List.of(assignment.intergreen, assignment.timetable));
					lrecord.add(record);
				}
				break;
			case 21:
				for (M_IntergreensPositionTimes table : subcontroller.lintergreenPositionTimes)
					for (M_IntergreenPositionTimes times : table.lIntegreenTimes) lrecord.add(values(table.number, times.intergreen, times.times));
				break;
			case 22: for (M_MinimumExtension times : subcontroller.lminimumExtension) lrecord.add(values(times.number, times.lMinimum.size(), times.lMinimum, times.lExtension)); break;
			case 23: for (M_Plan plan : subcontroller.lplan) lrecord.add(values(plan.number, plan.structure, plan.transitionsToTimesTable, plan.minimumAndExtensionTimesTable, plan.offset >> 7, plan.offset & 0x7F, plan.controlMode, plan.lPhaseTime)); break;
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
