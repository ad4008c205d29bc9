/*
 * Reports a VMS's current settings and displayed messages, with the brightness mode given by the
 * three constants. hasMessages and containText both answer false for a null message list instead
 * of failing.
 */
package art.library.model.devices.vms.general;

import art.library.model.devices.DeviceStatus;
import art.library.model.devices.vms.general.status.VmsGeneralStatusMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonRootName("Vms general status")
@JsonPropertyOrder({"Timeout","Blink on","Blink off","Brightness mode","Brightness level","Messages"})
public class VmsGeneralStatus extends DeviceStatus {

	public static final int	BRIGHTNESS_MODE_UNKNOWN	= 0;
	public static final int BRIGHTNESS_MODE_AUTO	= 1;
	public static final int BRIGHTNESS_MODE_MANUAL	= 2;

	@JsonProperty("Timeout")
	public int	timeout	= 0;

	// Both blink times default to 255 until a reading replaces them.
	@JsonProperty("Blink on")
	public float blinkOn = 255;

	@JsonProperty("Blink off")
	public float blinkOff = 255;

	@JsonProperty("Brightness mode")
	public int brightnessMode = BRIGHTNESS_MODE_UNKNOWN;

	@JsonProperty("Brightness level")
	public int brightnessLevel = 0;

	// Defaults to 2.0, unlike the request side, where -1 means not requested.
	@JsonProperty("Message time")
	public float messageTime = 2.0f;

	@JsonProperty("Priority")
	public int	priority = 0;

	@JsonProperty("Messages")
	public List<VmsGeneralStatusMessage> lmessage = null;

	@JsonIgnore
	public boolean hasMessages() {
		if ( this.lmessage == null || this.lmessage.isEmpty()) {
			return false;
		}
		return true;
	}

	@JsonIgnore
	public boolean containText( String text ) {
		// Any exception, whether from a null list or from a message's own check, ends the search
		// with false, even if a later message would have matched.
		try {
			for ( VmsGeneralStatusMessage message : this.lmessage ) {
				if ( message.containText(text)) {
					return true;
				}
			}
		} catch (Exception exception) {
		}
		return false;
	}
	
}
