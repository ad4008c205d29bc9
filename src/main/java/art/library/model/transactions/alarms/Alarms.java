package art.library.model.transactions.alarms;

import art.library.model.devices.Device;
import art.library.model.devices.user.UserAlarmConfiguration;
import art.library.utils.synchro.Mutex;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@JsonRootName(value="Alarms")
public class Alarms
{
	// Mutex used for mutual exclusion in the access of the map of alarms (Alarm)
	private Mutex mutexMapAlarm = new Mutex();
	/**
	 * Keyed by device class name, device identifier and alarm field name, joined with dots.
	 * Guarded by mutexMapAlarm.
	 */
	private Map <String,Alarm> mAlarm =  new HashMap<String,Alarm>();
	// Mutex used for mutual exclusion in the access of the map of alarms information (AlarmInformation)
	private Mutex mutexMapAlarmInformation = new Mutex();
	/**
	 * Looked up by class name and field name joined with a dot.
	 */
	private Map <String,AlarmInformation> mAlarmInformation =  new HashMap<String,AlarmInformation>();

	@JsonIgnore 
    public void updateAlarms(List<UserAlarmConfiguration> lsessionAlarmConfiguration, List<Device> ldevice)
    {
		// Taken once, so every alarm deactivated in the same pass gets the same deactivation time.
		long timestamp=System.currentTimeMillis();
        try
        {
        	mutexMapAlarm.lockWrite();
        	for (Device device:ldevice)
        	{
	     		List<Field> lfield=new ArrayList<Field>();
	     		// Collects the declared fields of the alarms object's class and of all its
	     		// superclasses.
	     		getFields(device.getDeviceAlarms().getClass().getName(),lfield);
	     		for (Field field:lfield)
	     		{ 
	     			// Only fields named "alarm..." are read. Their long value is the activation
	     			// timestamp, and 0 means off.
	     			if (field.getName().startsWith("alarm"))
	     			{
	     				try
	     				{
	     					long alarmTimestamp=getValue(device.getDeviceAlarms(), field.getName());
	     					String alarmIdentifier=device.getClassName()+"."+device.getIdentifier()+"."+field.getName();
	     					Alarm alarm=mAlarm.get(alarmIdentifier);
	     					if (alarm==null || !alarm.isActive())
	     					{
	     						// An unknown or ended alarm that is currently off is not recorded; one
	     						// raised again replaces the ended one.
	     						if (alarmTimestamp>0)
	     						{
	     							// if alarm not initiated , initiate it
	     							alarm=new Alarm();
	     							alarm.alarmInformation=new AlarmInformation();
	     							alarm.alarmInformation.clazz=device.getClassName();
	     							alarm.alarmInformation.deviceIdentifier=device.getIdentifier();
	     							alarm.alarmInformation.alarmName=field.getName();
	     							// The description is taken from the information map, or is the
	     							// field name when none is found. It is followed by the
	     							// bracketed value of the field with "alarm" replaced by
	     							// "message".
	     							alarm.alarmInformation.description=getAlarmMessage(device.getClassName(),field.getName())+getValueString(device.getDeviceAlarms(), field.getName().replace("alarm","message" ));
	     							alarm.timestampActivation=alarmTimestamp;
	     							mAlarm.put(alarmIdentifier, alarm);  								
	     						}
	     					}
	     					else
	     					{
		     					// if alarm deactivated
		     					if (alarmTimestamp==0 && alarm.isActive())
		     					{
		     						alarm.deactivate(timestamp);
		     					}
	     					}
	     				}
	     				catch (Exception e)
	     				{
	     				
	     				}
	     			}
	     		}
        	}
     		// With an empty session configuration nothing is pruned and no user configuration is
     		// assigned.
     		if (lsessionAlarmConfiguration.size()!=0)
     		{
	     		Iterator<Map.Entry<String,Alarm>> it=mAlarm.entrySet().iterator();
	     		while(it.hasNext())
	     		{
	     			Map.Entry<String,Alarm> entry=it.next();
	     			Alarm alarm=entry.getValue();
	     			// deleting alarms that were removed from the session configuration and assign alarm user configuration
	     			// per sessions if removed the alarm from memory is deleted
	     			boolean deleteEntry=true;
	     			for (UserAlarmConfiguration sessionAlarm:lsessionAlarmConfiguration )
	     			{
	     				// Every alarm without a matching session configuration is dropped. Matched
	     				// alarms take that configuration.
	     				if (sessionAlarm.getIdentifier().equals(alarm.getIdentifier()))
	     				{
	     					deleteEntry=false;
	     					alarm.alarmUserConfiguration=sessionAlarm;
	     					break;
	     				}
	     			}
	     			if (deleteEntry)
	     				it.remove();
	     		}
     		}
        }  
        catch(Exception giveUp) 
        { 
  			Logger.getLogger(Alarms.class.getName()).log(Level.INFO, "", giveUp);
        }
        finally 
        {
        	mutexMapAlarm.releaseWrite();
        }
    }
    
    /**
     * Returns a new list, so changing it does not touch the map; the Alarm objects are shared.
     */
    public List<Alarm> getAlarmsList()
    {
    	mutexMapAlarm.lockRead();
    	try
    	{
    		return new ArrayList<Alarm>(mAlarm.values());
    	}
    	finally
    	{
    		mutexMapAlarm.releaseRead();
    	}
    }
     
	@JsonIgnore
    public static  void getFields(String className,List<Field> lfield)
    {
    	try
    	{
			// getDeclaredFields skips inherited fields, so the recursion walks up until the
			// superclass is null. Any exception ends the walk silently.
			lfield.addAll(Arrays.asList(Class.forName(className).getDeclaredFields()));
			if (Class.forName(className).getSuperclass()!=null)
				getFields(Class.forName(className).getSuperclass().getName(),lfield);
    	}
    	catch (Exception e)
    	{
		
    	}
    }
    
	// reads a long field, first from the superclass and then from the class itself
	@JsonIgnore
    public static long getValue(Object object, String fieldName) throws Exception
    {
    	try
    	{
    		// The superclass is tried first, so a field declared in both classes is read from the
    		// superclass. A missing or non-long field yields 0, which is read as off.
    		Field field=object.getClass().getSuperclass().getDeclaredField(fieldName);
    		field.setAccessible(true);
    		return field.getLong(object);
    	}
    	catch (Exception e)
    	{
    		try
    		{
    			Field field=object.getClass().getDeclaredField(fieldName);
    			field.setAccessible(true);
    			return field.getLong(object);
    		}
    		catch (Exception e1)
    		{
    			return 0;
    		}
    	}
    }
    
	// reads a field as text between brackets, first from the superclass and then from the class itself
	@JsonIgnore
    public static String getValueString(Object object, String fieldName) throws Exception
    {
    	try
    	{
    		Field field=object.getClass().getSuperclass().getDeclaredField(fieldName);
    		field.setAccessible(true);
    		// A null value here throws. The lookup then falls through to the class itself.
    		return " ("+field.get(object).toString()+" )";
    	}
    	catch (Exception e)
    	{
    		try
    		{
    			Field field=object.getClass().getDeclaredField(fieldName);
    			field.setAccessible(true);
    			return " ("+field.get(object)+" )";
    		}
    		catch (Exception e1)
    		{
    			return "";
    		}
    	}
    }

    public String getAlarmMessage(String clazz, String key)
    {
    	// Falls back to the key itself when no description is found. A missing entry throws inside
    	// the try and is swallowed.
    	String result=key;
    	mutexMapAlarmInformation.lockRead();
    	try
    	{
    		AlarmInformation e=mAlarmInformation.get(clazz+"."+key);
    		result= e.description;
    	}
    	catch (Exception eRead)
    	{
    		// key not found
    		
    	}
    	finally
    	{
    		mutexMapAlarmInformation.releaseRead();
    	}
    	return result;
    	
    }
    
    // update internal memory with information passed as argument which maps the alarms identifiers to an alarm description. 
    public void setAlarmsInformation(List<AlarmInformation> alarmsInformation)
    {
    	mutexMapAlarmInformation.lockWrite();
    	try
    	{
    		// Replaces the whole map. Duplicate identifiers make toMap throw, which keeps the
    		// previous map and logs the error.
    		this.mAlarmInformation=alarmsInformation.stream().collect(Collectors.toMap(t->t.getIdentififer(),t->t));
    	}
        catch(Exception giveUp) 
        { 
  			Logger.getLogger(Alarms.class.getName()).log(Level.INFO, "", giveUp);
        }
        finally 
        {
        	mutexMapAlarmInformation.releaseWrite();
        }
    }
}
