package de.lorvatra.appletserver;

import de.lorvatra.markup.FormElement;
import de.lorvatra.middle.GlobalStd;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One session of the server, kept with its HTTP session by MainStd. The application creates
 * the session data and builds its objects on them (build), again after the database
 * connection was renewed; a request not handled by the servlet itself is answered with the
 * page of the session.
 */
public abstract class SessionStd
{
	protected SessionData sessionData;

	private HttpSession httpSession;
	/** the database connection generation of MainStd the session was built for, -1: not built */
	int builtForGeneration = -1;

	protected abstract String getApplicationTitle();

	protected abstract SessionData createSessionData();

	/** Builds the objects of the session, e.g. after the user logged in. */
	protected abstract void build(SessionData sessionData);

	protected abstract GlobalStd getGlobal();

	/** Called by MainStd for a new session. */
	void init(HttpSession httpSession, Locale locale, String realPath)
	{
		this.httpSession = httpSession;
		sessionData = createSessionData();
		sessionData.global = getGlobal();
		sessionData.locale = locale;
		sessionData.realPath = realPath;
	}

	/**
	 * Creates and builds the session data without an HTTP session, for a job of the server run on
	 * its machine (e.g. printing); realPath stands for the folder of the web application.
	 */
	public SessionData open(Locale locale, String realPath)
	{
		init(null, locale, realPath);
		ensureBuilt(0);
		return sessionData;
	}

	/** Builds the session unless it is built for the connection generation. */
	void ensureBuilt(int generation)
	{
		if (builtForGeneration != generation) {
			build(sessionData);
			builtForGeneration = generation;
		}
	}

	/** The session ends after so many seconds without a request; 0 or less keeps the server's setting. */
	protected void setSecondsForUnusedSessions(int seconds)
	{
		if (seconds > 0 && httpSession != null)
			httpSession.setMaxInactiveInterval(seconds);
	}

	/** Answers with the page of the session: the application and the user logged in. */
	protected void handle(GeneralizedRequest request, HttpServletResponse response) throws IOException
	{
		String title = FormElement.escapeHtml(getApplicationTitle());
		PrintWriter out = response.getWriter();
		out.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(title)
				.append("</title>\n</head>\n<body>\n<h1>").append(title).append("</h1>\n");
		if (sessionData.loggedInUser != null)
			out.append("<p>").append(FormElement.escapeHtml(sessionData.loggedInUser.getUserName()))
					.append(" - <a href=\"?action=logout\">Logout</a></p>\n");
		out.append("</body>\n</html>\n");
		out.flush();
	}
}
