package art.library.model.transactions.alarms;

import art.library.model.devices.user.UserAlarmConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Alarm")

public class Alarm
{
	@JsonProperty(value = "Alarm information")
	public AlarmInformation alarmInformation;
	
	@JsonProperty(value = "Alarm user configuration")
	public UserAlarmConfiguration alarmUserConfiguration;

	@JsonProperty("Timestamp activation")
	public long timestampActivation=0;

	@JsonProperty("Timestamp deactivation")
	public long timestampDeactivation=0;

	@JsonProperty("Timestamp disable")
	public long timestampDisable=0;
	
	@JsonProperty("Timestamp validation")
	public long timestampValidation=0;
	
	@JsonProperty("Timestamp confirmation")
	public long timestampConfirmation=0;
	
    
	// used to know if the alarm is active
	@JsonIgnore
    public boolean isActive()
    {
    	// Active means activated and not yet deactivated. Deactivating with 0 leaves the alarm
    	// active.
    	return (timestampActivation>0 && timestampDeactivation==0);
    }

	// used to know if the alarm is enabled
	@JsonIgnore
    public boolean isEnabled()
    {
    	// The default disable timestamp of 0 counts as enabled; only a timestamp at or after now
    	// counts as disabled.
    	return (timestampDisable<System.currentTimeMillis());
    }

	@JsonIgnore
    public boolean wasValidated()
    {
    	// A validation at or before the activation timestamp does not count.
    	return timestampValidation>timestampActivation;
    }

	@JsonIgnore
    public boolean wasConfirmed()
    {
    	return timestampConfirmation>timestampActivation;
    }
    
	// used to know the count down value if the alarm was disabled
	@JsonIgnore
    public int getCountDownDisable()
    {
		if (!isActive() )return 0;
    	// Seconds since disabling, subtracted from the configured delay and floored at 0. With
    	// disableDelay 60 and a disable 45 s ago this gives 15. An active alarm needs
    	// alarmUserConfiguration set, or this throws.
    	long disableTime=(System.currentTimeMillis()-timestampDisable)/1000;
    	return (int)Math.max(0, alarmUserConfiguration.disableDelay-disableTime);
    }
 
    // used to know the count down value if the alarm has to trigger the sound
 	@JsonIgnore
     public int getCountDownSonority()
     {
 		if (!isActive() )return 0;
     	// With soundDelay 30 and activation 10 s ago this gives 20. The result is 0 once the delay
     	// has passed.
     	long activeTime=(System.currentTimeMillis()-timestampActivation)/1000;
     	return (int)Math.max(0,alarmUserConfiguration.soundDelay-activeTime);
 
     }
 	
	// used to know the count down value if the alarm ahs to trigger the notification
	@JsonIgnore
    public int getCountDownNotification()
    {
		if (!isActive() )return 0;
    	long activeTime=(System.currentTimeMillis()-timestampActivation)/1000;
    	return (int)Math.max(0,alarmUserConfiguration.notificationDelay-activeTime);
    }
    
	@JsonIgnore
    public long getDuration()
    {
    	// In milliseconds; while still active it keeps growing with the clock.
    	if (timestampDeactivation > 0)
    		return (timestampDeactivation-timestampActivation);
    	else
    		return (System.currentTimeMillis()-timestampActivation);
    }
    
    @JsonIgnore
    public void deactivate(long timestampDeactivation)
    {
    	this.timestampDeactivation=timestampDeactivation;
    }
    
    @JsonIgnore
    public String getIdentifier()
    {
    	// Without information the identifier is empty, so it matches no configuration identifier
    	// other than an empty one.
    	if (alarmInformation==null)return "";
    	// Same format as the map key built in Alarms.updateAlarms.
    	return alarmInformation.clazz+"."+alarmInformation.deviceIdentifier+"."+alarmInformation.alarmName;
    }
    
    @JsonIgnore
    public String toString()
    {
    	return getIdentifier();
    }
}
