/*
 * Holds server-wide state in static fields that a server's main method fills at startup and the
 * other parts read. Nothing here creates them, so each stays null until it is set. Device lookups
 * scan lcontroller for the ControllerDevice whose device identifier matches.
 */
package art.servers;

import art.library.model.Model;
import art.library.model.ModelConfiguration;
import art.library.model.devices.Device;
import art.library.utils.log.Logger;
import art.servers.configuration.Configuration;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.gui.ServerWindow;

import java.util.List;

/**
 * State shared by every part of a server.
 */
public class Shared
{
	public static Configuration configuration = null;
	public static Logger logger = null;
	public static Model model = null;
	public static ControllerStatus controllerStatus = null;
	public static List<Controller> lcontroller = null;
	public static ControllerListener controllerListener = null;
	public static ControllerTransactions controllerTransactions = null;
	public static ServerWindow window = null;

	/**
	 * Volatile, so a change made by one thread is seen at once by the others.
	 */
	private static volatile boolean serverEnabled = false;

	public static boolean isServerEnabled()
	{
		return serverEnabled;
	}

	public static void setServerEnabled(boolean enabled)
	{
		serverEnabled = enabled;
	}

	public static String getMessage(String text)
	{
		// Returns the text in the configured language; the two-argument form below takes the
		// language as a parameter.
		return ModelConfiguration.configuration.getMessage(text);
	}

	public static String getMessage(String language, String text)
	{
		return Model.getMessage(language, text);
	}

	/**
	 * The controller that drives the device with this identifier, or null.
	 */
	public static ControllerDevice getDeviceController(String identifier)
	{
		// Linear scan in list order where the first match wins; lcontroller must be set before
		// this is called, or the loop throws NullPointerException.
		for (Controller controller : lcontroller)
			if (controller instanceof ControllerDevice && ((ControllerDevice) controller).getDevice().getIdentifier().equals(identifier)) return (ControllerDevice) controller;
		return null;
	}

	public static boolean existsDeviceController(Device device)
	{
		return getDeviceController(device.getIdentifier()) != null;
	}
}
