package art.library.model.devices.vms.general.status;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * One message a VMS shows, as the text lines on the sign.
 */
@JsonRootName("Vms general status message")
public class VmsGeneralStatusMessage
{
	@JsonProperty("Lines")
	public List<String> llines = null;

	/**
	 * True when one of the lines contains the text.
	 */
	@JsonIgnore
	public boolean containText(String text)
	{
		if (llines == null) return false;
		for (String line : llines)
			if (line != null && line.contains(text)) return true;
		return false;
	}
}
