package art.servers.colorsserver;

import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerInformation;
import art.servers.colorsserver.controller.ControllerConnection;

import java.util.HashMap;

/**
 * State of the colors server: that of every server, and the polling connections to the
 * controllers.
 */
public class Shared extends art.servers.Shared
{
	private static final HashMap<String, ControllerConnection> hconnection = new HashMap<String, ControllerConnection>();

	/**
	 * The started connection to "address:portM", shared by the drivers of that controller; made
	 * on first use from the M_Controller with that address and port (its timeout; CRC for types 2
	 * and 4). Null when no such controller is in the model.
	 */
	public static synchronized ControllerConnection getControllerConnection(String key)
	{
		ControllerConnection connection = hconnection.get(key);
		if (connection != null) return connection;
		for (Device device : model.getDevices())
		{
			if (!(device instanceof M_Controller)) continue;
			M_ControllerInformation information = ((M_Controller) device).getDeviceInformation();
			if (!key.equals(information.address + ":" + information.portM)) continue;
			connection = new ControllerConnection(information.address, information.portM, information.timeout, information.type == 2 || information.type == 4);
			connection.start();
			hconnection.put(key, connection);
			return connection;
		}
		return null;
	}
}
