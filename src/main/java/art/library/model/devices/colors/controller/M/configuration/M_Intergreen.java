package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition (table C) from a stable phase to another one through intergreen phases, one per
 * position.
 */
public class M_Intergreen {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Source phase")
	public int source = 0;

	@JsonProperty("Destination phase")
	public int destination = 0;

	@JsonProperty("Intergreen phases")
	public List<Integer> lphase = new ArrayList<Integer>();

	/**
	 * Source, destination and intergreen phases, as ALUVISA_Link.getKey gives those of a link.
	 */
	@JsonIgnore
	public String getKey() {
		return getKey(this.source, this.destination, this.lphase);
	}

	@JsonIgnore
	public static String getKey(int source, int destination, List<Integer> lphase) {
		return source + "-" + destination + ":" + M_IntergreenPositionTimes.getKeyTime(lphase);
	}
}
