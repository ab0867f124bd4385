package de.lorvatra.middle;

/**
 * Receives messages meant for the user.
 */
public interface MessageReceiver
{
	void receive(String message);
}
