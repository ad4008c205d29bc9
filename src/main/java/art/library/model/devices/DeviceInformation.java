/*
 * Plain data bound to JSON field by field, under the names in the annotations. The getters and the
 * setter are marked ignored, so only the fields make up the JSON.
 */
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Identity and placement of a device, and the server that serves it. The runtime class travels in
 * the JSON ("Class"), so a device keeps its own information class through a round trip.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
public class DeviceInformation
{
	@JsonProperty("Identifier")
	public String identifier = null;

	@JsonProperty("Group")
	public String group = null;

	@JsonProperty("Name")
	public String name = null;

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Longitude")
	public double longitude = 0;

	@JsonProperty("Latitude")
	public double latitude = 0;

	@JsonProperty("Longitude offset")
	public double longitudeOffset = 0;

	@JsonProperty("Latitude offset")
	public double latitudeOffset = 0;

	/**
	 * Per-zoom positions; this stays null unless it is set or read from JSON.
	 */
	@JsonProperty("Coordinates")
	public List<DeviceInformationCoordinates> coordinates = null;

	/**
	 * The server details come as an internal and an external address-and-port pair, and both pairs
	 * start as null and 0.
	 */
	@JsonProperty("Server address")
	public String serverAddress = null;

	@JsonProperty("Server port")
	public int serverPort = 0;

	@JsonProperty("Server address external")
	public String serverAddressExternal = null;

	@JsonProperty("Server port external")
	public int serverPortExternal = 0;

	@JsonProperty("Server service name")
	public String serverServiceName = null;

	@JsonIgnore
	public String getIdentifier()
	{
		return identifier;
	}

	@JsonIgnore
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	@JsonIgnore
	public String getGroup()
	{
		return group;
	}

	@JsonIgnore
	public String getNumberFormatted(String format)
	{
		// Formats the number with a printf-style pattern; for example, %03d turns 7 into 007. A
		// conversion that cannot take an int, such as %f, throws IllegalFormatConversionException.
		return String.format(format, number);
	}
}
