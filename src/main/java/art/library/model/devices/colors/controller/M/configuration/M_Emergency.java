package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * An emergency (table J): a sequence of phases, each with its type (0 stable, 1 intergreen)
 * and its time in seconds, at the same place of the three lists.
 */
public class M_Emergency {

	@JsonProperty("Phases")
	public List<Integer> lphase = new ArrayList<Integer>();

	@JsonProperty("Types")
	public List<Integer> ltype = new ArrayList<Integer>();

	@JsonProperty("Times")
	public List<Integer> ltime = new ArrayList<Integer>();
}
