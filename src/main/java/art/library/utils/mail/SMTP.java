package art.library.utils.mail;

import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mail through one SMTP server described by an SMTPConfiguration. The configuration is read
 * again on every send, so changes to it apply to the next message.
 */
public class SMTP {
	
	private SMTPConfiguration configuration = null;
	
	public SMTP(SMTPConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * This method sends a mail message together with its list of attachments
	 * @param message
	 * @throws Exception
	 */

	public void send(MailMessage message) throws Exception {
		Transport transport = null;
		try {
			// These settings are this send's own, over the system properties. Properties rejects
			// null values, so host, TLS, port, username and authentication must all be set.
			final Properties props = new Properties(System.getProperties());
			props.put("mail.smtp.host", configuration.smtpServer);
			props.setProperty("mail.smtp.starttls.enable", configuration.smtpTls);
			props.setProperty("mail.smtp.port", configuration.smtpPort);
			props.setProperty("mail.smtp.user", configuration.smtpUsername);
			props.setProperty("mail.smtp.auth", configuration.smtpAuthentication);
			// The charset is optional; when it is null or empty, the JavaMail default stays in
			// place. JavaMail reads it from the system properties only.
			if (configuration.mimeCharset!=null && !configuration.mimeCharset.isEmpty() ) System.setProperty("mail.mime.charset", configuration.mimeCharset);
			final Session session = Session.getInstance(props);
			final Message mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(configuration.from));
			mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(message.to));
			mimeMessage.setSubject(message.subject);
			mimeMessage.setText(message.body);

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(message.body);
			// The body is the first part, and each attachment follows it in list order.
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			attachment(message.lattachment, multipart);
			mimeMessage.setContent(multipart);
			transport = session.getTransport("smtp");
			transport.connect(configuration.smtpUsername, configuration.smtpPassword);
			transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Any failure while closing is ignored, so it never replaces the exception from
				// sending.
				transport.close();
			} catch (Exception e) {
			}
		}
	}

	private void attachment(List<MailAttachment> lattachment, Multipart multipart) throws MessagingException, AddressException  {
		for (MailAttachment attachment:lattachment) {
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			attachmentBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.data, "application/octet-stream")));
			attachmentBodyPart.setFileName(attachment.name);
			// Base64, so the attachment arrives byte for byte, line ends included.
			attachmentBodyPart.setHeader("Content-Transfer-Encoding", "base64");
			multipart.addBodyPart(attachmentBodyPart);
		}
	}
}
