package art.library.model.devices.colors.controller.M.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Lamp and output faults of one signal group (1 faulty, 0 good) and the groups it is
 * incompatible with.
 */
public class M_ControllerStatusGroup {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Red output blown")
	public int redOutputBlown = 0;

	@JsonProperty("Yellow output blown")
	public int yellowOutputBlown = 0;

	@JsonProperty("Green output blown")
	public int greenOutputBlown = 0;

	@JsonProperty("Red output damaged")
	public int redOutputDamaged = 0;

	@JsonProperty("Yellow output damaged")
	public int yellowOutputDamaged = 0;

	@JsonProperty("Green output damaged")
	public int greenOutputDamaged = 0;

	@JsonProperty("Incompatibilities")
	public List<Integer> lincompatibility = new ArrayList<Integer>();
}
