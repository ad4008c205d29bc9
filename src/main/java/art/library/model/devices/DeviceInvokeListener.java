package art.library.model.devices;

import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;

/**
 * Receives the answer of an asynchronous Device.invokeAsync call.
 */
public interface DeviceInvokeListener
{
	public void response(InteropResponse response);

	public void exception(SerializationException exception);
}
