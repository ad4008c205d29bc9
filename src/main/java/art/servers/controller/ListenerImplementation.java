package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.servers.Shared;

import java.nio.charset.StandardCharsets;

/**
 * Operations of the server, reached by the TCP listener and the HTTP handlers. A request names
 * its operation in the parameter "operation"; the answer holds the JSON of the result.
 */
public class ListenerImplementation
{
	public InteropResponse get(InteropParameters parameters) throws SerializationException
	{
		String operation = (String) parameters.getParameterValue("operation");

		if (operation.equals("getDevices")) return response(Shared.model.getDevices());
		if (operation.equals("getApplication")) return response(Shared.controllerStatus.getApplication());

		throw unknownOperation(operation);
	}

	public InteropResponse set(InteropParameters parameters) throws SerializationException
	{
		throw unknownOperation((String) parameters.getParameterValue("operation"));
	}

	public InteropResponse login(InteropParameters parameters) throws SerializationException
	{
		throw unknownOperation("login");
	}

	public InteropResponse artic(InteropParameters parameters) throws SerializationException
	{
		throw unknownOperation((String) parameters.getParameterValue("operation"));
	}

	public InteropResponse session(InteropParameters parameters) throws SerializationException
	{
		throw unknownOperation((String) parameters.getParameterValue("operation"));
	}

	public InteropResponse gis(String query) throws SerializationException
	{
		throw unknownOperation("gis");
	}

	/**
	 * The answer of an operation: the JSON of its result.
	 */
	protected InteropResponse response(Object result) throws SerializationException
	{
		return new InteropResponse(Serialization.toString(result).getBytes(StandardCharsets.UTF_8));
	}

	protected SerializationException unknownOperation(String operation)
	{
		return new SerializationException(Shared.getMessage("Unknown operation") + ": " + operation);
	}
}
