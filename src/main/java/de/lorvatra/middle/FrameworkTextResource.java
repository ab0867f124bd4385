package de.lorvatra.middle;

/**
 * Gives the texts of the framework itself (button captions, hints) in the user's language.
 */
public interface FrameworkTextResource
{
	/** @return the text for the key; the key itself if there is none */
	String getFrameworkResourceString(String resourceKey);
}
