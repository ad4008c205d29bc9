package art.library.model.devices.colors.controller.M.tables.subcontroller;

import art.library.model.devices.colors.controller.M.configuration.M_TimeTable;

import java.util.Comparator;
import java.util.List;

/**
 * Table M of a subcontroller: the timetable.
 */
public class M_Table_M_Timetable {

	/**
	 * Orders the entries by start time, earliest first.
	 */
	public static void sort(List<M_TimeTable> ltimetable) {
		ltimetable.sort(Comparator.comparingLong(timetable -> timetable.timestampStart));
	}
}
