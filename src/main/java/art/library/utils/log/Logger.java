package art.library.utils.log;

import art.library.model.devices.Device;

/**
 * Server log: one dated line per annotation on standard output.
 */
public class Logger
{
	public void saveAnnotation(String group, String message)
	{
		System.out.println(Device.getDate(System.currentTimeMillis()) + " - " + group + " - " + message);
	}
}
