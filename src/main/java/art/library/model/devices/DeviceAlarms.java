package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Field;

/**
 * Alarms of a device: each public long field named alarm_* holds the time the alarm was raised,
 * 0 while it is off.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
public class DeviceAlarms
{
	@JsonProperty("Alarm disabled")
	public long alarm_disabled = 0;

	@JsonProperty("Alarm simulated")
	public long alarm_simulated = 0;

	@JsonProperty("Alarm offline")
	public long alarm_offline = 0;

	@JsonProperty("Alarm invalid")
	public long alarm_invalid = 0;

	@JsonProperty("Severity")
	public int severity = 0;

	/**
	 * Highest severity of the active alarms, 0 when none; the alarms of this class only set the
	 * device status, each subclass rates its own.
	 */
	@JsonIgnore
	public int getServerityAlarm()
	{
		return 0;
	}

	/**
	 * Timestamp of the alarm field with this name, 0 when it is off or does not exist.
	 */
	@JsonIgnore
	public long getAlarm(String fieldName)
	{
		try
		{
			return Device.getField(fieldName, getClass()).getLong(this);
		}
		catch (Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Turns every alarm off.
	 */
	@JsonIgnore
	public void clear()
	{
		for (Field field : getClass().getFields())
			try
			{
				if (field.getName().startsWith("alarm_") && field.getType() == long.class) field.setLong(this, 0);
			}
			catch (Exception exception)
			{
			}
	}

	/**
	 * Prepares the alarms before they are compared and published; nothing to do here.
	 */
	@JsonIgnore
	public void updateConfiguration()
	{
	}
}
