package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimum and extension times table (table H): the times of each phase of a plan, by the
 * phase's place in the plan (seconds).
 */
public class M_MinimumExtension {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Minimum")
	public List<Integer> lMinimum = new ArrayList<Integer>();

	@JsonProperty("Extension")
	public List<Integer> lExtension = new ArrayList<Integer>();

	/**
	 * Minimum and extension of each phase, as ALUVISA_Plan.getKeyMinimumExtensionTimes gives
	 * those of a plan; a missing extension counts as 0.
	 */
	@JsonIgnore
	public String getKeyTimes() {
		StringBuilder key = new StringBuilder();
		for (int i=0; i<this.lMinimum.size(); i++)
			key.append(this.lMinimum.get(i)).append("/").append(i < this.lExtension.size() ? this.lExtension.get(i) : 0).append(",");
		return key.toString();
	}
}
