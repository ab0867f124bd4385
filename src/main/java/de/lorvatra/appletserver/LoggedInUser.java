package de.lorvatra.appletserver;

/**
 * The user who logged in to a session of the server.
 */
public class LoggedInUser
{
	private final String userName;

	public LoggedInUser(String userName)
	{
		this.userName = userName;
	}

	public String getUserName()
	{
		return userName;
	}
}
