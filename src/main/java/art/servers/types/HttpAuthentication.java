/*
 * Holds HTTP login credentials and token timing, and turns them into an encrypted, URL-encoded
 * token. The constructor stamps creation and expiration before serializing, so the token carries
 * them. isTokenValid first checks idle time since lastRequestTimestamp, then the expiration.
 */
package art.servers.types;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.user.User;
import art.library.utils.licence.Licence;
import art.servers.Shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@JsonPropertyOrder({ "Username", "Password", "Creation", "Expiration", "Inactivity" })
public class HttpAuthentication
{
  @JsonProperty("Username")
  public String username = null;

  @JsonProperty("Password")
  public String password = null;

  @JsonProperty("Creation")
  public long tokenCreationTimestamp = 0;

  @JsonProperty("Expiration")
  public long tokenExpirationTimestamp = 0;

  @JsonProperty("Inactivity")
  public long inactivity = 300;

  
  @JsonIgnore
  public String token = null;

  @JsonIgnore
  public User user = null;

  @JsonIgnore
  public long lastRequestTimestamp = 0;

  
  public HttpAuthentication()
  {}

  @JsonIgnore
  public HttpAuthentication(String username, String password) throws Exception
  {
    this.username = username;
    this.password = password;
    this.tokenCreationTimestamp = System.currentTimeMillis();
    // The configured lifetime is in seconds, so 3600 adds 3,600,000 ms; a lifetime of 0 makes
    // expiration equal creation, which isTokenValid treats as never expiring.
    this.tokenExpirationTimestamp = this.tokenCreationTimestamp + (Shared.configuration.listenerHttps.tokenExpirationTime * 1000L);
    // Only the five JsonProperty fields are serialized; token, user and lastRequestTimestamp are
    // ignored.
    this.token = URLEncoder.encode(Licence.encrypt(Serialization.toString(this)), StandardCharsets.UTF_8.toString());
  }

  @JsonIgnore
  public boolean isTokenValid() throws Exception
  {
    // A token whose expiration equals its creation never expires
    if (this.tokenExpirationTimestamp == this.tokenCreationTimestamp)
    {
      return true;
    }
    
    // Zero means no request was recorded, so the idle check is skipped.
    if (lastRequestTimestamp > 0)
    {
      long lastRequestDiff = System.currentTimeMillis() - this.lastRequestTimestamp;
      // Inactivity is in seconds: with 300, more than 300,000 ms idle fails.
      if (lastRequestDiff > this.inactivity * 1000)
      {
        return false;
      }
    }
    
    // Still valid at exactly the expiration millisecond.
    return (System.currentTimeMillis() > this.tokenExpirationTimestamp) ? false : true;
  }

}
