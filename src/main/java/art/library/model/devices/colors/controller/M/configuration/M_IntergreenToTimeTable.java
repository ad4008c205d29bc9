/*
 * Holds table F by number, with assignments that each send one intergreen to the table G holding
 * its times.
 */
package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A transitions to times table (table F).
 */
public class M_IntergreenToTimeTable {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Assignments")
	public List<M_Assignment> lAssignment = new ArrayList<M_Assignment>();
}
