package art.library.model.devices.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One alarm a user follows, and the delays (seconds) of its disabling, sound and notification.
 */
@JsonRootName(value = "User alarm configuration")
public class UserAlarmConfiguration
{
	@JsonProperty("Device class")
	public String clazz = null;

	@JsonProperty("Device identifier")
	public String deviceIdentifier = null;

	@JsonProperty("Alarm name")
	public String alarmName = null;

	@JsonProperty("Disable delay")
	public int disableDelay = 0;

	@JsonProperty("Sound delay")
	public int soundDelay = 0;

	@JsonProperty("Notification delay")
	public int notificationDelay = 0;

	/**
	 * Device class, device identifier and alarm field joined with dots, as Alarm.getIdentifier.
	 */
	@JsonIgnore
	public String getIdentifier()
	{
		return clazz + "." + deviceIdentifier + "." + alarmName;
	}
}
