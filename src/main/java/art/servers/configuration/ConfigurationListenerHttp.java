package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An HTTP or HTTPS listener: its port, the Basic credentials of /get (read) and /set (write)
 * when set, the JKS keystore of HTTPS and the lifetime of a /login token in seconds (0 never
 * expires).
 */
public class ConfigurationListenerHttp
{
	@JsonProperty("Port")
	public int port = 0;

	@JsonProperty("Read user")
	public String readUser = null;

	@JsonProperty("Read password")
	public String readPassword = null;

	@JsonProperty("Write user")
	public String writeUser = null;

	@JsonProperty("Write password")
	public String writePassword = null;

	@JsonProperty("Keystore location")
	public String keystoreLocation = null;

	@JsonProperty("Keystore password")
	public String keystorePassword = null;

	@JsonProperty("Token expiration time")
	public long tokenExpirationTime = 0;
}
