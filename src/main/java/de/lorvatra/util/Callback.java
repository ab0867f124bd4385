package de.lorvatra.util;

/**
 * Something to be called back when an event has happened.
 */
public interface Callback
{
	void callback();
}
