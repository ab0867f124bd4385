package de.lorvatra.markup;

import de.lorvatra.dataobj.IdManager;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.SessionResources;

import java.sql.Connection;
import java.util.Locale;

/**
 * The data of one web session of a JSP application, shared by its butlers: the session, the
 * global data, the locale, the folder of the web application (realpath) and the number of the
 * dialog step (page) last answered. The data objects of the session use the main connection.
 */
public abstract class SessionData implements SessionResources
{
	public final JspSessionStd jspSession;
	public final GlobalStd global;
	public Locale locale;
	public final String realpath;
	/** counts the requests answered in this session; pages send it back as "dialogNbr" */
	public int dialogNbr;

	/** message to show on the next page, see JspButler.setMessageToKeep */
	String messageToKeep;

	public SessionData(JspSessionStd jspSession)
	{
		this.jspSession = jspSession;
		this.global = jspSession.global;
		this.locale = jspSession.locale;
		this.realpath = jspSession.realPath;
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

	/** The user the web container authenticated; null if nobody logged in that way. */
	@Override
	public String getUserName()
	{
		return jspSession.userName;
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
