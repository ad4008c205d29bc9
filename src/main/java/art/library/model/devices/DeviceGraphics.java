package art.library.model.devices;

/**
 * Graphics of a device, bound to the device it draws.
 */
public class DeviceGraphics
{
	protected Device device = null;

	public DeviceGraphics(Device device)
	{
		this.device = device;
	}
}
