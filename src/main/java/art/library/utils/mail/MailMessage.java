/*
 * Jackson-mapped mail for SMTP.send to deliver: recipient address, subject, body text and
 * attachments. The attachment list starts empty, so it can be iterated without a null check.
 */
package art.library.utils.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName(value="Mail message")
public class MailMessage {

    public @JsonProperty(value="To") String to;
    public @JsonProperty(value="Subject") String subject;
    public @JsonProperty(value="Body") String body;
    public @JsonProperty(value="List attachment") List<MailAttachment> lattachment = new ArrayList<MailAttachment>();
}
