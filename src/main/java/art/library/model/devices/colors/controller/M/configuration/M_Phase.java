package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A stable phase (table A) or an intergreen phase (table B): the state of each group of the
 * subcontroller, in the order of its groups.
 */
public class M_Phase {

	/**
	 * 0 until the phase is given a number.
	 */
	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Groups")
	public List<Integer> lgroup = new ArrayList<Integer>();

	/**
	 * Keeps the states of the first total groups; groups added start at 0.
	 */
	@JsonIgnore
	public void updateGroups(int total) {
		resize(this.lgroup, total);
	}

	static void resize(List<Integer> list, int total) {
		while (list.size() > total) list.remove(list.size()-1);
		while (list.size() < total) list.add(0);
	}
}
