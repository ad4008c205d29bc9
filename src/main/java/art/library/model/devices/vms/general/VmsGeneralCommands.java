/*
 * Describes a command request for a VMS: each field holds a requested setting or a negative
 * sentinel meaning not requested. getDescription turns the requested settings into readable lines
 * through Model.getMessage. update copies all fields from another request, and clear reuses update
 * with a fresh instance to restore the sentinels.
 */
package art.library.model.devices.vms.general;

import art.library.model.Model;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.vms.general.commands.VmsGeneralCommandsMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName("Vms general commands")
@JsonPropertyOrder({"Timeout","Blink on","Blink off","Reset","Brightness","Sequence","Priority","Message time"})
public class VmsGeneralCommands extends DeviceCommands {
	
    public VmsGeneralCommands() {
    }
    
	// Printed as minutes; a negative value means not requested.
	@JsonProperty("Timeout")
	public int	timeout	= -1;

	@JsonProperty("Blink on")
	public float blinkOn = -1;

	@JsonProperty("Blink off")
	public float blinkOff = -1;

	@JsonProperty("Reset")
	public int reset = -1;

	@JsonProperty("Flash")
	public int flash = -1;

	// Described in tenths of a second: 25 prints 2.5 s, and values below 2 produce no line.
	@JsonProperty("Flash frequency")
	public int flashFrequency = -1;

	// -2 means no brightness request, -1 means automatic, and 0 or more is a manual level printed
	// with a percent sign.
	@JsonProperty("Brightness")
	public int brightness = -2;

	@JsonProperty("Sequence")
	public List<VmsGeneralCommandsMessage> sequence = null;
	
	// Copied by update but never described.
	@JsonProperty("Priority")
	public int	priority = -1;

	@JsonProperty("Message time")
	public float messageTime = -1;

	@JsonIgnore
	public List<String> getOperation( String language ) {
		return getDescription( language );
	}
	
	@Override
	@JsonIgnore
	public List<String> getDescription( String language ) {
		// Lines come out in a fixed order (brightness, timeout, blink times, message time, reset,
		// flash, frequency, on or off), whatever the field order.
		List<String> result = new ArrayList<String>();
		
		if ( this.brightness == -1 ) {
			result.add( Model.getMessage( language, "Brightness auto") );
		} else if ( this.brightness >= 0 ) {
			result.add( Model.getMessage( language, "Brightness manual") + ", " +
					Model.getMessage( language, "Level") + " " + this.brightness + Model.getMessage( language, "%") );
		}

		if ( this.timeout >= 0 ) {
			result.add( Model.getMessage( language, "Communications timeout") + " " + this.timeout + " " + Model.getMessage(language, "minutes" ));
		}

		if ( this.blinkOn >= 0 ) {
			result.add( Model.getMessage( language, "Blink on time") + " " + this.blinkOn + " s");
		}

		if ( this.blinkOff >= 0 ) {
			result.add( Model.getMessage( language, "Blink off time") + " " + this.blinkOff + " s");
		}
		
		// Zero is skipped here, unlike the blink times, which accept 0.
		if ( this.messageTime > 0 ) {
			result.add( Model.getMessage( language, "Message time") + " " + this.messageTime + " s");
		}
		
		// Only reset value 1 yields a line; any other value is silent.
		switch ( this.reset ) {
			case 1	: { result.add( Model.getMessage( language, "Reset" ) );
			} break;
		}
		
		// Flash 0 and 1 map to deactivate and activate; other values, including the -1 default,
		// add nothing.
		switch ( this.flash ) {
			case 0 	: { result.add( Model.getMessage( language, "Deactivate flash" ) );
			} break;
			case 1 	: { result.add( Model.getMessage( language, "Activate flash" ) );
			} break;
		}

		if ( this.flashFrequency >= 2 ) {
			result.add( Model.getMessage( language, "Flash frequency") + " " + this.flashFrequency / 10.0f  + " s");
		}

		// A null sequence means no change, an empty list asks to turn off, and a non-empty list
		// asks to turn on.
		if ( this.sequence != null ) {
			if ( this.sequence.size() == 0 ) {
				result.add( Model.getMessage( language, "Turn off"));
			} else {				
				result.add( Model.getMessage( language, "Turn on"));
			}
		}
		
		return result;
	}

	// Resets every field to its not requested value.
	@JsonIgnore
	public void clear() {
		this.update( new VmsGeneralCommands() );
	}

	@JsonIgnore
	public void update( VmsGeneralCommands vmsGeneralCommands ) {
		this.blinkOff = vmsGeneralCommands.blinkOff;
		this.blinkOn = vmsGeneralCommands.blinkOn;
		this.brightness = vmsGeneralCommands.brightness;
		this.reset = vmsGeneralCommands.reset;
		this.timeout = vmsGeneralCommands.timeout;
		// The list is assigned by reference, so both objects share it afterwards.
		this.sequence = vmsGeneralCommands.sequence;
		this.flash = vmsGeneralCommands.flash;
		this.flashFrequency = vmsGeneralCommands.flashFrequency;
		this.priority = vmsGeneralCommands.priority;
		this.messageTime = vmsGeneralCommands.messageTime;
	}

}
