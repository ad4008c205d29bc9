/*
 * Carries a vehicle's descriptive data as JSON properties: plate, mark, model, driver, headquarter
 * position and radius, and polling, with ISSI doubling as the device identifier.
 */
package art.library.model.devices.vehicle;

import art.library.model.devices.DeviceInformation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Vehicle information")
public class VehicleInformation extends DeviceInformation {
	
	/**
	 * Vehicle.getIdentifier returns this field directly, so writing it without setIdentifier
	 * changes the vehicle's identifier while the base-class identifier keeps its old value.
	 */
	@JsonProperty("ISSI")
	public String ISSI = null;

	@JsonProperty("Type")
	public String	type = null;

	@JsonProperty("Plate")
	public String	plate = null;
	
	@JsonProperty("Mark")
	public String	mark = null;

	@JsonProperty("Model")
	public String	model = null;

	@JsonProperty("Color")
	public String	color = null;

	@JsonProperty("Year")
	public String	year = null;
	
	@JsonProperty("Mnemonic")
	public String	mnemonic = null;
	
	@JsonProperty("Driver")
	public String	driver = null;

	@JsonProperty("Headquarter latitude")
	public double	headQuarterLatitude = 0;
	
	@JsonProperty("Headquarter longitude")
	public double	headQuarterLongitude = 0;

	@JsonProperty("Headquarter radius")
	public int	headQuarterRadius = 0;

	@JsonProperty("Polling")
	public int	polling = 0;

	/**
	 * The ISSI is the vehicle's identifier, so setting the identifier sets it too.
	 */
	@JsonIgnore
	@Override
	public void setIdentifier(String identifier) {
		super.setIdentifier(identifier);
		this.ISSI = identifier;
	}
}
