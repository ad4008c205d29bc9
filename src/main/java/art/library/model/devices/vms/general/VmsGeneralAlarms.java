/*
 * Holds one counter per VMS fault, serialized as JSON under readable property names, and turns the
 * counters into a single severity. Only whether a counter is above zero matters. clear resets
 * every counter after the base class clears its own state. getServerityAlarm starts from the base
 * severity and raises it to the level tied to each active alarm. A new alarm field needs an entry
 * in both methods to be reset and scored.
 */
package art.library.model.devices.vms.general;

import art.library.model.devices.DeviceAlarms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Vms general alarms")
@JsonPropertyOrder({"Alarm open door","Alarm configuration","Alarm terminal","Alarm ventilation on",
	"Alarm ventilation failure","Alarm hardware error","Alarm text error","Alarm temperature high",
	"Alarm temperature exceeded","Alarm mains voltage error","Alarm batteries degraded","Alarm power stopped",
	"Alarm batteries low","Alarm batteries disconnected","Alarm heating on","Alarm batteries not totally charged",
	"Alarm red power failure","Alarm green power failure","Alarm blue power failure","Alarm yellow power failure",
	"Alarm white power failure","Alarm led failure","Alarm power failure","Alarm text memory corrupted",
	"Alarm graphic memory corrupted","Alarm photocell failure","Alarm power contactor failure","Alarm start delay condensation",
	"Alarm humidity sensor failure","Alarm temperature","Alarm fan","Alarm voltage","Alarm luminance","Alarm lightning protector"})

public class VmsGeneralAlarms extends DeviceAlarms  {

	// Active when above zero; together with the temperature-exceeded, mains-voltage, power-stopped
	// and voltage alarms it scores 4, second only to the hardware error.
	@JsonProperty("Alarm abnormal state")
	public long	alarm_abnormal_state = 0;

	@JsonProperty("Alarm open door")
	public long	alarm_open_door = 0;

	@JsonProperty("Alarm configuration")
	public	long	alarm_configuration	= 0;

	@JsonProperty("Alarm terminal")
	public long alarm_terminal = 0;

	@JsonProperty("Alarm ventilation on")
	public long alarm_ventilation_on = 0;

	@JsonProperty("Alarm ventilation failure")
	public long alarm_ventilation_failure = 0;

	// The only alarm scored 5, the highest level this class assigns.
	@JsonProperty("Alarm hardware error")
	public long	alarm_hardware_error = 0;

	@JsonProperty("Alarm text error")
	public long	alarm_text_error = 0;

	@JsonProperty("Alarm temperature high")
	public long alarm_temperature_high = 0;

	@JsonProperty("Alarm temperature exceeded")
	public long	alarm_temperature_exceeded = 0;

	@JsonProperty("Alarm mains voltage error")
	public long	alarm_mains_voltage_error = 0;

	@JsonProperty("Alarm batteries degraded")
	public long	alarm_batteries_degraded = 0;

	@JsonProperty("Alarm power stopped")
	public long	alarm_power_stopped = 0;

	@JsonProperty("Alarm batteries low")
	public long alarm_batteries_low = 0;

	@JsonProperty("Alarm batteries disconnected")
	public long alarm_batteries_disconnected = 0;
    
	@JsonProperty("Alarm heating on")
	public long alarm_heating_on = 0;

	@JsonProperty("Alarm batteries not totally charged")
	public long alarm_batteries_not_totally_charged = 0;

	@JsonProperty("Alarm red power failure")
	public long	alarm_red_power_failure = 0;
	
	@JsonProperty("Alarm green power failure")
	public	long	alarm_green_power_failure = 0;

	@JsonProperty("Alarm blue power failure")
	public long alarm_blue_power_failure = 0;
 
	@JsonProperty("Alarm yellow power failure")
	public long alarm_yellow_power_failure = 0;

	@JsonProperty("Alarm white power failure")
	public long	alarm_white_power_failure = 0;

	@JsonProperty("Alarm led failure")
	public long	alarm_led_failure = 0;
	
	@JsonProperty("Alarm power failure")
	public long	alarm_power_failure = 0;

	@JsonProperty("Alarm text memory corrupted")
	public long alarm_text_memory_corrupted	= 0;

	@JsonProperty("Alarm graphic memory corrupted")
	public long alarm_graphic_memory_corrupted = 0;

	@JsonProperty("Alarm photocell failure")
	public long	alarm_photocell_failure = 0;

	@JsonProperty("Alarm power contactor failure")
	public long alarm_power_contactor_failure = 0;
    
	@JsonProperty("Alarm start delay condensation")
	public long alarm_start_delay_condensation = 0;
    
	@JsonProperty("Alarm humidity sensor failure")
	public long alarm_humidity_sensor_failure = 0;

	@JsonProperty("Alarm temperature")
	public long	alarm_temperature = 0;

	@JsonProperty("Alarm fan")
	public long	alarm_fan = 0;

	@JsonProperty("Alarm voltage")
	public long	alarm_voltage = 0;

	@JsonProperty("Alarm luminance")
	public long	alarm_luminance = 0;

	@JsonProperty("Alarm lightning protector")
	public long	alarm_lightning_protector = 0;
    
    @Override
	@JsonIgnore
    public void clear() {
    	super.clear();

		// Zeroing is what lets getServerityAlarm drop back to the base value, since each check
		// there fires only on a count above zero.
		alarm_abnormal_state = 0;
    	alarm_open_door = 0;
    	alarm_configuration	= 0;
        alarm_terminal = 0;
        alarm_ventilation_on = 0;
        alarm_ventilation_failure = 0;
    	alarm_hardware_error = 0;
    	alarm_text_error = 0;
        alarm_temperature_high = 0;
    	alarm_temperature_exceeded = 0;
    	alarm_mains_voltage_error = 0;
    	alarm_batteries_degraded = 0;
    	alarm_power_stopped = 0;
        alarm_batteries_low = 0;
        alarm_batteries_disconnected = 0;
        alarm_heating_on = 0;
        alarm_batteries_not_totally_charged = 0;
    	alarm_red_power_failure = 0;
    	alarm_green_power_failure = 0;
        alarm_blue_power_failure = 0;
        alarm_yellow_power_failure = 0;
        alarm_white_power_failure = 0;
    	alarm_led_failure = 0;
    	alarm_power_failure = 0;
        alarm_text_memory_corrupted	= 0;
        alarm_graphic_memory_corrupted = 0;
    	alarm_photocell_failure = 0;
        alarm_power_contactor_failure = 0;
        alarm_start_delay_condensation = 0;
        alarm_humidity_sensor_failure = 0;
    	alarm_temperature = 0;
    	alarm_fan = 0;
    	alarm_voltage = 0;
    	alarm_luminance = 0;
    	alarm_lightning_protector = 0;

    }

	@Override
	@JsonIgnore
    public int getServerityAlarm() {
		// Every step uses Math.max, so the result never falls below the base severity and the
		// order of the checks does not matter; zero or negative counts are ignored. Example: open
		// door (2) and batteries low (3) with a base of 0 give max(0, 2, 3) = 3, and adding a
		// hardware error raises it to 5.
		int result = super.getServerityAlarm();

		if ( this.alarm_abnormal_state > 0 ) {
			result = Math.max(result, 4 );
		}

		if ( this.alarm_open_door > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_configuration > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_terminal > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_ventilation_on > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Ventilation failure scores 3, while ventilation merely on scores 2.
		if ( this.alarm_ventilation_failure > 0 ) {
			result = Math.max(result, 3 );
		}
		
		if ( this.alarm_hardware_error > 0 ) {
			result = Math.max(result, 5 );
		}
		
		if ( this.alarm_text_error > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Temperature high scores 3 and temperature exceeded scores 4, while the plain temperature
		// alarm further down scores only 2.
		if ( this.alarm_temperature_high > 0 ) {
			result = Math.max(result, 3 );
		}
		
		if ( this.alarm_temperature_exceeded > 0 ) {
			result = Math.max(result, 4 );
		}

		if ( this.alarm_mains_voltage_error > 0 ) {
			result = Math.max(result, 4 );
		}
		
		// Battery alarms are graded: degraded and low score 3, while disconnected and not fully
		// charged score 2.
		if ( this.alarm_batteries_degraded > 0 ) {
			result = Math.max(result, 3 );
		}
		
		if ( this.alarm_power_stopped > 0 ) {
			result = Math.max(result, 4 );
		}
		
		if ( this.alarm_batteries_low > 0 ) {
			result = Math.max(result, 3 );
		}
		
		if ( this.alarm_batteries_disconnected > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_heating_on > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_batteries_not_totally_charged > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Each colour power failure scores 2 on its own; several failing together still give 2,
		// because max does not add.
		if ( this.alarm_red_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_green_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_blue_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_yellow_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_white_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}

		if ( this.alarm_led_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_power_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_text_memory_corrupted > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_graphic_memory_corrupted > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Photocell failure is one of the few equipment faults raised to 3.
		if ( this.alarm_photocell_failure > 0 ) {
			result = Math.max(result, 3 );
		}
		
		if ( this.alarm_power_contactor_failure > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_start_delay_condensation > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_humidity_sensor_failure > 0 ) {
			result = Math.max(result, 2 );
		}

		if ( this.alarm_temperature > 0 ) {
			result = Math.max(result, 2 );
		}
		
		if ( this.alarm_fan > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Voltage scores 4 like the mains voltage error, whereas the general power failure scores
		// only 2.
		if ( this.alarm_voltage > 0 ) {
			result = Math.max(result, 4 );
		}
		
		if ( this.alarm_luminance > 0 ) {
			result = Math.max(result, 2 );
		}
		
		// Lightning protector scores 3.
		if ( this.alarm_lightning_protector > 0 ) {
			result = Math.max(result, 3 );
		}
		
		// With no active alarm this is the base severity unchanged.
		return result;
    }
    
}
