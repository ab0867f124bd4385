package de.lorvatra.markup;

import de.lorvatra.dataobj.DataObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The logic behind one or more JSP pages of a web session. A page calls handleRequest first:
 * it counts the dialog step, lets the subclass handle the request (handle) and redirects if the
 * subclass asked for another page (setUriToGo); only if it returns true the page is rendered,
 * reading the butler's elements and values. A message set with setMessageToKeep is shown once
 * by the next page rendered (getMessageToShow). Data objects registered are freed when the JSP
 * is destroyed (jspDestroyConsequences).
 */
public abstract class JspButler
{
	protected SessionData sessionData;

	private final Vector<DataObject> dataObjects = new Vector<DataObject>();
	private HttpServletResponse response;
	private int comeInDialogNbr = -1;
	private int previousDialogNbr;
	private String uriToGo;
	private boolean destroyed;

	public JspButler(SessionData sessionData)
	{
		this.sessionData = sessionData;
	}

	/** Handles the request of the page; false if the page is not to be rendered (redirected). */
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		GeneralizedRequest generalizedRequest = new GeneralizedRequest(request);
		String redirect;
		synchronized (getSychronizationObject()) {
			this.response = response;
			comeInDialogNbr = parseDialogNbr(generalizedRequest.getParameter("dialogNbr"));
			synchronized (sessionData) {
				previousDialogNbr = sessionData.dialogNbr;
				sessionData.dialogNbr++;
			}
			uriToGo = null;
			handle(generalizedRequest);
			redirect = uriToGo;
			uriToGo = null;
		}
		if (redirect != null) {
			response.sendRedirect(response.encodeRedirectURL(redirect));
			return false;
		}
		return true;
	}

	private static int parseDialogNbr(String value)
	{
		try {
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Reacts to a request of the page, e.g. an action or a sent form. */
	protected abstract void handle(GeneralizedRequest request);

	/** The object requests of the session are serialised on. */
	protected Object getSychronizationObject()
	{
		return this;
	}

	/** The data object is freed with the butler. */
	protected void register(DataObject dataObject)
	{
		if (dataObject != null)
			dataObjects.add(dataObject);
	}

	/**
	 * A choice of the rows of the data object of the session, showing the display column ordered
	 * by the order column, headed by the general choice (e.g. "all"). The data object is freed
	 * with the butler.
	 */
	protected HalfDataComboBox createComboBox(SessionData sessionData, String name, DataObject dataObject,
			String displayColumn, String orderColumn, String generalChoiceText)
	{
		register(dataObject);
		return new HalfDataComboBox(name, dataObject, displayColumn, orderColumn, generalChoiceText);
	}

	/** The URL with the session id added where the browser takes no cookies. */
	public String encode(String url)
	{
		return response == null ? url : response.encodeURL(url);
	}

	/** The start tag of a link to the URL. */
	public String getHrefTag(String url)
	{
		return "<a href=\"" + FormElement.escapeHtml(encode(url)) + "\">";
	}

	/** The value encoded for a parameter of a link. */
	public String getHrefValue(String value)
	{
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The dialog number the request came with (the page it was sent from); -1 if none. */
	public int getComeInDialogNbr()
	{
		return comeInDialogNbr;
	}

	/** The dialog number of the page being answered. */
	public int getCurrentDialogNbr()
	{
		return sessionData.dialogNbr;
	}

	/** Whether the request came from the page answered last in the session (or named none). */
	public boolean isExactDialogSequence()
	{
		return comeInDialogNbr < 0 || comeInDialogNbr == previousDialogNbr;
	}

	/** The message is shown by the next page rendered, also after a redirect. */
	public void setMessageToKeep(String message)
	{
		sessionData.messageToKeep = message;
	}

	/** The message kept for showing, once; "" if none. */
	public String getMessageToShow()
	{
		String message = sessionData.messageToKeep;
		sessionData.messageToKeep = null;
		return message == null ? "" : message;
	}

	/** After handling the request the browser is sent to the URI instead of rendering the page. */
	public void setUriToGo(String uri)
	{
		this.uriToGo = uri;
	}

	public String getTranslationByFramework(String key)
	{
		return sessionData.getFrameworkResourceString(key);
	}

	/** False once the butler is destroyed. */
	public boolean isToRun()
	{
		return !destroyed;
	}

	/** To be called by jspDestroy(): frees the registered data objects. */
	public void jspDestroyConsequences()
	{
		destroyed = true;
		for (DataObject dataObject : dataObjects)
			dataObject.free();
		dataObjects.clear();
	}
}
