package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.types.HttpAuthentication;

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

	/**
	 * The token of the read or write user of the HTTPS listener configuration, as text; the body
	 * holds the credentials, {"Username","Password"}. Other credentials are refused.
	 */
	public InteropResponse login(InteropParameters parameters) throws Exception
	{
		HttpAuthentication credentials = (HttpAuthentication) Serialization.deserialize(HttpAuthentication.class, (String) parameters.getParameterValue("body-content"));
		ConfigurationListenerHttp configuration = Shared.configuration.listenerHttps;

		if (configuration == null || credentials.username == null || credentials.password == null
			|| !((credentials.username.equals(configuration.readUser) && credentials.password.equals(configuration.readPassword))
				|| (credentials.username.equals(configuration.writeUser) && credentials.password.equals(configuration.writePassword))))
			throw new SerializationException(Shared.getMessage("Authentication error"));

		return new InteropResponse(new HttpAuthentication(credentials.username, credentials.password).token);
	}

	/**
	 * The operations of get and set, for the holder of a token from login.
	 */
	public InteropResponse artic(InteropParameters parameters) throws SerializationException
	{
		return getOrSet(parameters);
	}

	/**
	 * The operations of get and set, for the holder of a session of the transactions service.
	 */
	public InteropResponse session(InteropParameters parameters) throws SerializationException
	{
		return getOrSet(parameters);
	}

	/**
	 * Records a GIS request; its caller waits for no answer.
	 */
	public InteropResponse gis(String query) throws SerializationException
	{
		Shared.logger.saveAnnotation(Shared.getMessage("GIS"), query);
		return new InteropResponse();
	}

	/**
	 * The operation as get answers it, or as set does when get does not know it.
	 */
	private InteropResponse getOrSet(InteropParameters parameters) throws SerializationException
	{
		try
		{
			return get(parameters);
		}
		catch (UnknownOperationException exception)
		{
			return set(parameters);
		}
	}

	/**
	 * The answer of an operation: the JSON of its result.
	 */
	protected InteropResponse response(Object result) throws SerializationException
	{
		return new InteropResponse(Serialization.toString(result).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The error for an operation get or set does not know; artic and session then try set.
	 */
	protected SerializationException unknownOperation(String operation)
	{
		return new UnknownOperationException(Shared.getMessage("Unknown operation") + ": " + operation);
	}

	private static class UnknownOperationException extends SerializationException
	{
		UnknownOperationException(String message)
		{
			super(message);
		}
	}
}
