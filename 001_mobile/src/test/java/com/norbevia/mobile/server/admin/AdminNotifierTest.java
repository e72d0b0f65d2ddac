/*
 * Checks that AdminNotifier sends a notification as an HTML mail to each of the two configured
 * recipients. AdminNotifier is built from settings and from a mailer that MailerInitializer
 * configures. The first test runs a one-connection SMTP listener on a free loopback port in the
 * background and then calls notify. It then waits for the recorded conversation and searches it
 * for the recipients, the subject, the escaped field values and the field order. The second test
 * gives the mailer an empty server and checks that notify neither throws nor returns a value.
 */
package com.norbevia.mobile.server.admin;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.mail.MailSender;
import com.norbevia.mobile.server.mail.MailerInitializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

public class AdminNotifierTest {

	/**
	 * Both recipients share one setting, separated by a semicolon and a space, and the test
	 * expects a separate RCPT TO for each, so the value must be split and trimmed.
	 */
	private static SCConfiguration settings() throws Exception {
		return new SCConfiguration(DocumentHelper.parseText("<settings>"
				+ "<setting name='Notification.AdminRecipients'>admin@example.com; ops@example.com</setting>"
				+ "<setting name='Notification.Subject'>Mobile feedback</setting></settings>"), "test settings");
	}

	/**
	 * The smtpServer text goes in as a host:port value; the second test passes an empty string to
	 * get a mailer with no server.
	 */
	private static Element notificationElement(String smtpServer) throws Exception {
		return DocumentHelper.parseText("<NC>"
				+ "<parameter name='smtpMailServer'><value type='cfg:hostPort'>" + smtpServer + "</value></parameter>"
				+ "<parameter name='smtpAccount'><value type='cfg:credential'><credential>"
				+ "<username>mobile</username><password>secret</password></credential></value></parameter>"
				+ "<parameter name='defaultSender'><value type='xsd:string'>mobile@example.com</value></parameter>"
				+ "</NC>").getRootElement();
	}

	/** A one-message SMTP server that answers every command and returns the whole conversation. */
	private static String receiveOneMail(ServerSocket server) throws Exception {
		StringBuilder transcript = new StringBuilder();
		try (Socket client = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = client.getOutputStream();
			// The greeting goes out before any read because an SMTP client waits for it before
			// sending its first command.
			out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
			boolean inData = false;
			String line;
			while ((line = in.readLine()) != null) {
				transcript.append(line).append('\n');
				String reply = null;
				// Inside DATA, message lines get no reply and are not read as commands, so a body
				// line starting with DATA or QUIT cannot end the conversation; only a lone "."
				// closes the body, and the reply is 250.
				if (inData) {
					if (line.equals(".")) {
						inData = false;
						reply = "250 queued";
					}
				} else if (line.toUpperCase().startsWith("DATA")) {
					inData = true;
					reply = "354 go ahead";
				} else if (line.toUpperCase().startsWith("QUIT")) {
					out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
					break;
				} else {
					reply = "250 ok";
				}
				if (reply != null) {
					out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		}
		return transcript.toString();
	}

	private static CompletableFuture<String> receiveOneMailLater(ServerSocket smtp) throws Exception {
		// The timeout bounds accept at 20 seconds, so a notifier that never connects makes the
		// future fail with a wrapped exception instead of leaving the pool thread blocked.
		smtp.setSoTimeout(20000);
		return CompletableFuture.supplyAsync(() -> {
			try {
				return receiveOneMail(smtp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void notificationArrivesAsMailAtTheSmtpServer() throws Exception {
		// Port 0 picks any free port, and backlog 1 is enough for the single client; the receiver
		// starts before the notifier is built so it is already accepting when notify connects.
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> mail = receiveOneMailLater(smtp);
			AdminNotifier notifier = new AdminNotifier(settings(),
					new MailerInitializer(new MailSender()).initMailer(notificationElement("localhost:" + smtp.getLocalPort())));

			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			fields.put(IAdminNotifier.FIELD_USER_NAME, "Ann <Admin>");
			fields.put(IAdminNotifier.FIELD_COMMENTS, "report looks wrong");
			// A null result from notify is what the test takes as success.
			assertNull(notifier.notify(fields));

			String transcript = mail.get(20, TimeUnit.SECONDS);
			assertTrue(transcript.contains("RCPT TO:<admin@example.com>"), transcript);
			assertTrue(transcript.contains("RCPT TO:<ops@example.com>"), transcript);
			assertTrue(transcript.contains("Subject: Mobile feedback"), transcript);
			// The angle brackets in "Ann <Admin>" must arrive escaped in the table cell, and the
			// LinkedHashMap's insertion order must survive into the mail, which the next line
			// checks by position.
			assertTrue(transcript.contains("User Name</th><td>Ann &lt;Admin&gt;</td>"), transcript);
			assertTrue(transcript.indexOf("User Name") < transcript.indexOf("Comments"), transcript);
		}
	}

	@Test
	public void withoutSmtpServerNothingIsSentAndNothingThrown() throws Exception {
		// With an empty server the test opens no socket and only requires notify to return null
		// without throwing.
		AdminNotifier notifier = new AdminNotifier(settings(),
				new MailerInitializer(new MailSender()).initMailer(notificationElement("")));
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(IAdminNotifier.FIELD_ERROR_MESSAGE, "failed");
		assertNull(notifier.notify(fields));
	}
}
