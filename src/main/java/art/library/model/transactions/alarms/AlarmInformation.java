package art.library.model.transactions.alarms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * An alarm of a device: its device class, device, alarm field and the description shown to the
 * operator.
 */
@JsonRootName(value = "Alarm information")
public class AlarmInformation
{
	@JsonProperty("Device class")
	public String clazz = null;

	@JsonProperty("Device identifier")
	public String deviceIdentifier = null;

	@JsonProperty("Alarm name")
	public String alarmName = null;

	@JsonProperty("Description")
	public String description = null;

	/**
	 * Device class and alarm field joined with a dot: the key Alarms looks descriptions up by.
	 */
	@JsonIgnore
	public String getIdentififer()
	{
		return clazz + "." + alarmName;
	}
}
