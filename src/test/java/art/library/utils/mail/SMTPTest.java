/*
 * Sends mail through SMTP to an in-process GreenMail server and checks what arrives: the sender,
 * recipient and subject, the body part, and both attachments byte for byte. It also checks that
 * two SMTP objects with their own configurations can send to different servers at the same time.
 * Finally, it checks that a wrong password is thrown to the caller and nothing is delivered.
 * Before each test, user() registers the GreenMail account and fills the configuration to match
 * it.
 */
package art.library.utils.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import art.library.interop.serialization.Serialization;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.mail.AuthenticationFailedException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class SMTPTest
{
	/**
	 * The port is chosen when the server starts, which is why user() reads it from getSmtp().
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	SMTPConfiguration configuration = new SMTPConfiguration();

	@BeforeEach
	void user()
	{
		greenMail.setUser("server@localhost", "server", "secret");
		configuration.from = "server@localhost";
		configuration.smtpServer = "127.0.0.1";
		// smtpPort is a String, so the port number is joined onto an empty string.
		configuration.smtpPort = "" + greenMail.getSmtp().getPort();
		configuration.smtpUsername = "server";
		configuration.smtpPassword = "secret";
		// The GreenMail SMTP setup used here speaks plain SMTP, so TLS is off while login stays
		// on.
		configuration.smtpTls = "false";
		configuration.smtpAuthentication = "true";
	}

	static MailAttachment attachment(String name, byte[] data)
	{
		MailAttachment attachment = new MailAttachment();
		attachment.name = name;
		attachment.data = data;
		return attachment;
	}

	static MailMessage message()
	{
		MailMessage message = new MailMessage();
		message.to = "operator@localhost";
		message.subject = "Controller alarms";
		message.body = "Two files attached.";
		// The bytes include zero, 0xff and CR LF, so any text conversion of the attachment would
		// change them and fail the exact comparison.
		message.lattachment.add(attachment("report.pdf", new byte[] {0, 1, 2, (byte) 0xff, 13, 10, 0}));
		message.lattachment.add(attachment("alarms.txt", "lamp 3 off\ndoor open\n".getBytes(StandardCharsets.UTF_8)));
		return message;
	}

	@Test
	void mailWithBodyAndTwoAttachmentsArrivesWhole() throws Exception
	{
		MailMessage sent = message();
		new SMTP(configuration).send(sent);

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("server@localhost", received[0].getFrom()[0].toString());
		assertEquals("operator@localhost", received[0].getAllRecipients()[0].toString());
		assertEquals("Controller alarms", received[0].getSubject());
		MimeMultipart multipart = (MimeMultipart) received[0].getContent();
		// Three parts: the body first, then the attachments in list order, which is why the loop
		// reads part i + 1.
		assertEquals(3, multipart.getCount());
		assertEquals("Two files attached.", multipart.getBodyPart(0).getContent());
		for (int i = 0; i < 2; i++)
		{
			BodyPart part = multipart.getBodyPart(i + 1);
			assertEquals(sent.lattachment.get(i).name, part.getFileName());
			assertArrayEquals(sent.lattachment.get(i).data, part.getInputStream().readAllBytes());
		}
	}

	@Test
	void twoSendersWithTheirOwnServersAtOnce() throws Exception
	{
		GreenMail other = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		other.start();
		try
		{
			other.setUser("server@localhost", "server", "secret");
			// Cloning through Serialization gives a second configuration that differs only in
			// port, leaving the first untouched.
			SMTPConfiguration second = (SMTPConfiguration) Serialization.clone(configuration);
			second.smtpPort = "" + other.getSmtp().getPort();
			// the first send waits in its attachments while the second one is sent whole
			CountDownLatch building = new CountDownLatch(1), sent = new CountDownLatch(1);
			MailMessage first = message();
			// Once the first send starts iterating its attachments, it signals building and then
			// blocks until sent is counted down, so the second send runs from start to end while
			// the first is half built.
			first.lattachment = new ArrayList<MailAttachment>(first.lattachment)
			{
				public Iterator<MailAttachment> iterator()
				{
					building.countDown();
					// An interrupt only ends the wait early; the iteration then goes on.
					try { sent.await(); } catch (InterruptedException e) {}
					return super.iterator();
				}
			};
			FutureTask<Void> task = new FutureTask<Void>(() -> { new SMTP(configuration).send(first); return null; });
			new Thread(task).start();
			building.await();
			new SMTP(second).send(message());
			sent.countDown();
			// get rethrows any failure of the first send, so a failure there fails the test.
			task.get();
			assertEquals(1, greenMail.getReceivedMessages().length);
			// One message on each server shows that neither send used the other's settings.
			assertEquals(1, other.getReceivedMessages().length);
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	void wrongPasswordRefusalReachesTheCaller()
	{
		configuration.smtpPassword = "wrong";
		// The expected type is javax.mail's AuthenticationFailedException, not a jakarta class.
		assertThrows(AuthenticationFailedException.class, () -> new SMTP(configuration).send(message()));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
