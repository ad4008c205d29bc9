package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A TCP listener: the port it listens on, its accept timeout (ms) and the most connections it
 * keeps; address and external address are where clients find it.
 */
public class ConfigurationListener
{
	@JsonProperty("Address")
	public String address = null;

	@JsonProperty("Port")
	public int port = 0;

	@JsonProperty("Address external")
	public String addressExternal = null;

	@JsonProperty("Port external")
	public int portExternal = 0;

	@JsonProperty("Timeout")
	public int timeout = 0;

	@JsonProperty("Connections")
	public int connections = 100;
}
