package de.lorvatra.util;

import java.awt.Desktop;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import de.lorvatra.io.Logger;

/**
 * Hands a mail to the desktop mail program (mailto: URI), where the user checks and sends it.
 */
public class Mail
{
	/**
	 * Longest body handed to the mail program (a mailto: URI cannot be arbitrarily long); 0 or
	 * less means no limit. Lines of the middle part are left out first.
	 */
	public static int bodyLengthLimit = 0;

	/**
	 * Opens a new mail in the mail program.
	 * @param top lines before the main part (e.g. salutation)
	 * @param body lines of the main part
	 * @param bottom closing lines
	 * @return true if the mail program was started
	 */
	public static boolean editMail(String recipient, String subject, Vector<String> top, Vector<String> body,
			Vector<String> bottom)
	{
		String text = getBody(top, body, bottom);
		String uri = "mailto:" + encode(recipient) + "?subject=" + encode(subject) + "&body=" + encode(text);
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				Logger.getInstance().warn(Mail.class, "no desktop mail program available for " + recipient);
				return false;
			}
			Desktop.getDesktop().mail(URI.create(uri));
			return true;
		} catch (Exception e) {
			Logger.getInstance().error(Mail.class, "mail to " + recipient + " could not be handed over", e);
			return false;
		}
	}

	private static String getBody(List<String> top, List<String> body, List<String> bottom)
	{
		String head = join(top);
		String tail = join(bottom);
		List<String> middle = new ArrayList<String>();
		if (body != null) {
			middle.addAll(body);
		}
		String text = head + join(middle) + tail;
		if (bodyLengthLimit > 0 && text.length() > bodyLengthLimit) {
			while (!middle.isEmpty() && (head + join(middle) + "...\r\n" + tail).length() > bodyLengthLimit) {
				middle.remove(middle.size() - 1);
			}
			text = head + join(middle) + "...\r\n" + tail;
			if (text.length() > bodyLengthLimit) {
				text = text.substring(0, bodyLengthLimit);
			}
		}
		return text;
	}

	private static String join(List<String> lines)
	{
		StringBuilder sb = new StringBuilder();
		if (lines != null) {
			for (String line : lines) {
				sb.append(line).append("\r\n");
			}
		}
		return sb.toString();
	}

	/** Percent-encodes all but unreserved characters and '@' (RFC 6068). */
	private static String encode(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : (s == null ? "" : s).getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~@".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
