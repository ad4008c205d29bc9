/*
 * Holds the server settings as Jackson fills them from JSON keys: application details, a TCP
 * listener, HTTP and HTTPS listeners, the transactions service endpoint, databases and devices.
 * Fields whose key is absent keep the default shown here, so each listener stays null and both
 * lists stay empty.
 */
package art.servers.configuration;

import art.library.model.devices.Device;
import art.library.model.devices.application.ApplicationInformation;
import art.library.persistence.PersistenceDatabaseParameters;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's configuration file.
 */
public class Configuration
{
	@JsonProperty("Application")
	public ApplicationInformation application = new ApplicationInformation();

	@JsonProperty("Listener")
	public ConfigurationListener listener = null;

	@JsonProperty("Listener http")
	public ConfigurationListenerHttp listenerHttp = null;

	/**
	 * ListenerImplementation.login refuses every login while this is null, because tokens come
	 * only from its read and write credentials.
	 */
	@JsonProperty("Listener https")
	public ConfigurationListenerHttp listenerHttps = null;

	/**
	 * ControllerTransactions reaches the transactions service with this address, port and timeout.
	 */
	@JsonProperty("Transactions")
	public ConfigurationListener transactions = null;

	@JsonProperty("Databases")
	public List<PersistenceDatabaseParameters> database = new ArrayList<PersistenceDatabaseParameters>();

	@JsonProperty("Devices")
	public List<Device> ldevice = new ArrayList<Device>();
}
