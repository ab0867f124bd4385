package lib.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request (e.g. of a proxy) with one fixed user and password.
 */
public class SimpleAuthenticator extends Authenticator
{
	private final String user;
	private final String password;

	public SimpleAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
