/*
 * Extends the common listener with device operations. get() and set() read the "operation"
 * parameter, handle the colors operations here and pass every other name to the parent class.
 * Devices are found in the shared model through the "device" parameter. Controller operations also
 * require a ControllerController driver to be registered for that device. Failures reach the
 * caller as a SerializationException that carries the message of the original exception.
 */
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

		try
		{
			// A missing operation parameter throws here and is wrapped below like any other
			// failure.
			if (operation.equals("getDeviceRealtime")) return response(device(parameters).getDeviceRealtime());
			// Traffic data measured after "timestamp" (milliseconds, 0 when left out).
			if (operation.equals("getRealtimeTrafficData")) return response(controller(parameters).getRealtimeTrafficData(parameters.hasParameter("timestamp") ? Long.parseLong(String.valueOf(parameters.getParameterValue("timestamp"))) : 0));
			if (operation.equals("readAllTables")) return response(controller(parameters).readAllTables());
		}
		catch (SerializationException exception)
		{
			// Rethrown unchanged, so a SerializationException is never wrapped twice.
			throw exception;
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}

		// Reached only when no colors operation matched and nothing threw.
		return super.get(parameters);
	}

	@Override
	public InteropResponse set(InteropParameters parameters) throws SerializationException
	{
		String operation = (String) parameters.getParameterValue("operation");

		try
		{
			// The body is the M_ControllerConfiguration to write.
			if (operation.equals("writeAllTables"))
			{
				// The body text is deserialized before writeAllTables runs, so a body that does
				// not deserialize fails before any table is written.
				controller(parameters).writeAllTables((M_ControllerConfiguration) Serialization.deserialize(M_ControllerConfiguration.class, (String) parameters.getParameterValue("body-content")));
				return new InteropResponse();
			}
			// The M_ControllerCommands of "body-content" to the subcontroller; each action is kept by the model as it is made.
			if (operation.equals("sendCommands")) return response(controller(parameters).sendCommands(Integer.parseInt(String.valueOf(parameters.getParameterValue("subcontroller"))), parameters));
		}
		catch (SerializationException exception)
		{
			throw exception;
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}

		return super.set(parameters);
	}

	private Device device(InteropParameters parameters) throws SerializationException
	{
		Device device = Shared.model.getDevice(String.valueOf(parameters.getParameterValue("device")));
		// The message is translated into the configured language and names the requested device.
		if (device == null) throw new SerializationException(Shared.getMessage("Device not found") + ": " + parameters.getParameterValue("device"));
		return device;
	}

	/**
	 * The driver of the device.
	 */
	private ControllerController controller(InteropParameters parameters) throws SerializationException
	{
		// Fails when the device exists but has no driver, or when its driver is not a
		// ControllerController.
		if (Shared.getDeviceController(device(parameters).getIdentifier()) instanceof ControllerController controller) return controller;
		throw new SerializationException(Shared.getMessage("Device not controlled") + ": " + parameters.getParameterValue("device"));
	}
}
