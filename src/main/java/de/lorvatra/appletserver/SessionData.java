package de.lorvatra.appletserver;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.ParametersForPrinting;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.SessionResources;

import java.sql.Connection;
import java.util.Locale;

/**
 * The data of one session of the server: the user logged in (null while nobody is), the
 * global data, the locale and the folder of the web application. Its data objects use the main
 * connection. The application adds its texts (getAppResStr) and printing parameters.
 */
public abstract class SessionData implements SessionResources
{
	public LoggedInUser loggedInUser;
	public GlobalStd global;
	public Locale locale;
	String realPath;

	/** The printing parameters of the user. */
	public abstract ParametersForPrinting getParametersForPrintingUser();

	/** The folder of the web application, ending with a separator. */
	public String getRealPath()
	{
		return realPath;
	}

	@Override
	public Connection getConnection()
	{
		return global.getMainConnection();
	}

	@Override
	public IdManager getIdManager()
	{
		return global.getIdManager();
	}

	/** The name of the user logged in; null while nobody is. */
	@Override
	public String getUserName()
	{
		return loggedInUser == null ? null : loggedInUser.getUserName();
	}

	@Override
	public Locale getLocale()
	{
		return locale;
	}

	/** The framework text in German for a German locale, else in English. */
	@Override
	public String getFrameworkResourceString(String key)
	{
		return GlobalStd.getResourceString(key, locale != null && "de".equals(locale.getLanguage()) ? 0 : 1);
	}
}
