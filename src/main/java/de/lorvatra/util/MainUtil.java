package de.lorvatra.util;

/**
 * Helpers for main methods.
 */
public class MainUtil
{
	/** @return the argument at index, or null if there are fewer arguments */
	public static String getArg(String[] args, int index)
	{
		return (args != null && index >= 0 && index < args.length) ? args[index] : null;
	}
}
