package art.library.model.devices;

/**
 * Internal logger of a device.
 */
public class DeviceLogger
{
}
