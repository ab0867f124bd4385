package de.lorvatra.markup;

import de.lorvatra.middle.GlobalStd;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The web session a JSP application serves: its HTTP session, the global data of the
 * application, the folder of the web application on disk, the locale of the program and the
 * user the container authenticated (null if none). The first session tells the global data the context
 * path of the web application.
 */
public class JspSessionStd
{
	final HttpSession httpSession;
	final GlobalStd global;
	final String realPath;
	final Locale locale;
	final String userName;

	public JspSessionStd(HttpServletRequest request, GlobalStd global)
	{
		this.httpSession = request.getSession(true);
		this.global = global;
		String path = request.getServletContext().getRealPath("/");
		if (path == null)
			path = "";
		else if (!path.endsWith(File.separator))
			path += File.separator;
		this.realPath = path;
		this.locale = GlobalStd.locale;
		this.userName = request.getRemoteUser();
		if (global.contextPath == null)
			global.contextPath = request.getContextPath();
	}

	/** Ends the web session. */
	public void destroy()
	{
		try {
			httpSession.invalidate();
		} catch (IllegalStateException e) {
			// already invalidated
		}
	}
}
