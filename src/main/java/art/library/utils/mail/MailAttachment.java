package art.library.utils.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One file sent with a MailMessage: its file name and its content.
 */
@JsonRootName(value="Mail attachment")
public class MailAttachment {

    public @JsonProperty(value="Name") String name;
    public @JsonProperty(value="Data") byte[] data;
}
