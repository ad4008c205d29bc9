/*
 * Sends set requests to the transactions service. The operation name "set", the parameters and the
 * address, port and timeout of the Transactions configuration are passed to Serialization.invoke,
 * and the result is cast to InteropResponse.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.servers.configuration.ConfigurationListener;

import java.io.IOException;

/**
 * Client of the transactions service, reached over the TCP listener protocol.
 */
public class ControllerTransactions
{
	private ConfigurationListener configuration = null;

	public ControllerTransactions(ConfigurationListener configuration)
	{
		this.configuration = configuration;
	}

	public InteropResponse set(InteropParameters parameters) throws IOException, SerializationException
	{
		// A result of any other type fails here with ClassCastException, which the throws clause
		// does not list.
		return (InteropResponse) Serialization.invoke("set", parameters, configuration.address, configuration.port, configuration.timeout);
	}
}
