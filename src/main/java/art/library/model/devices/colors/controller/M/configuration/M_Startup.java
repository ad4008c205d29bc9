package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup (table K): the state of each group of the subcontroller when it starts.
 */
public class M_Startup {

	@JsonProperty("Groups")
	public List<Integer> lgroup = new ArrayList<Integer>();
}
