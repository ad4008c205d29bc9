package art.servers.colorsserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.servers.colorsserver.Shared;

/**
 * Operations of the colors server, beside those of every server: the device is named by the
 * parameter "device".
 */
public class ListenerImplementation extends art.servers.controller.ListenerImplementation
{
	@Override
	public InteropResponse get(InteropParameters parameters) throws SerializationException
	{
		String operation = (String) parameters.getParameterValue("operation");

		if (operation.equals("getDeviceRealtime")) return response(device(parameters).getDeviceRealtime());
		if (operation.equals("getRealtimeTrafficData"))
		{
			// Traffic data measured after "timestamp" (milliseconds, 0 when left out).
			long timestamp = parameters.hasParameter("timestamp") ? Long.parseLong(String.valueOf(parameters.getParameterValue("timestamp"))) : 0;
			try
			{
				return response(controller(parameters).getRealtimeTrafficData(timestamp));
			}
			catch (Exception exception)
			{
				throw new SerializationException(exception.getMessage(), exception);
			}
		}

		if (operation.equals("readAllTables"))
		{
			try
			{
				return response(controller(parameters).readAllTables());
			}
			catch (Exception exception)
			{
				throw new SerializationException(exception.getMessage(), exception);
			}
		}

		return super.get(parameters);
	}

	@Override
	public InteropResponse set(InteropParameters parameters) throws SerializationException
	{
		String operation = (String) parameters.getParameterValue("operation");

		if (operation.equals("writeAllTables"))
		{
			// The body is the M_ControllerConfiguration to write.
			M_ControllerConfiguration configuration = (M_ControllerConfiguration) Serialization.deserialize(M_ControllerConfiguration.class, (String) parameters.getParameterValue("body-content"));
			try
			{
				controller(parameters).writeAllTables(configuration);
				return new InteropResponse();
			}
			catch (Exception exception)
			{
				throw new SerializationException(exception.getMessage(), exception);
			}
		}
		// The M_ControllerCommands of "body-content" to the subcontroller; each action is kept by the model as it is made.
		if (operation.equals("sendCommands")) return response(controller(parameters).sendCommands(Integer.parseInt(String.valueOf(parameters.getParameterValue("subcontroller"))), parameters));

		return super.set(parameters);
	}

	private Device device(InteropParameters parameters) throws SerializationException
	{
		Device device = Shared.model.getDevice(String.valueOf(parameters.getParameterValue("device")));
		if (device == null) throw new SerializationException(Shared.getMessage("Device not found") + ": " + parameters.getParameterValue("device"));
		return device;
	}

	/**
	 * The driver of the device.
	 */
	private ControllerController controller(InteropParameters parameters) throws SerializationException
	{
		if (Shared.getDeviceController(device(parameters).getIdentifier()) instanceof ControllerController controller) return controller;
		throw new SerializationException(Shared.getMessage("Device not controlled") + ": " + parameters.getParameterValue("device"));
	}
}
