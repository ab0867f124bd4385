/*
 * Holds per-session state for the OPAC pages: the personalization level, an optional language
 * bundle, the current reader and user, and a lazily created lend transaction. Text lookups prefer
 * the bundle set by setLanguage. Locale, process pool and icon getters return null, so pages use
 * the inherited locale field instead.
 */
package lib.opac;

import de.lorvatra.dataobj.ParametersForPrinting;
import de.lorvatra.markup.JspSessionStd;
import de.lorvatra.markup.SessionData;
import de.lorvatra.middle.InterruptibleProcessPool;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import lib.common.CurrentUser;
import lib.common.ExtendedSessionResources;
import lib.common.Global;
import lib.common.IdentifiedReader;
import lib.common.LendTransaction;
import lib.common.R;
import lib.data.DoLeser;

public class ExtendedSessionData extends SessionData implements ExtendedSessionResources {

	public static final int PERSONALIZATION_NULL = 0;
	public static final int PERSONALIZATION_IDENTIFIED_BY_COOCKIE = 5;
	public static final int PERSONALIZATION_LOGGED_IN = 9;

	/**
	 * Starts at PERSONALIZATION_NULL. AccountButler acts only when this equals
	 * PERSONALIZATION_LOGGED_IN.
	 */
	public int personalization = PERSONALIZATION_NULL;
	private ResourceBundle resourceBundle;
	public IdentifiedReader identifiedReader;
	public CurrentUser currentUser;
	public DoLeser currentReader;
	
	private LendTransaction lendTransaction;


	/**
	 * see super class constructor
	 */
	public ExtendedSessionData(JspSessionStd jspSession) {
		super(jspSession);
	}


	public void setLanguage(int language) {
		resourceBundle =  R.getResourceBundle(language);
	}


	/*
	 * overwriting for apply local resource bundle
	 */
	@Override
	public String getAppResStr(String key) {
		// Uses the bundle from setLanguage when one was set, otherwise the default resources from
		// R.
		if (resourceBundle != null)
			return resourceBundle.getString(key);
		else
			return R.getString(key);
	}


	@Override
	public Locale getLocale() {
		return null;
	}


	public InterruptibleProcessPool getInterruptibleProcessPool() {
		return null;
	}


	public ParametersForPrinting getParametersForPrintingUser() {
		return Global.getInstance().getParametersForPrintingUser();
	}
	
	
	public ImageIcon getImageIcon(String iconIdentifier) {
		return null;
	}
	
	
	public ImageIcon getImageIconIndividual(String imagePath) {
		return null;
	}
	
	
		
	public LendTransaction getLendTransaction() {
		// Created once on first request and reused for the rest of the session.
		if (lendTransaction == null)
			lendTransaction = new LendTransaction(this);
		return lendTransaction;
	}


	@Override
	public CurrentUser getCurrentUser() {
		return currentUser;
	}

	
	@Override
	public DoLeser getCurrentReader() {
		return currentReader;
	}


	@Override
	public IdentifiedReader getIdentifiedReader() {
		return identifiedReader;
	}
}
