/*
 * Drives the start/status page. It reports whether the database is connected and its update level,
 * derives the application's base URL from the request, and runs a schema update when requested.
 * getDBInfo sets dbTodo and creates tableCreator, and handle relies on both for an update. The
 * messages collected during an update are then returned once by the next getDBInfo call.
 */
package lib.opac;

import de.lorvatra.appletserver.MainStd;
import de.lorvatra.io.Logger;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.JspButler;
import de.lorvatra.markup.SessionData;
import de.lorvatra.middle.MessageReceiver;
import de.lorvatra.util.Miscellaneous;

import java.util.Vector;

import lib.common.Global;
import lib.common.TableCreator;

public class CheckButler extends JspButler {
	
	private ExtendedSessionData esd;
	private TableCreator tableCreator;
	/**
	 * Update level from tableCreator.determineTodo. It stays 0 until getDBInfo runs and is reset
	 * to 0 after an update.
	 */
	private int dbTodo;
	private Vector<String> changeLog;
	
	public String message = "";
	
	private String urlHome;
	
	
	public CheckButler(SessionData sessionData) {
		super(sessionData);
		esd = (ExtendedSessionData) sessionData;
		Logger.getInstance().debug(this.getClass(), "Begin of CheckButler construction");
	}
	
	public String getDBInfo() {
		if (Global.getInstance().isDbConnected()) {
			Logger.getInstance().debug(this.getClass(), "checking DB update level");
			// print changeLog
			if (changeLog != null && changeLog.size() > 0) {
				String message = "";
				for (String string : changeLog)
					message += string + "<br>";
				// Resetting makes the change log appear only once. On that call the update level
				// is not rechecked.
				changeLog = null;
				return message;
			}
			if (tableCreator == null)
				tableCreator = new TableCreator();
			dbTodo = tableCreator.determineTodo();
			Logger.getInstance().debug(this.getClass(), "DB update level = " + dbTodo);
			// Only levels strictly between 0 and 900000 are shown as a number. Any other value
			// yields plain OK.
			if (dbTodo < 900000 && dbTodo > 0)
				return getTranslation("Datenbank") + " OK, update level = " + dbTodo;
			else return getTranslation("Datenbank") + " OK";
			
		} else
			return getTranslation("Datenbank") + " not OK: " + Global.getInstance().connectionErrorText;
	}
	
	
	@Override
	protected void handle(GeneralizedRequest request) {
		urlHome = request.getStandardRequest().getRequestURL().toString();
		// strip the trailing page name, e.g. "Start.jsp"
		urlHome = urlHome.substring(0, urlHome.length() - 9);
		int pos = urlHome.indexOf("opachosted.example/k");
		if (pos != -1) {
			Logger.getInstance().debug(MainStd.class, "manipulating " + urlHome);
			// When the marker string is present, the URL is cut 19 characters after the marker's
			// start, dropping the marker's final character and anything after it.
			urlHome = urlHome.substring(0, pos + 19);
		}

		message = "";
		String method = request.getMethod();
		String action = request.getParameter("action");
		Logger.getInstance().debug(this.getClass(), "method: " + method);
		Logger.getInstance().debug(this.getClass(), "action: " + action);
		if ("updateDB".equals(action)
				&& dbTodo > 0 && dbTodo != TableCreator.NOTHING_TO_DO) {
			Logger.getInstance().debug(this.getClass(), "update database structure");
			// Global data objects and the main connection are rebuilt before the update and again
			// after it.
			Global.getInstance().destroyGlobalDataObjects();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			changeLog = new Vector<String>();
			tableCreator.setMessageReceiver(new MessageReceiver() {
				
				@Override
				public void receive(String message) {
					// Collects each update message into changeLog for the next getDBInfo call to
					// display.
					changeLog.add(message);
				}
			});
			tableCreator.alterTables(dbTodo);
			
			Global.getInstance().destroyGlobalDataObjects();
			Global.getInstance().closeMainConnection();
			Global.getInstance().createOrCheckConnections();
			// Zero hides the update link until getDBInfo computes a new level.
			dbTodo = 0;
		}
	}
	
	
	public String getTranslation(String s) {
		return Miscellaneous.getReplacement(esd.getAppResStr(s));
	}
	
	
	public boolean isToShowDBupdate() {
		// Same range test as getDBInfo, so the link appears exactly when a numbered level is
		// shown.
		return dbTodo < 900000 && dbTodo > 0;
	}
	
	
	public boolean isToShowLink() {
		return Global.getInstance().isDbConnected();
	}
	
	
	public String getDbUpdateURL() {
		return urlHome + "Start.jsp?action=updateDB";
	}
	
	
	public String getVersion() {
		return "6.4.004";
	}
	
	
	public String getOpacURL() {
		// Gives an empty string while disconnected, so the page gets no link target.
		if (Global.getInstance().isDbConnected())
			return urlHome + "Main.jsp";
		else return "";
	}
	
	
	public String getMobileOpacURL() {
		if (Global.getInstance().isDbConnected())
			return urlHome + "simpleSearch.jsp";
		else return "";
	}
	
	
	public String getLogURL() {
		return urlHome + "global.log";
	}
	
	
}
