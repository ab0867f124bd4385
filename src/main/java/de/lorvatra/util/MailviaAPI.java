package de.lorvatra.util;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import de.lorvatra.io.Logger;

/**
 * Sends a plain text mail, optionally with one attached file, through an SMTP server (javax.mail).
 * The text is collected line by line with add.
 */
public class MailviaAPI
{
	private static final String TIMEOUT_MS = "60000";

	private final String recipient;
	private final String host;
	private final int port;
	private final String sender;
	private final String subject;
	private final String user;
	private final String password;
	private final String sslTrust;
	private String protocol = "smtp";
	private final StringBuilder text = new StringBuilder();
	private String attachement;

	/**
	 * @param recipient one address or several separated by commas
	 * @param port the server port, 0 or less for the protocol's default
	 * @param user the login; empty for a server without authentication
	 * @param sslTrust hosts whose certificates are trusted without check ("*" for all); may be
	 *        empty
	 */
	public MailviaAPI(String recipient, String host, int port, String sender, String subject, String user,
			String password, String sslTrust)
	{
		this.recipient = recipient;
		this.host = host;
		this.port = port;
		this.sender = sender;
		this.subject = subject;
		this.user = user;
		this.password = password;
		this.sslTrust = sslTrust;
	}

	/**
	 * @param protocol "smtp" (plain), "smtps" or "ssl" (SSL from the start), "starttls" or "tls"
	 *        (plain connection switched to TLS); empty means smtp
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = (protocol == null || protocol.trim().length() == 0) ? "smtp" : protocol.trim().toLowerCase();
	}

	/** Adds a line to the mail text. */
	public void add(String line)
	{
		this.text.append(line).append("\r\n");
	}

	/** @param path the file sent along with the mail */
	public void setAttachement(String path)
	{
		this.attachement = path;
	}

	/** Sends the mail; a failure is logged. @return true if sent */
	public boolean send()
	{
		try {
			sendReturnExc();
			return true;
		} catch (Exception e) {
			Logger.getInstance().error(getClass(), e);
			return false;
		}
	}

	/** Sends the mail and throws whatever went wrong. */
	public void sendReturnExc() throws Exception
	{
		boolean ssl = "smtps".equals(this.protocol) || "ssl".equals(this.protocol);
		String transportName = ssl ? "smtps" : "smtp";
		String p = "mail." + transportName + ".";
		boolean auth = this.user != null && this.user.length() > 0;
		Properties props = new Properties();
		props.put(p + "host", this.host);
		if (this.port > 0) {
			props.put(p + "port", Integer.toString(this.port));
		}
		props.put(p + "auth", Boolean.toString(auth));
		props.put(p + "connectiontimeout", TIMEOUT_MS);
		props.put(p + "timeout", TIMEOUT_MS);
		if ("starttls".equals(this.protocol) || "tls".equals(this.protocol)) {
			props.put(p + "starttls.enable", "true");
			props.put(p + "starttls.required", "true");
		}
		if (this.sslTrust != null && this.sslTrust.length() > 0) {
			props.put(p + "ssl.trust", this.sslTrust);
		}
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(this.sender));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(this.recipient));
		message.setSubject(this.subject, "UTF-8");
		message.setSentDate(new Date());
		if (this.attachement == null) {
			message.setText(this.text.toString(), "UTF-8");
		} else {
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(this.text.toString(), "UTF-8");
			MimeBodyPart filePart = new MimeBodyPart();
			filePart.attachFile(new File(this.attachement));
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(textPart);
			multipart.addBodyPart(filePart);
			message.setContent(multipart);
		}
		message.saveChanges();

		Transport transport = session.getTransport(transportName);
		try {
			transport.connect(this.host, this.port > 0 ? this.port : -1, auth ? this.user : null, auth ? this.password : null);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			try {
				transport.close();
			} catch (MessagingException e) {
				Logger.getInstance().debug(getClass(), e);
			}
		}
	}
}
