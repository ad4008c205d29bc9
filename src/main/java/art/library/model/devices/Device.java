package art.library.model.devices;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main device implementation.
 * 
 * All devices inherit this class. Device is abstract and is extended together
 * with {@link DeviceAlarms}, {@link DeviceConfiguration},
 * {@link DeviceInformation} and {@link DeviceStatus}. Device is
 * {@link Visitable}.
 * 
 * The concrete subtype is serialized as a wrapper object named after the
 * registered subtype name (Camera, Area, Meteo, ...).
 */

@JsonPropertyOrder(value={"Last timestamp update","Last timestamp information update","Last timestamp status update","Last timestamp alarms update","Last timestamp configuration update","Device information","Device configuration","Device status","Device alarms"})
@JsonRootName("Device")
@JsonTypeInfo(include=JsonTypeInfo.As.WRAPPER_OBJECT, use=JsonTypeInfo.Id.NAME)
@JsonSubTypes({
		// These names are the wrapper keys in the JSON. Renaming one stops existing documents with
		// the old key from being read.
		@JsonSubTypes.Type(value=art.library.model.devices.application.Application.class,name="Application"),
		@JsonSubTypes.Type(value=art.library.model.devices.colors.controller.M.M_Controller.class,name="M_Controller"),
		@JsonSubTypes.Type(value=art.library.model.devices.user.User.class,name="User"),
		@JsonSubTypes.Type(value=art.library.model.devices.vehicle.Vehicle.class,name="Vehicle")
})
public abstract class Device implements Visitable
{
	/**
	 * Last timestamp update.
	 * 
	 * Holds last information about {@link Device} update timestamp.
	 */
	@JsonIgnore
	private long lastTimestampUpdate = 0;

	/**
	 * Last timestamp information update.
	 * 
	 * Holds last information about {@link DeviceInformation} update timestamp.
	 */
	@JsonIgnore
	private long lastTimestampInformationUpdate = 0;

	/**
	 * Last timestamp status update.
	 * 
	 * Holds last information about {@link DeviceStatus} update timestamp.
	 */
	@JsonIgnore
	private long lastTimestampStatusUpdate = 0;

	/**
	 * Last timestamp alarms update.
	 * 
	 * Holds last information about {@link DeviceAlarms} update timestamp.
	 */
	@JsonIgnore
	private long lastTimestampAlarmsUpdate = 0;

	/**
	 * Last timestamp configuration update.
	 * 
	 * Holds last information about {@link DeviceConfiguration} update
	 * timestamp.
	 */
	@JsonIgnore
	private long lastTimestampConfigurationUpdate = 0;

	/**
	 * Device information.
	 */
	@JsonProperty("Device information")
	public DeviceInformation information = null;

	/**
	 * Device status.
	 */
	@JsonProperty("Device status")
	public DeviceStatus status = null;

	/**
	 * Device alarms.
	 * 
	 * The state of the device with respect to alarms. Fields from
	 * {@link DeviceAlarms} must starts with 'alarm_'.
	 */
	@JsonProperty("Device alarms")
	public DeviceAlarms alarms = null;

	/**
	 * Device configuration.
	 * 
	 * Stores device configuration.
	 */
	@JsonProperty("Device configuration")
	public DeviceConfiguration configuration = null;

	/**
	 * Device realtime information, not serialized.
	 */
	@JsonIgnore()
	public DeviceRealtime realtime = null;

	/**
	 * Device realtime graphics.
	 */
	@JsonIgnore()
	public DeviceGraphics graphics = null;

	/**
	 * Device internal logger.
	 */
	@JsonIgnore()
	public DeviceLogger deviceLogger = new DeviceLogger();

	/**
	 * Get device unique identifier.
	 * 
	 * Delegates to {@link DeviceInformation#getIdentifier()}.
	 * 
	 * @return Device unique identifier.
	 */
	@JsonIgnore
	public String getIdentifier()
	{
		// Requires information to be non-null.
		return getDeviceInformation().getIdentifier();
	}

	/**
	 * Set device unique identifier.
	 * 
	 * @param identifier
	 *            Device identifier.
	 */
	@JsonIgnore
	public void setIdentifier(String identifier)
	{
		getDeviceInformation().setIdentifier(identifier);
	}

	/**
	 * Defines to which group network or devices belongs. Standard
	 * implementation of the {@link Device} has method which invokes
	 * {@link DeviceInformation#getGroup()}.
	 * 
	 * @return Device group.
	 */
	@JsonIgnore
	public String getGroup()
	{
		return getDeviceInformation().getGroup();
	}

	/**
	 * Get class name.
	 * 
	 * @return Device source class name.
	 */
	@JsonIgnore
	public String getClassName()
	{
		return getClass().getName();
	}

	/**
	 * Get {@link DeviceInformation}.
	 * 
	 * @return Information.
	 */
	@JsonIgnore
	public DeviceInformation getDeviceInformation()
	{
		return this.information;
	}

	/**
	 * Get {@link DeviceStatus}.
	 * 
	 * @return Status.
	 */
	@JsonIgnore
	public DeviceStatus getDeviceStatus()
	{
		return this.status;
	}

	/**
	 * Get {@link DeviceAlarms}.
	 * 
	 * @return Alarms.
	 */
	@JsonIgnore
	public DeviceAlarms getDeviceAlarms()
	{
		return this.alarms;
	}

	/**
	 * Get {@link DeviceConfiguration}.
	 * 
	 * @return Configuration.
	 */
	@JsonIgnore
	public DeviceConfiguration getDeviceConfiguration()
	{
		return this.configuration;
	}

	/**
	 * Get {@link DeviceRealtime}.
	 * 
	 * @return Realtime.
	 */
	@JsonIgnore
	public DeviceRealtime getDeviceRealtime()
	{
		return this.realtime;
	}

	/**
	 * Get {@link DeviceGraphics}.
	 * 
	 * @return Graphics.
	 */
	@JsonIgnore
	public DeviceGraphics getDeviceGraphics()
	{
		return this.graphics;
	}

	/**
	 * Get {@link DeviceLogger}.
	 * 
	 * @return {@link DeviceLogger}.
	 */
	@JsonIgnore
	public DeviceLogger getDeviceLogger()
	{
		return this.deviceLogger;
	}

	/**
	 * Recomputes and returns the status code, or 8 if it can't be determined.
	 */
	@JsonIgnore
	public int getStatus()
	{
		// The status is recomputed on every call. 8 is returned when there is no status part to
		// read.
		try
			{
				this.updateStatus();
				return getDeviceStatus().status;
			}
		catch (Exception Ex)
			{
				return 8;
			}
	}

	/**
	 * Get location coordinates.
	 * 
	 * Get location position as {@link DeviceInformationCoordinates} for
	 * specific longitude and latitude information.
	 * 
	 * @param zoom
	 *            Zoom
	 * 
	 * @return Longitude and latitude as {@link DeviceInformationCoordinates}.
	 */
	@JsonIgnore
	public DeviceInformationCoordinates getLocationCoordinates(int zoom)
	{
		// Stored coordinates for the requested zoom win, and the first match is used. Otherwise a
		// new object is built from the plain and offset location. This requires information to be
		// non-null.
		if (information.coordinates != null)
		{
			for (DeviceInformationCoordinates coordinates : information.coordinates)
				if (coordinates.zoom == zoom)
					return coordinates;
		}

		DeviceInformationCoordinates coordinates = new DeviceInformationCoordinates();

		Point2D.Double P1 = getLocationCoordinates();
		Point2D.Double P2 = getLocationOffsetCoordinates();

		coordinates.longitude = P1.getX();
		coordinates.latitude = P1.getY();
		coordinates.longitudeOffset = P2.getX();
		coordinates.latitudeOffset = P2.getY();
		coordinates.zoom = zoom;

		return coordinates;

	}

	/**
	 * Get device location coordinates.
	 * 
	 * @return Longitude and latitude as {@link Point2D}.
	 */
	@JsonIgnore
	public Point2D.Double getLocationCoordinates()
	{
		try
			{
				DeviceInformation information = getDeviceInformation();
				return new Point2D.Double(information.longitude, information.latitude);
			}
		catch (Exception Ex)
			{
				return new Point2D.Double(0d, 0d);
			}
	}

	/**
	 * Get device location coordinates (offset).
	 * 
	 * @return Longitude and latitude as {@link Point2D} (offset).
	 */
	@JsonIgnore
	public Point2D.Double getLocationOffsetCoordinates()
	{
		try
			{
				DeviceInformation information = getDeviceInformation();

				// The offset is used only when both offset values are nonzero. Otherwise the plain
				// location is returned as the offset.
				if (information.longitudeOffset == 0 || information.latitudeOffset == 0)
					return new Point2D.Double(information.longitude, information.latitude);

				return new Point2D.Double(information.longitudeOffset, information.latitudeOffset);
			}
		catch (Exception Ex)
			{
				return new Point2D.Double(0d, 0d);
			}
	}

	/**
	 * Get alarm severity.
	 * 
	 * Device requires to specify their highest level of the alarm severity.
	 * 
	 * @return Severity.
	 */
	@JsonIgnore
	public abstract int getServerityAlarm();

	// A device that was never updated serializes as "1970-01-01T00:00:00.000Z". Parsing that gives
	// 0, which the setter ignores, so a round trip keeps 0.
	@JsonProperty("Last timestamp update")
	public String getDateUpdate()
	{
		return getDate(lastTimestampUpdate);
	}

	@JsonProperty("Last timestamp information update")
	public String getDateInformationUpdate()
	{
		return getDate(lastTimestampInformationUpdate);
	}

	@JsonProperty("Last timestamp status update")
	public String getDateStatusUpdate()
	{
		return getDate(lastTimestampStatusUpdate);
	}

	@JsonProperty("Last timestamp alarms update")
	public String getDateAlarmsUpdate()
	{
		return getDate(lastTimestampAlarmsUpdate);
	}

	@JsonProperty("Last timestamp configuration update")
	public String getDateConfigurationUpdate()
	{
		return getDate(lastTimestampConfigurationUpdate);
	}

	@JsonProperty("Last timestamp update")
	public void setLastDateUpdate(String date)
	{
		long timestamp = getTimestamp(date);
		// Timestamps only move forward. A value that is unparsable or not positive keeps the
		// current one. With a current value of 2000, an input of 1500 still leaves 2000.
		lastTimestampUpdate = timestamp > 0 ? Math.max(lastTimestampUpdate, timestamp) : lastTimestampUpdate;
	}

	@JsonProperty("Last timestamp information update")
	public void setLastDateInformationUpdate(String date)
	{
		long timestamp = getTimestamp(date);
		lastTimestampInformationUpdate = timestamp > 0 ? Math.max(lastTimestampInformationUpdate, timestamp) : lastTimestampInformationUpdate;
		// Each section timestamp also pushes the overall timestamp forward, so the overall value
		// is never lower than any section set through these setters.
		setLastTimestampUpdate(lastTimestampInformationUpdate);
	}

	@JsonProperty("Last timestamp status update")
	public void setLastDateStatusUpdate(String date)
	{
		long timestamp = getTimestamp(date);
		lastTimestampStatusUpdate = timestamp > 0 ? Math.max(lastTimestampStatusUpdate, timestamp) : lastTimestampStatusUpdate;
		setLastTimestampUpdate(lastTimestampStatusUpdate);
	}

	@JsonProperty("Last timestamp alarms update")
	public void setLastDateAlarmsUpdate(String date)
	{
		long timestamp = getTimestamp(date);
		lastTimestampAlarmsUpdate = timestamp > 0 ? Math.max(lastTimestampAlarmsUpdate, timestamp) : lastTimestampAlarmsUpdate;
		setLastTimestampUpdate(lastTimestampAlarmsUpdate);
	}

	@JsonProperty("Last timestamp configuration update")
	public void setLastDateConfigurationUpdate(String date)
	{
		long timestamp = getTimestamp(date);
		lastTimestampConfigurationUpdate = timestamp > 0 ? Math.max(lastTimestampConfigurationUpdate, timestamp) : lastTimestampConfigurationUpdate;
		setLastTimestampUpdate(lastTimestampConfigurationUpdate);
	}

	/**
	 * Get last timestamp update.
	 * 
	 * @return Last {@link Device} update timestamp.
	 */
	@JsonIgnore
	public long getLastTimestampUpdate()
	{
		return lastTimestampUpdate;
	}

	/**
	 * Get last timestamp update.
	 * 
	 * @return Last {@link DeviceInformation} update timestamp.
	 */
	@JsonIgnore
	public long getLastTimestampInformationUpdate()
	{
		return lastTimestampInformationUpdate;
	}

	/**
	 * Get last timestamp update.
	 * 
	 * @return Last {@link DeviceStatus} update timestamp.
	 */
	@JsonIgnore
	public long getLastTimestampStatusUpdate()
	{
		return lastTimestampStatusUpdate;
	}

	/**
	 * Get last timestamp update.
	 * 
	 * @return Last {@link DeviceAlarms} update timestamp.
	 */
	@JsonIgnore
	public long getLastTimestampAlarmsUpdate()
	{
		return lastTimestampAlarmsUpdate;
	}

	/**
	 * Get last timestamp update.
	 * 
	 * @return Last {@link DeviceConfiguration} update timestamp.
	 */
	@JsonIgnore
	public long getLastTimestampConfigurationUpdate()
	{
		return lastTimestampConfigurationUpdate;
	}

	/**
	 * Set last timestamp update.
	 * 
	 * @param timestamp
	 *            Last {@link Device} update timestamp.
	 */
	@JsonIgnore
	public void setLastTimestampUpdate(long timestamp)
	{
		lastTimestampUpdate = timestamp > 0 ? Math.max(lastTimestampUpdate, timestamp) : lastTimestampUpdate;
	}

	/**
	 * Set last timestamp update.
	 * 
	 * @param timestamp
	 *            Last {@link DeviceInformation} update timestamp.
	 */
	@JsonIgnore
	public void setLastTimestampInformationUpdate(long timestamp)
	{
		lastTimestampInformationUpdate = timestamp > 0 ? Math.max(lastTimestampInformationUpdate, timestamp) : lastTimestampInformationUpdate;
		setLastTimestampUpdate(lastTimestampInformationUpdate);
	}

	/**
	 * Set last timestamp update.
	 * 
	 * @param timestamp
	 *            Last {@link DeviceStatus} update timestamp.
	 */
	@JsonIgnore
	public void setLastTimestampStatusUpdate(long timestamp)
	{
		lastTimestampStatusUpdate = timestamp > 0 ? Math.max(lastTimestampStatusUpdate, timestamp) : lastTimestampStatusUpdate;
		setLastTimestampUpdate(lastTimestampStatusUpdate);
	}

	/**
	 * Set last timestamp update.
	 * 
	 * @param timestamp
	 *            Last {@link DeviceAlarms} update timestamp.
	 */
	@JsonIgnore
	public void setLastTimestampAlarmsUpdate(long timestamp)
	{
		lastTimestampAlarmsUpdate = timestamp > 0 ? Math.max(lastTimestampAlarmsUpdate, timestamp) : lastTimestampAlarmsUpdate;
		setLastTimestampUpdate(lastTimestampAlarmsUpdate);
	}

	/**
	 * Set last timestamp update.
	 * 
	 * @param timestamp
	 *            Last {@link DeviceConfiguration} update timestamp.
	 */
	@JsonIgnore
	public void setLastTimestampConfigurationUpdate(long timestamp)
	{
		lastTimestampConfigurationUpdate = timestamp > 0 ? Math.max(lastTimestampConfigurationUpdate, timestamp) : lastTimestampConfigurationUpdate;
		setLastTimestampUpdate(lastTimestampConfigurationUpdate);
	}

	/**
	 * List active alarms.
	 * 
	 * Map of the public {@link DeviceAlarms} fields whose JSON name starts
	 * with "Alarm" and whose timestamp is set, keyed by that name.
	 * 
	 * @return List of alarms.
	 */
	@JsonIgnore
	public Map listAlarms()
	{
		Map<String, Long> result = new HashMap<>();

		Object object = getDeviceAlarms();

		// Only public fields are read, inherited ones included, and only those whose JSON name
		// starts with "Alarm", case-sensitively. Alarms must be non-null. The getClass call sits
		// outside the try.
		for (Field field : getDeviceAlarms().getClass().getFields())
			try
				{
					if (field.isAnnotationPresent(JsonProperty.class))
						{
							String annotationValue = field.getAnnotation(JsonProperty.class).value();

							if (annotationValue.indexOf("Alarm") == 0)
								{
									field.setAccessible(true);
									Object value = field.get(object);
									// A field that is not a long fails the cast and is skipped by
									// the empty catch. Only alarms with a positive timestamp are
									// listed.
									if ((long) value > 0)
										result.put(annotationValue, (long) value);
								}
						}
				}
			catch (Exception Ex)
				{

				}

		return result;
	}

	/**
	 * Get value from specified {@link DeviceAlarms} attribute 'fieldName'.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @return Alarm timestamp.
	 */
	@JsonIgnore
	public long getAlarm(String fieldName)
	{
		return getDeviceAlarms().getAlarm(fieldName);
	}

	/**
	 * Call {@link #setAlarm(String, boolean, long)} with the current time.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @param value
	 *            Value true or false.
	 */
	@JsonIgnore
	public void setAlarm(String fieldName, boolean value)
	{
		// The alarm is stamped with the current wall-clock time.
		setAlarm(fieldName, value, System.currentTimeMillis());
	}

	/**
	 * Set value to the {@link DeviceAlarms} attribute, message set to null.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @param timestamp
	 *            Timestamp milisecond.
	 */
	@JsonIgnore
	public void setAlarm(String fieldName, long timestamp)
	{
		setAlarm(fieldName, timestamp, null);
	}

	/**
	 * Set value to the {@link DeviceAlarms} attribute.
	 * 
	 * Does nothing if the alarm is already in the requested state.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @param timestamp
	 *            Timestamp milisecond.
	 * @param message
	 *            Description for the {@link DeviceAlarms} can be null.
	 */
	@JsonIgnore
	public void setAlarm(String fieldName, long timestamp, String message)
	{
		try
			{
				Object object = getDeviceAlarms();
				// The lookup walks superclasses and may return a private field. An unknown name, a
				// non-long field or null alarms ends in the empty catch, and nothing is changed.
				Field field = getField(fieldName, object.getClass());
				field.setAccessible(true);

				long alarmTimestamp = field.getLong(object);

				// A raised alarm keeps its first timestamp. Raising it again at a later time is
				// ignored, and so is clearing an alarm that is already 0. In both cases neither
				// the message nor the alarms update timestamp changes.
				if (timestamp > 0 && alarmTimestamp > 0)
					return;
				if (timestamp == 0 && alarmTimestamp == 0)
					return;

				field.set(object, timestamp);

				if (message != null)
					{
						// The message field name is derived from the alarm field name, e.g.
						// "alarm_offline" becomes "message_offline". Every "alarm" in the name is
						// replaced. The alarm timestamp has already been written at this point,
						// before the message field is looked up.
						Field fieldMessage = getField(fieldName.replace("alarm", "message"), object.getClass());

						if (timestamp > 0)
							fieldMessage.set(object, message);
						else
							fieldMessage.set(object, "");
					}

				// Clearing passes timestamp 0, so it is stamped with the current time.
				setLastTimestampAlarmsUpdate(timestamp > 0 ? timestamp : System.currentTimeMillis());
			}
		catch (Exception Ex)
			{

			}
	}

	/**
	 * Set value to the {@link DeviceAlarms} attribute.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @param value
	 *            Value true or false.
	 * @param timestamp
	 *            Timestamp milisecond.
	 */
	@JsonIgnore
	public void setAlarm(String fieldName, boolean value, long timestamp)
	{
		// Clearing passes 0 and ignores the given timestamp.
		if (value)
			setAlarm(fieldName, timestamp);
		else
			setAlarm(fieldName, 0L);
	}

	/**
	 * Set value to the {@link DeviceAlarms} attribute.
	 * 
	 * @param fieldName
	 *            Attribute name.
	 * @param value
	 *            Value true or false.
	 * @param timestamp
	 *            Timestamp milisecond.
	 * @param message
	 *            Description for the {@link DeviceAlarms} can be null.
	 */
	@JsonIgnore
	public void setAlarm(String fieldName, boolean value, long timestamp, String message)
	{
		// On clearing, a given message blanks the message field.
		if (value)
			setAlarm(fieldName, timestamp, message);
		else
			setAlarm(fieldName, 0L, message);
	}

	/**
	 * Has {@link Device} any change?
	 * 
	 * @param timestamp
	 *            Date to compare.
	 * 
	 * @return True if {@link Device} was updated after the given timestamp.
	 */
	@JsonIgnore
	public boolean hasChanges(long timestamp) throws Exception
	{
		// The comparison is strict. A device updated exactly at the given timestamp counts as
		// unchanged.
		return lastTimestampUpdate > timestamp;
	}

	@JsonIgnore
	public boolean hasInformationChanges(long timestamp) throws Exception
	{
		return lastTimestampInformationUpdate > timestamp;
	}

	@JsonIgnore
	public boolean hasStatusChanges(long timestamp) throws Exception
	{
		return lastTimestampStatusUpdate > timestamp;
	}

	@JsonIgnore
	public boolean hasAlarmsChanges(long timestamp) throws Exception
	{
		return lastTimestampAlarmsUpdate > timestamp;
	}

	@JsonIgnore
	public boolean hasConfigurationChanges(long timestamp) throws Exception
	{
		return lastTimestampConfigurationUpdate > timestamp;
	}

	/**
	 * Get empty commands for {@link Device}.
	 * 
	 * @return Commands.
	 */
	@JsonIgnore
	public abstract DeviceCommands getDeviceCommandsEmpty();


	/**
	 * Update {@link Device} from source {@link Device}.
	 * 
	 * Copies the timestamps and replaces each part that differs from the
	 * source.
	 * 
	 * @param newdevice
	 *            Source {@link Device} information.
	 * 
	 * @return True if Device has changed information at least in one part.
	 */
	@JsonIgnore
	public boolean updateDevice(Device newdevice) throws Exception
	{
		boolean different = false;
		long timestamp = System.currentTimeMillis();

		if (newdevice == null)
			return false;

		// The source's status and severity are recomputed first, so that derived values are
		// current before the parts are compared.
		newdevice.updateStatus();

		// The source timestamps are copied as they are, not merged by maximum, so these values can
		// go backwards here. Parts that differ below are then stamped with the current time.
		lastTimestampUpdate = newdevice.lastTimestampUpdate;
		lastTimestampInformationUpdate = newdevice.lastTimestampInformationUpdate;
		lastTimestampStatusUpdate = newdevice.lastTimestampStatusUpdate;
		lastTimestampAlarmsUpdate = newdevice.lastTimestampAlarmsUpdate;
		lastTimestampConfigurationUpdate = newdevice.lastTimestampConfigurationUpdate;

		if (newdevice.getDeviceAlarms() != null)
		{
			// The source alarms are prepared before the comparison below, so any changes made here
			// take part in it.
			newdevice.getDeviceAlarms().updateConfiguration();
			
		}

		if (!Serialization.equals(this.information, newdevice.information))
			{
				// The part is taken by reference, so this device and the source now share the same
				// object.
				this.information = newdevice.getDeviceInformation();
				setLastTimestampInformationUpdate(timestamp);
				// Both devices are stamped with the same time, so change checks on either one
				// agree.
				newdevice.setLastTimestampInformationUpdate(timestamp);
				different = true;
			}

		if (!Serialization.equals(this.status, newdevice.status))
			{
				this.status = newdevice.status;
				setLastTimestampStatusUpdate(timestamp);
				newdevice.setLastTimestampStatusUpdate(timestamp);
				different = true;
			}

		if (!Serialization.equals(this.alarms, newdevice.alarms))
			{
				this.alarms = newdevice.getDeviceAlarms();
				setLastTimestampAlarmsUpdate(timestamp);
				newdevice.setLastTimestampAlarmsUpdate(timestamp);
				different = true;
			}

		if (!Serialization.equals(this.configuration, newdevice.configuration))
			{
				this.configuration = newdevice.configuration;
				setLastTimestampConfigurationUpdate(timestamp);
				newdevice.setLastTimestampConfigurationUpdate(timestamp);
				different = true;
			}
		updateDeviceRealtime(newdevice.getDeviceRealtime());


		// Status and severity are recomputed here from the alarms this device now holds.
		updateStatus();

		return different;
	}

	/**
	 * Update realtime information for {@link Device}.
	 * 
	 * Replaces the realtime information if it differs from the source.
	 * 
	 * @param newrealtime
	 *            Source {@link Device} Realtime.
	 * 
	 * @return True if realtime information was replaced.
	 */
	@JsonIgnore
	public boolean updateDeviceRealtime(DeviceRealtime newrealtime) throws Exception
	{
		// A null source leaves the current realtime part untouched.
		if (newrealtime == null)
			return false;

		if (!Serialization.equals(getDeviceRealtime(), newrealtime))
			{
				realtime = newrealtime;
				// The replaced realtime part is stamped with the current time, not with the
				// source's time.
				realtime.setLastTimestampUpdate(System.currentTimeMillis());
				return true;
			}

		return false;
	}

	/**
	 * Recompute status code and alarm severity from the current alarms.
	 */
	@JsonIgnore
	private void updateStatus()
	{
		try
			{
				int statusCode = 8;
				int severityCode = getDeviceAlarms().getServerityAlarm();
				DeviceAlarms alarms = getDeviceAlarms();


				// Priority runs from disabled (5) to simulated (6), offline (7), invalid (4), then
				// any severity (3), else 1. An earlier flag hides the later ones. If alarms is
				// null, the empty catch leaves status and severity untouched.
				if (alarms.alarm_disabled > 0)
					statusCode = 5;
				else if (alarms.alarm_simulated > 0)
					statusCode = 6;
				else if (alarms.alarm_offline > 0)
					statusCode = 7;
				else if (alarms.alarm_invalid > 0)
					statusCode = 4;
				else if (severityCode != 0)
					statusCode = 3;
				else
					statusCode = 1;


				if (this.getDeviceStatus() != null)
					this.getDeviceStatus().status = statusCode;
				if (this.getDeviceAlarms() != null)
					this.getDeviceAlarms().severity = severityCode;
			}
		catch (Exception Ex)
			{

			}
	}


	@Override
	@JsonIgnore
	public String toString()
	{
		try
			{
				// The name is preferred, then the identifier. "?" is returned when both are null
				// or information is missing.
				if (getDeviceInformation().name != null)
					return getDeviceInformation().name;
				else if (getDeviceInformation().getIdentifier() != null)
					return getDeviceInformation().getIdentifier();
			}
		catch (Exception Ex)
			{
			}
		return new String("?");
	}

	/**
	 * Get field by name from class.
	 * 
	 * @param fieldName
	 *            Name of the field.
	 * @param clazz
	 *            Class which contains field.
	 * 
	 * @return Field or null.
	 */
	@JsonIgnore
	public static Field getField(String fieldName, Class<?> clazz)
	{
		// The search goes from the most derived class up to, but not including, Object. A field
		// declared in a subclass hides one with the same name further up. Returns null when
		// nothing matches.
		while (clazz != null && clazz != Object.class)
			{
				for (Field field : clazz.getDeclaredFields())
					if (field.getName().equals(fieldName))
						return field;

				clazz = clazz.getSuperclass();
			}

		return null;
	}

	/**
	 * Return formatted date based on the {@link System#currentTimeMillis()}
	 * format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" with GMT time-zone.
	 * 
	 * @param timestamp
	 *            Timestamp date.
	 * 
	 * @return String formatted date {@link System#currentTimeMillis()} format.
	 */
	@JsonIgnore
	public static String getDate(long timestamp)
	{
		// A new formatter is built on each call, because SimpleDateFormat is not thread-safe. The
		// 'Z' is a literal and the zone is GMT, e.g. 1000 formats as "1970-01-01T00:00:01.000Z".
		SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return ISO8601DATEFORMAT.format(timestamp);
	}

	/**
	 * Get timestamp based on {@link System#currentTimeMillis()} from string
	 * date.
	 * 
	 * @param date
	 *            String date.
	 * 
	 * @return Timestamp or 0 if date is invalid.
	 */
	@JsonIgnore
	public static long getTimestamp(String date)
	{
		try
			{
				SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
				// A null or non-matching string throws and yields 0, which callers treat as "not
				// set".
				return ISO8601DATEFORMAT.parse(date).getTime();
			}
		catch (Exception Ex)
			{

			}
		return 0;
	}

	/**
	 * Validate date format.
	 */
	@JsonIgnore
	public static boolean isValidDate(String date)
	{
		try
			{
				SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				ISO8601DATEFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
				ISO8601DATEFORMAT.parse(date).getTime();
				return true;
			}
		catch (Exception Ex)
			{

			}
		return false;
	}
	
	
	/**
	 * Sort devices by class names and device number from {@link DeviceInformation#getNumberFormatted(String)}.
	 */
	@JsonIgnore
	public static void sortByClassNameNumber(List<Device> ldevice)
	{
		Collections.sort(ldevice, new Comparator<Device>()
		{

			@Override
			public int compare(Device d1, Device d2)
			{
				try 
				{
					// The number is zero-padded to five digits, so the string order matches the
					// number order within one class. For example, 7 gives "00007", which sorts
					// before 12 as "00012". Devices without information sort by class name alone.
					String s1=d1.getDeviceInformation()==null ? d1.getClassName() : d1.getClassName()+d1.getDeviceInformation().getNumberFormatted("%1$05d");
					String s2=d2.getDeviceInformation()==null ? d2.getClassName() : d2.getClassName()+d2.getDeviceInformation().getNumberFormatted("%1$05d");
					return s1.compareTo(s2);
				} 
				catch (Exception e) 
				{
					// On any failure the first device is reported as smaller, whatever the order
					// of the arguments.
					return -1;
				}
			}							
		});
	}
	

	/**
	 * Sort devices by order {@link DeviceInformation#number}.
	 */
	@JsonIgnore
	public static void sortByNumber(Device[] ldevice)
	{
		Arrays.sort(ldevice, new Comparator<Device>()
		{
			@Override
			public int compare(Device device1, Device device2)
			{
				try 
				{
					// A device with missing information compares equal to any other device.
					return Integer.compare(device1.information.number, device2.information.number);
				} 
				catch (Exception e) 
				{
					return 0;
				}
			}			
		});
	}
	
	@JsonIgnore
	public static void sortByClass(List<Class> lclass)
	{
		Collections.sort(lclass, new Comparator<Class>()
		{

			@Override
			public int compare(Class class1, Class class2)
			{
				try 
				{
					// The order is by fully qualified class name, so the package decides the order
					// before the simple name.
					return class1.getName().compareTo(class2.getName());
				} 
				catch (Exception e) 
				{
					return 0;
				}
			}							
		});
	}

	@JsonIgnore
	public DeviceCommands cloneCommands(DeviceCommands commands) throws SerializationException
	{
		return (DeviceCommands) Serialization.clone(commands);
	}

	@JsonIgnore
	public InteropResponse invoke(String methodName, InteropParameters parameters) throws SerializationException
	{
		// Uses a default timeout of 5000 and the regular server address.
		return invoke(methodName, parameters, 5000);
	}

	@JsonIgnore
	public InteropResponse invoke(String methodName, InteropParameters parameters, int timeout) throws SerializationException
	{
		return invoke(methodName, parameters, timeout, false);
	}

	@JsonIgnore
	public InteropResponse invoke(String methodName, InteropParameters parameters, int timeout, boolean externalAccess) throws SerializationException
	{
		// The "device" parameter is added to the caller's parameters object, which is modified in
		// place.
		parameters.addParameter(new InteropParameter("device", getIdentifier()));
		
		InteropResponse response = null;

		try
			{
				// externalAccess selects the external address and port instead of the regular
				// server address.
				if (!externalAccess)
					response = (InteropResponse) Serialization.invoke(methodName, parameters, getDeviceInformation().serverAddress, getDeviceInformation().serverPort, timeout);
				else
					response = (InteropResponse) Serialization.invoke(methodName, parameters, getDeviceInformation().serverAddressExternal, getDeviceInformation().serverPortExternal, timeout);
			}
		catch (IOException e)
			{
				// Only IOException is wrapped. Other exceptions from the call pass through
				// unchanged.
				throw new SerializationException(e.getMessage());
			}

		
		
		return response;
	}
	
	@JsonIgnore
	public void invokeAsync(String methodName, InteropParameters parameters, int timeout)
	{
		invokeAsync(methodName, parameters, timeout, false, null);
	}
	
	@JsonIgnore
	public void invokeAsync(String methodName, InteropParameters parameters, int timeout, DeviceInvokeListener listener)
	{
		invokeAsync(methodName, parameters, timeout, false, listener);
	}
	
	@JsonIgnore
	public void invokeAsync(String methodName, InteropParameters parameters, int timeout, boolean externalAccess)
	{
		invokeAsync(methodName, parameters, timeout, externalAccess, null);
	}
	

	@JsonIgnore
	public void invokeAsync(String methodName, InteropParameters parameters, int timeout, boolean externalAccess, DeviceInvokeListener listener)
	{
		// Each asynchronous call gets its own single-thread executor. The task shuts it down when
		// it finishes, so no thread is left waiting for more work.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		executor.submit(() -> 
		{
			try 
			{
				InteropResponse response=invoke(methodName, parameters, timeout, externalAccess);
				
				if (listener!=null)
					listener.response(response);					
			}
			catch(SerializationException exception)
			{
				// A SerializationException reaches the listener as it is. Any other exception is
				// wrapped into one. Without a listener, results and errors are dropped.
				if (listener!=null)
					listener.exception(exception);					
			}
			catch(Exception exception)
			{
				if (listener!=null)
					listener.exception(new SerializationException(exception.getMessage(), exception));					
			}
			executor.shutdown();
		});
	}

	@Override
	public abstract void accept(Visitor visitor);

	@Override
	public abstract void accept(Visitor visitor, DeviceCommands commands);
}
