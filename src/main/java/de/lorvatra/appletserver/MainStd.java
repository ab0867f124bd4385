package de.lorvatra.appletserver;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.io.Logger;
import de.lorvatra.markup.FormElement;
import de.lorvatra.middle.GlobalStd;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The main servlet of the server. When started it gives the application the folder of the web
 * application (initWithFirstRequestInfos). Each HTTP session gets a session of the application
 * (getNewSession), built when created or, if the login is mandatory, after the user logged in
 * with the login form (parameters username and password); "action=logout" ends the session.
 * Requests are answered by handlePostOrGetWhatever, whose default answers with the session's
 * page. After the database connection was renewed (rebuildDueToNewDBConnection) the login data
 * object is created again and every session is built again with its next request.
 */
public abstract class MainStd extends HttpServlet
{
	private static final String SESSION_ATTRIBUTE = SessionStd.class.getName();

	private String realPath = "";
	private DataObject doLogin;
	private volatile int connectionGeneration;

	protected abstract String getApplicationLoginTitle();

	/** Prepares the application; realPath is the folder of the web application, url its context path. */
	protected abstract void initWithFirstRequestInfos(String realPath, String url);

	/** The locale of all sessions; null: the locale the browser asks for. */
	protected abstract Locale getForcedLocale();

	protected abstract GlobalStd getGlobal();

	/** The data object the users log in with; may be null. */
	protected abstract DataObject getNewLoginDataObject();

	protected abstract boolean isLoginMandatory(DataObject doLogin);

	/** The user with the name and password; null if the login fails. */
	protected abstract LoggedInUser getLoggedInUser(DataObject doLogin, String username, String password);

	protected abstract SessionStd getNewSession();

	@Override
	public void init() throws ServletException
	{
		String path = getServletContext().getRealPath("/");
		if (path != null)
			realPath = path.endsWith(File.separator) ? path : path + File.separator;
		initWithFirstRequestInfos(realPath, getServletContext().getContextPath());
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html; charset=UTF-8");
		handlePostOrGetWhatever(new GeneralizedRequest(request), response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html; charset=UTF-8");
		handlePostOrGetWhatever(new GeneralizedRequest(request), response);
	}

	/** Answers with the page of the session, asking for the login first if it is mandatory. */
	protected void handlePostOrGetWhatever(GeneralizedRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		if ("logout".equals(request.getParameter("action"))) {
			HttpSession httpSession = request.getStandardRequest().getSession(false);
			if (httpSession != null)
				httpSession.invalidate();
		}
		SessionStd session = getSession(request);
		synchronized (session) {
			if (session.sessionData.loggedInUser == null && isLoginMandatory(getLoginDataObject())) {
				String username = request.getParameter("username");
				String password = request.getParameter("password");
				LoggedInUser user = username == null ? null
						: getLoggedInUser(getLoginDataObject(), username, password == null ? "" : password);
				if (user == null) {
					writeLoginPage(response, username != null);
					return;
				}
				session.sessionData.loggedInUser = user;
				session.builtForGeneration = -1;
			}
			session.ensureBuilt(connectionGeneration);
			session.handle(request, response);
		}
	}

	/** The session of the request, created with its HTTP session. */
	private SessionStd getSession(GeneralizedRequest request)
	{
		HttpServletRequest standardRequest = request.getStandardRequest();
		HttpSession httpSession = standardRequest.getSession(true);
		synchronized (this) {
			SessionStd session = (SessionStd) httpSession.getAttribute(SESSION_ATTRIBUTE);
			if (session == null) {
				session = getNewSession();
				Locale locale = getForcedLocale();
				session.init(httpSession, locale != null ? locale : standardRequest.getLocale(), realPath);
				httpSession.setAttribute(SESSION_ATTRIBUTE, session);
			}
			return session;
		}
	}

	private synchronized DataObject getLoginDataObject()
	{
		if (doLogin == null)
			doLogin = getNewLoginDataObject();
		return doLogin;
	}

	private void writeLoginPage(HttpServletResponse response, boolean failed) throws IOException
	{
		String title = FormElement.escapeHtml(getApplicationLoginTitle());
		PrintWriter out = response.getWriter();
		out.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(title)
				.append("</title>\n</head>\n<body>\n<h1>").append(title).append("</h1>\n");
		if (failed)
			out.append("<p>Login failed</p>\n");
		out.append("<form method=\"post\">\n<p><input type=\"text\" name=\"username\" autofocus></p>\n")
				.append("<p><input type=\"password\" name=\"password\"></p>\n")
				.append("<p><input type=\"submit\" value=\"Login\"></p>\n</form>\n</body>\n</html>\n");
		out.flush();
	}

	/**
	 * Frees the login data object, which is created again when needed, and has every session
	 * built again with its next request.
	 */
	protected void rebuildDueToNewDBConnection()
	{
		synchronized (this) {
			if (doLogin != null)
				doLogin.free();
			doLogin = null;
		}
		connectionGeneration++;
	}

	/**
	 * The database connection named in the file WEB-INF/PREFIX.properties of the web application
	 * (keys url, driver, user, password); null if the file or the url is missing. Without a
	 * driver the Derby driver fitting the url is used.
	 */
	protected ConnectionSpecification getConnectionSpec(String realPath, String prefix)
	{
		File file = new File(new File(realPath, "WEB-INF"), prefix + ".properties");
		if (!file.isFile()) {
			Logger.getInstance().info(getClass(), "no connection settings in " + file);
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
			return null;
		}
		String url = properties.getProperty("url", "").trim();
		if (url.length() == 0) {
			Logger.getInstance().info(getClass(), "no url in " + file);
			return null;
		}
		String driver = properties.getProperty("driver", "").trim();
		if (driver.length() == 0 && url.startsWith("jdbc:derby:"))
			driver = url.startsWith("jdbc:derby://") ? "org.apache.derby.jdbc.ClientDriver" : "org.apache.derby.jdbc.EmbeddedDriver";
		return new ConnectionSpecification(url, driver, properties.getProperty("user", "").trim(),
				properties.getProperty("password", ""));
	}
}
