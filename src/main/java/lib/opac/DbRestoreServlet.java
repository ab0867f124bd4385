/*
 * Restores the database from an uploaded save file on POST and streams progress as HTML. The
 * charset name is mapped to a key via ApplConst.CHARSETS, and the password is compared with the
 * OPAC_SYNCH_ID parameter. After a conflict-free restore with OPAC_SYNCH set and the account
 * service on, change logging is switched on globally. Other methods write no response body.
 */
package lib.opac;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DoChangeLog;
import de.lorvatra.io.Logger;
import de.lorvatra.io.RestoreDBStd;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.SimpleResponseServlet;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.KeyValuePairAlpha;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletResponse;

import lib.common.ApplConst;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.TableCreator;

@MultipartConfig
public class DbRestoreServlet extends SimpleResponseServlet {

	@Override
	protected void initWithFirstRequestInfos(String servletInfo) {
	}


	protected void handlePostOrGetWhatever(GeneralizedRequest request, HttpServletResponse response) throws IOException,
	ServletException {
		final String method = request.getMethod();
		String action = request.getParameter("action");
		Logger.getInstance().debug(this.getClass(), "method = " + method);
		Logger.getInstance().debug(this.getClass(), "action = " + action);

		if ("POST".equalsIgnoreCase(method)) {
			String password = request.getParameter("password");
			String charsetName = request.getParameter("charset");
			// Stays null when no entry matches or the matching key is empty. If several entries
			// match, the last one with a non-empty key wins.
			String charsetKey = null;
			for (KeyValuePairAlpha charset : ApplConst.CHARSETS) {
				if (charset.getValue().equals(charsetName)) {
					if (charset.getKey().length() > 0)
						charsetKey = charset.getKey();
				}
			}

			writeHTMLHeader(response.getWriter(), "Information", "Perpustakaan", "default");
			String correctPassword = Parameter.getInstance().getValue(Parameter.OPAC_SYNCH_ID);

			// A missing or empty submitted password yields "required". An empty or missing
			// configured password rejects every submitted one.
			if (null != password && !"".equals(password)) {
				if (correctPassword == null || "".equals(correctPassword) || !correctPassword.equals(password))
					response.getWriter().append("Passwort ungültig <br />\n");
				else
					try {
						RestoreDBStd restoreDB = new RestoreDBStd();
						restoreDB.setStatusInfoPresenter(new StatusInfoPresenter() {
							// lastNewMessage holds the text before "- record" of the last message.
							// messageCounter and lastStatusInformation throttle output.
							private String lastNewMessage;
							private int messageCounter;
							private long lastStatusInformation;

							@Override
							public void setStatusInformation(String statusInformation) {
								boolean newMessage = false;
								int pos = statusInformation.indexOf("- record");
								if (pos > 0) {
									String msgBegin = statusInformation.substring(0, pos);
									// newMessage is true only when that prefix differs from the
									// previous message's prefix.
									newMessage = !msgBegin.equals(lastNewMessage);
									lastNewMessage = msgBegin;
								}
								// show new tables, the first messages and then at most one message per 10 seconds
								if (newMessage || ++messageCounter < 10 ||
										System.currentTimeMillis() - lastStatusInformation > 10000)
									try {
										response.getWriter().append(statusInformation + "<br />\n");
										// Flushing sends each line to the browser while the
										// restore is still running.
										response.flushBuffer();
										lastStatusInformation = System.currentTimeMillis();
									} catch (IOException e) {
									}
							}
						});
						restoreDB.restore(
								TableCreator.getAllDataObjects(),
								getBufferedInputStream(request, DbRestoreButler.SAVE_FILE_NAME),
								charsetKey);
						// With conflicts, the conflict lines are listed and change logging stays
						// off.
						if (restoreDB.hasConflict()) {
							response.getWriter().append("Datenrücksicherung gescheitert:<br />\n");
							for (String conflictInfo : restoreDB.getConflictInfos())
								response.getWriter().append(conflictInfo + "<br />\n");
						} else {
							response.getWriter().append("Datenrücksicherung erfolgreich ausgeführt.<br />\n");
							Logger.getInstance().debug(this.getClass(),
									"OPAC_SYNCH = " + Parameter.getInstance().getValue(Parameter.OPAC_SYNCH));
							if (Parameter.getInstance().getValue(Parameter.OPAC_SYNCH).length() > 0) {
								// activate change logging
								if (Parameter.getInstance().isOpacAccountService()) {
									Logger.getInstance().debug(this.getClass(), "activating change logging");
									DataObject.setChangeLogger(new DoChangeLog(Global.getInstance()));
								}
							}
						}
					} catch (Exception e) {
						// Any exception from the restore ends it with its message on the page and
						// a log entry.
						response.getWriter().append("Datenrücksicherung gescheitert: " + e.getMessage() +
								" -  siehe Logs<br />\n");
						Logger.getInstance().error(this.getClass(), e);
					}
			} else { // password not present
				response.getWriter().append("Passwort erforderlich <br />\n");
			}

			writeHTMLFooter(response.getWriter());
		}
	}


	protected BufferedInputStream getBufferedInputStream(GeneralizedRequest request, String field) {
		// Wraps the uploaded stream of the named multipart field.
		return new BufferedInputStream(request.getInputStream(field));
	}


}
