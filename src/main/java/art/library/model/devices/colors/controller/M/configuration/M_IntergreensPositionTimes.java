package art.library.model.devices.colors.controller.M.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A transitions times table (table G): the times of the positions of some intergreens.
 */
public class M_IntergreensPositionTimes {

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Intergreens times")
	public List<M_IntergreenPositionTimes> lIntegreenTimes = new ArrayList<M_IntergreenPositionTimes>();
}
