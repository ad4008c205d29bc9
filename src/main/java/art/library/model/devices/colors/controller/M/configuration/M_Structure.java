package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure (table D): the stable phases of a plan in their order and the transitions
 * (table C) between them.
 */
public class M_Structure {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Phases")
	public List<Integer> lphase = new ArrayList<Integer>();

	@JsonProperty("Intergreens")
	public List<Integer> lintergreen = new ArrayList<Integer>();
}
