package de.lorvatra.middle;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

import java.util.Locale;

/**
 * What a user's session offers the framework: the connection and IdManager (so it builds data
 * objects), the user's name and locale, and the texts of the framework and of the application.
 */
public interface SessionResources extends DataObjectConstructionDetails, FrameworkTextResource
{
	String getUserName();

	Locale getLocale();

	/** @return the application's text for the key in the session's language */
	String getAppResStr(String resourceKey);
}
