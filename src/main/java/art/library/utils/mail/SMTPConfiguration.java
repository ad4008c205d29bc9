/*
 * Jackson-mapped SMTP settings, all held as text. SMTP.send puts server, port, TLS, username and
 * authentication into its session properties, sends from the From address and connects with
 * username and password. It sets the MIME charset only when that value is non-empty.
 */
package art.library.utils.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value="SMTP configuration")
public class SMTPConfiguration {
    public @JsonProperty(value="From") String from;
    public @JsonProperty(value="SMTP server") String smtpServer;
    public @JsonProperty(value="SMTP username") String smtpUsername;
    public @JsonProperty(value="SMTP password") String smtpPassword;
    public @JsonProperty(value="SMTP port") String smtpPort;
    public @JsonProperty(value="SMTP TLS") String smtpTls;
    public @JsonProperty(value="SMTP authentication") String smtpAuthentication;
    public @JsonProperty(value="Mime charset") String mimeCharset;
}
