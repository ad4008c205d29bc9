package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands for a device; each device type extends it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
public class DeviceCommands
{
	/**
	 * Readable lines describing the commands, in the given language.
	 */
	@JsonIgnore
	public List<String> getDescription(String language)
	{
		return new ArrayList<String>();
	}
}
