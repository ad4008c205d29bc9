package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Times of an intergreen in a transitions times table, one per position (seconds).
 */
public class M_IntergreenPositionTimes {

	@JsonProperty("Intergreen")
	public int intergreen = 0;

	@JsonProperty("Times")
	public List<Integer> times = new ArrayList<Integer>();

	/**
	 * The times in position order, as ALUVISA_Link.getKeyTime gives those of a link.
	 */
	@JsonIgnore
	public String getKeyTime() {
		return getKeyTime(this.times);
	}

	@JsonIgnore
	public static String getKeyTime(List<Integer> times) {
		StringBuilder key = new StringBuilder();
		for (Integer time : times)
			key.append(time).append(",");
		return key.toString();
	}
}
