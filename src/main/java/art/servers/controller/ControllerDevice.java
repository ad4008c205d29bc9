package art.servers.controller;

import art.library.model.devices.Device;

/**
 * A controller that drives one device of the model.
 */
public class ControllerDevice extends Controller
{
	protected Device device = null;

	public ControllerDevice(Device device)
	{
		this.device = device;
	}

	public Device getDevice()
	{
		return device;
	}
}
