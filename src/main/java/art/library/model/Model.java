package art.library.model;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.application.Application;
import art.library.utils.synchro.Mutex;

import java.util.ArrayList;
import java.util.List;

/**
 * The live devices of the server and the actions asked of them.
 */
public class Model
{
	private List<Device> ldevice = new ArrayList<Device>();
	private List<DeviceAction> laction = new ArrayList<DeviceAction>();
	private Mutex mutex = new Mutex();

	public Model(List<Device> ldevice)
	{
		this.ldevice.addAll(ldevice);
	}

	public static String getMessage(String language, String text)
	{
		return ModelConfiguration.configuration.getMessage(text);
	}

	public Device[] getDevices()
	{
		mutex.lockRead();
		try
		{
			return ldevice.toArray(new Device[0]);
		}
		finally
		{
			mutex.releaseRead();
		}
	}

	/**
	 * The device with this identifier, or null.
	 */
	public Device getDevice(String identifier)
	{
		for (Device device : getDevices())
			if (device.getIdentifier().equals(identifier)) return device;
		return null;
	}

	public boolean existsDevice(String identifier)
	{
		return getDevice(identifier) != null;
	}

	/**
	 * Applications updated after the timestamp (0 gives all).
	 */
	public Application[] getApplication(long timestamp)
	{
		List<Application> result = new ArrayList<Application>();
		for (Device device : getDevices())
			if (device instanceof Application && device.getLastTimestampUpdate() >= timestamp) result.add((Application) device);
		return result.toArray(new Application[0]);
	}

	/**
	 * Puts the application in place of the one with its identifier.
	 */
	public void updateApplication(Application application)
	{
		mutex.lockWrite();
		try
		{
			for (int i = 0; i < ldevice.size(); i++)
				if (ldevice.get(i).getIdentifier().equals(application.getIdentifier())) ldevice.set(i, application);
		}
		finally
		{
			mutex.releaseWrite();
		}
	}

	/**
	 * Merges the updated copy into the model's device.
	 */
	public void updateDevice(Device device, Device updated) throws Exception
	{
		mutex.lockWrite();
		try
		{
			device.updateDevice(updated);
		}
		finally
		{
			mutex.releaseWrite();
		}
	}

	public void addAction(DeviceAction action)
	{
		mutex.lockWrite();
		try
		{
			laction.add(action);
		}
		finally
		{
			mutex.releaseWrite();
		}
	}
}
