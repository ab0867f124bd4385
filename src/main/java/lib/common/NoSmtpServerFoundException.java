package lib.common;

/**
 * Thrown when a mail is to be sent but no SMTP server is set in the parameters.
 */
public class NoSmtpServerFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSmtpServerFoundException() {
		super("no SMTP server configured");
	}
}
