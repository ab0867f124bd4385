/*
 * Drives the mobile catalogue pages for search, hit list, detail view, printing and reservation.
 * handle reads each request's action or its author, catchword, interest or classmark parameter and
 * runs a search, a new-media listing, a reservation, a login state change, a catchword or
 * interest-group listing, or a catalogue file download. Hits are kept in the shared catalogQuery,
 * and the page walks them through the row pointer, while detailIndex chooses the record shown on
 * the detail page. getResultDetailRow hands out that record one label/value pair per call until it
 * returns null. A reservation asked for while logged out is stored in pendingAction and carried
 * out on the next request if the reader is then logged in.
 */
package lib.opac;

import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.io.ServerFileCreator;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.MustTextField;
import de.lorvatra.markup.SessionData;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.WeightedQuery;
import de.lorvatra.util.DateString;
import de.lorvatra.util.KeyValuePair;
import de.lorvatra.util.KeyValuePairAlpha;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.StringFunctions;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;

import lib.common.CatalogQuery;
import lib.common.Global;
import lib.common.ImageProviderWithCache;
import lib.common.Parameter;
import lib.common.R;
import lib.data.A;
import lib.data.DoInterKreis;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedArt;
import lib.data.DoSchlagwKet;
import lib.data.DoSprache;
import lib.data.DoSystem;
import lib.data.KataWhereCondition;

public class SearchListDetailButler extends OpacButler {
	/**
	 * Values of listVariant. handle sets the catchword and interest-group variants, and both
	 * performQuery and performNewMedia set it back to LIST_IS_SEARCH_RESULT.
	 */
	public static final int LIST_IS_SEARCH_RESULT = 0;
	public static final int LIST_IS_RESERVATION = 1;
	public static final int LIST_IS_MEMORIZATION = 2;
	public static final int LIST_IS_CATCHWORD_LIST = 3;
	public static final int LIST_IS_INTEREST_GROUP_LIST = 4;

	/**
	 * Three states for printing. UNKNOWN means the hit selection has not been checked yet, and
	 * nextRowForPrinting settles it to NONE or SPECIFIED on its first call.
	 */
	public static final int PRINT_SELECTION_UNKNOWN = 0;
	public static final int PRINT_SELECTION_NONE = 1;
	public static final int PRINT_SELECTION_SPECIFIED = 2;

	/**
	 * Values of pendingAction. handle clears it to NOTHING after handling any pending reservation.
	 */
	public static final int PENDING_ACTION_NOTHING = 0;
	public static final int PENDING_ACTION_RESERVATION = 1;

	public int listVariant = LIST_IS_SEARCH_RESULT;
	private int printSelection = PRINT_SELECTION_UNKNOWN;

	private JSPAccessChecker jspAccessChecker;

	private boolean newAcquisition;

	/**
	 * Upper bound on the hits catalogQuery collects. For sy: searches it is replaced by listLimit
	 * unless SYSTEMID_CONCEPT is "K".
	 */
	private int collectLimit = 5000;
	/**
	 * Look-back window in days for new media, read once when the object is built. A value of 0
	 * turns the new-media check off.
	 */
	private int neuAnschaffungsTage = Parameter.getInstance().getValueAsInt(Parameter.NEUANSCHAFFUNGSTAGE);
	private int listLimit = Parameter.getInstance().getValueAsInt(Parameter.MAX_ENTRIES);

	/**
	 * Set by the login action and cleared by cancel. While it is true, a POST request does not run
	 * a search.
	 */
	public boolean isToLogin;
	public String userName;

	/**
	 * Cleared at the start of every handle call. It is then filled only when a search finds
	 * nothing or the search field is empty.
	 */
	public String message = "";

	public String[] additionalColumns = new String[] {};

	public String[] printColumns;

	/**
	 * Starts true. The printResult and newmedia actions set it to false, and no code shown sets it
	 * back, so later searches in the same session also pass false.
	 */
	private boolean sortRelevance = true;

	/**
	 * Created on the first openfile request and reused after that.
	 */
	private ServerFileCreator serverFileCreator;
	private int pendingAction;

	public SearchListDetailButler(SessionData sessionData) {
		super(sessionData);

		Logger.getInstance().debug(this.getClass(), "Begin of SearchListDetailButler construction");

		globalSearch = new MustTextField("global", 30);

		if (sessionData != null) {
			Logger.getInstance().debug(this.getClass(),
					"using connection with hash code " + sessionData.getConnection().hashCode());
		}

		// Space, comma, semicolon, hyphen and bar all split names, and runs of delimiters give no
		// empty tokens. For example "Jahrgang, ISBN;;Reihe" gives three column names, while a name
		// that contains a hyphen would be split in two.
		StringTokenizer tokenizer = new StringTokenizer(Parameter.getInstance().getValue(Parameter.ADDITIONAL_COLUMNS), " ,;-|");
		additionalColumns = new String[tokenizer.countTokens()];
		for (int i = 0; i < additionalColumns.length; i++) {
			additionalColumns[i] = tokenizer.nextToken();
		}

		globalSearch.setPlaceHolder(getTranslation("Ihre_Sucheingabe"));
		globalSearch.setToolTipText(getTranslation("zur_Suche_wie_bei_Suchmaschinen"));
		globalSearch.setFontSize(12);
		globalSearch.setFocus(true);
		// The result set is built over doKataList and uses the row presenter below. Its alive
		// check always answers true, so that check never stops a running search.
		catalogQuery = new CatalogQuery(doKataList, Global.getInstance(), getRowInfoProvider(doKataList), new AliveConfirmer() {
			@Override
			public boolean isToRun() {
				return true;
			}
		});

		Logger.getInstance().debug(this.getClass(), "End of SearchListDetailButler construction");
	}

	public void set(JSPAccessChecker jspAccessChecker) {
		this.jspAccessChecker = jspAccessChecker;
	}

	/**
	 * shows the page title with a link to the menu
	 */
	public String getHeader() {
		return getHrefTag("menu.jsp")
				+ "<img  width=\"25\" height=\"21\" alt=\"Menu\" src=\"./images/menu.png\" alt=\"" + getTranslation("Menue") + "\" title=\"" + getTranslation("Menue") + "\"> "
				+ Parameter.getInstance().getValue(Parameter.OPAC_HEADER_MOBILE) + "</a>";
	}

	/**
	 * 
	 * @return the image to show in mobile version
	 */
	public String getStartImage() {
		return Parameter.getInstance().getValue(Parameter.OPAC_IMAGE_MOBILE);
	}

	public String getFooter() {
		return Parameter.getInstance().getValue(Parameter.OPAC_FOOTER_MOBILE);
	}

	private WeightedQuery.RowInfoProvider getRowInfoProvider(final DoKata doKataList) {
		return new WeightedQuery.RowInfoProvider() {
			@Override
			public WeightedQuery.RowPresentation getRowPresentation() {
				String rowInfo = "<b>" + doKataList.getRAKline1() + "</b>";

				String rl2n = doKataList.getRAKline2toN(esd);
				if (rl2n.length() > 0) {
					rowInfo += "<br />" + StringFunctions.replaceAll(doKataList.getRAKline2toN(esd), "\n", "<br />");
				}

				return new WeightedQuery.RowPresentation(new Object[] { rowInfo });
			}
		};
	}

	/**
	 * Returns the shared result set, so any code that locks on this object locks on the same
	 * catalogQuery used by every page of the session.
	 */
	protected Object getSychronizationObject() {
		return catalogQuery;
	}

	/**
	 * dispatches the various incoming requests and steers the proper action
	 */
	protected void handle(GeneralizedRequest request) {
		// Per-request state is reset before dispatching, so the list and detail loops on the page
		// always start from the beginning.
		message = "";
		catalogQuery.resetRowPointer();
		detailRowIndex = -1;

		Logger.getInstance().debug(this.getClass(), "user-agent: " + request.getStandardRequest().getHeader("user-agent"));
		Logger.getInstance().debug(this.getClass(), "servlet path: " + request.getStandardRequest().getServletPath());
		Logger.getInstance().debug(this.getClass(), "request URI: " + request.getStandardRequest().getRequestURI());

		String method = request.getMethod();
		String action = request.getParameter("action");
		String author = request.getParameter("author");
		String catchword = request.getParameter("catchword");
		String interest = request.getParameter("interest");
		String classmark = request.getParameter("classmark");

		Logger.getInstance().debug(this.getClass(), "method: " + method);
		Logger.getInstance().debug(this.getClass(), "action: " + action);

		// When ix is missing, the detail index goes back to 0 unless an action is pending, which
		// keeps the record from before the login detour. A non-numeric ix makes parseInt throw,
		// and nothing here catches it.
		String ixStr = request.getParameter("ix");

		if (ixStr == null) {
			if (pendingAction == PENDING_ACTION_NOTHING) {
				Logger.getInstance().debug(this.getClass(), "setting detail index to 0");
				detailIndex = 0;
			}
		} else {
			Logger.getInstance().debug(this.getClass(), "setting detail index by ix = " + ixStr);
			detailIndex = Integer.parseInt(ixStr);
		}

		// The pending reservation runs before the action dispatch below. If the reader is still
		// not logged in, it is dropped, because pendingAction is cleared right after.
		switch (pendingAction) {
		case PENDING_ACTION_RESERVATION:
			// 9: reader is logged in to the own account
			if (ExtendedSessionData.PERSONALIZATION_LOGGED_IN == esd.personalization) {
				reserve();
			}
			break;

		}

		pendingAction = PENDING_ACTION_NOTHING;

		// Order matters: the named actions up to openfile are tested first, then the author,
		// catchword, interest and classmark parameters. Those parameters win over reserve,
		// printResult and newmedia, so action=reserve together with author=X runs the author
		// search.
		if ("reset".equalsIgnoreCase(action)) {
			reset();
		} else if ("login".equalsIgnoreCase(action)) {
			isToLogin = true;
			if (esd.currentReader == null) {
				esd.currentReader = new DoLeser(sessionData);
			}
		} else if ("cancel".equalsIgnoreCase(action)) {
			isToLogin = false;
		} else if ("logout".equalsIgnoreCase(action)) {
			userName = null;
			esd.personalization = ExtendedSessionData.PERSONALIZATION_NULL;
		} else if ("catchwordlist".equalsIgnoreCase(action)) {
			listVariant = LIST_IS_CATCHWORD_LIST;
			prepareCatchwords();
		} else if ("interestgrouplist".equalsIgnoreCase(action)) {
			listVariant = LIST_IS_INTEREST_GROUP_LIST;
			prepareInterestgrouplist();
		} else if ("openfile".equalsIgnoreCase(action)) {
			// A KatalogNi that does not parse is only logged, and createFile then runs against
			// whatever record doKataDetail already holds.
			String katalogNiString = request.getParameter("KatalogNi");
			String file = request.getParameter("file");
			Logger.getInstance().debug(this.getClass(), "performing action " + action + " for KatalogNi " + katalogNiString + " and file = " + file);
			if (katalogNiString != null) {
				try {
					doKataDetail.load(Integer.parseInt(katalogNiString));
				} catch (NumberFormatException e) {
					Logger.getInstance().error(this.getClass(), e);
				}
			}
			String uriOfFile = createFile(file);
			if (uriOfFile != null) {
				setUriToGo(uriOfFile);
			}
		} else if (author != null) {
			// The key prefix marks a field search for performQuery. For example, author "Li"
			// becomes "au:Li", which performQuery passes on as an author search for "Li".
			resetInputFields("Autor", author);
			globalSearch.setText("au:" + author);
			performQuery();
		} else if (catchword != null) {
			resetInputFields("Schlagwort", catchword);
			globalSearch.setText("sw:" + catchword);
			performQuery();
		} else if (interest != null) {
			resetInputFields("InterKreis", interest);
			globalSearch.setText("ik:" + interest);
			performQuery();
		} else if (classmark != null) {
			resetInputFields("SystemId", classmark);
			globalSearch.setText("sy:" + classmark);
			performQuery();
		} else if ("reserve".equalsIgnoreCase(action)) {
			// A logged-out reader is sent to the login page with detail.jsp as the next page. The
			// reservation is completed when the next request reaches handle.
			if (ExtendedSessionData.PERSONALIZATION_LOGGED_IN != esd.personalization) {
				pendingAction = PENDING_ACTION_RESERVATION;
				setUriToGo("readerLogin.jsp?next=detail.jsp");
			} else {
				if (esd.currentReader != null) {
					reserve();
				}
			}
		} else if ("printResult".equalsIgnoreCase(action)) {
			// Setting UNKNOWN makes the next print pass check the hit selection again.
			printSelection = PRINT_SELECTION_UNKNOWN;
			sortRelevance = false;
		} else if ("printResultAsTable".equalsIgnoreCase(action)) {
			printSelection = PRINT_SELECTION_UNKNOWN;
		} else if ("newmedia".equalsIgnoreCase(action)) {
			// newAcquisition switches the detail header to its new-acquisition text until
			// performQuery clears it.
			newAcquisition = true;
			reset();
			sortRelevance = false;
			performNewMedia();
		} else if ("POST".equalsIgnoreCase(method)) {
			if (!isToLogin) {
				globalSearch.fetchYourValueFromRequest(request);
				performQuery();
			}
		} else if ("GET".equalsIgnoreCase(method)) {
			// This only covers GET requests for detail.jsp that carry ix. An index past the end,
			// such as ix=7 with 5 hits after the results were cleared, redirects to the search
			// page with an invalid-page message.
			if (request.getStandardRequest().getRequestURI().indexOf("detail.jsp") >= 0) {
				if (ixStr != null) {
					if (catalogQuery == null || detailIndex >= catalogQuery.size()) {
						Logger.getInstance().debug(this.getClass(), "detail requested with invalid  index, page seems to be not valid any more");
						setUriToGo("simpleSearch.jsp");
						setMessageToKeep(getTranslationByFramework("TEXT_PAGE_INVALID"));
					}
				}
			}
		}
	}

	/**
	 * Works on the current reader and doKataDetail. The boolean passed to bookReservation says
	 * whether any copy is available. A returned count of 2 adds " - 2 " and the translated suffix
	 * to the confirmation message.
	 */
	protected void reserve() {
		if (esd.getLendTransaction().isReserved(esd.currentReader.getIdentifyValueInt(), doKataDetail.getIdentifyValueInt())) {
			setMessageToKeep(R.getString("Der_Titel_ist_fuer_diesen_Leser_bereits_vorgemerkt"));
		} else {
			int vorgaenger = esd.getLendTransaction().bookReservation(esd.currentReader.getIdentifyValueInt(), doKataDetail.getIdentifyValueInt(),
					doKataDetail.getNbrOfAvailableMedia() > 0);
			String message = R.getString("Titel_wurde_vorgemerkt");
			if (vorgaenger > 0)
				message += " - " + vorgaenger + " "
						+ R.getString("sind_noch_vor_Ihnen");
			setMessageToKeep(message);
		}
	}

	private void reset() {
		Logger.getInstance().debug(this.getClass(), "performing reset");
		globalSearch.setText("");
		globalSearch.setFocus(true);
		catalogQuery.clear();
	}

	/**
	 * Both arguments are ignored and only the search text is cleared. Each caller then writes its
	 * own prefixed value into the field.
	 */
	protected void resetInputFields(String choiceItem, String userInput) {
		globalSearch.setText("");
	}

	/**
	 * A window of 0 days returns at once without querying the database.
	 */
	public boolean isNewMediaToPresent() {
		if (neuAnschaffungsTage == 0)
			return false;

		return hasNewMedia();
	}

	/**
	 * The check object is created and registered on first use. It is locked so that concurrent
	 * callers do not share its cursor, and only the existence of one matching row is tested before
	 * the query is closed.
	 */
	private boolean hasNewMedia() {
		boolean result = false;
		if (doKataForChecks == null) {
			register(doKataForChecks = new DoKata(sessionData));
		}

		synchronized (doKataForChecks) {
			doKataForChecks.select(getNewMediaCondition(doKataForChecks));

			if (doKataForChecks.nextRow())
				result = true;

			doKataForChecks.closeQuery();
		}

		return result;
	}

	/**
	 * Example: with 30 days, the limit is now minus 30 days, and the purchase date and the entry
	 * date are tested against it. The purchase-date test is joined with a bracketed group on a
	 * null purchase date and the entry date.
	 */
	private WhereCondition getNewMediaCondition(DoKata doKataNM) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, neuAnschaffungsTage * -1);
		Date limitDate = new Date(cal.getTimeInMillis());

		WhereCondition wc = new WhereCondition(doKataNM);
		wc.append(A.KAUF_DAT, ">", limitDate);
		wc.openBracketAsOrCombination();
		wc.append(A.KAUF_DAT, "=", (Date) null);
		wc.append(A.ERFASS_DAT, ">", limitDate);
		wc.closeBracket();

		// The media condition is placed in a subselect on Medien, so a catalogue entry matches
		// when any of its media rows meets it.
		WhereCondition wc2 = new WhereCondition(doKataNM);
		wc2.append("KatalogNi in (select KatalogNi from Medien where " + wc + ")");
		return wc2;

	}

	/**
	 * Runs only the date condition with collectLimit, with no search text and no list limit.
	 */
	private void performNewMedia() {
		Logger.getInstance().debug(this.getClass(), "performing new media query");
		listVariant = LIST_IS_SEARCH_RESULT;
		catalogQuery.clear();
		doKataList.ensureMetaDataIsAvailableForAllColumns();

		Logger.getInstance().debug(this.getClass(), "opening query");
		catalogQuery.search(collectLimit, getNewMediaCondition(doKataList));
	}

	/**
	 * Field searches are recognised by a case-insensitive three-character prefix. Any other text,
	 * including a bare "au:", goes to free-text search with the whole input.
	 */
	private void performQuery() {
		Logger.getInstance().debug(this.getClass(), "performing regular query");
		listVariant = LIST_IS_SEARCH_RESULT;
		newAcquisition = false;
		catalogQuery.clear();
		doKataList.ensureMetaDataIsAvailableForAllColumns();

		// used in case of explicit search in specific aspect
		KataWhereCondition wc = new KataWhereCondition(doKataList, true);

		String searchValue = globalSearch.getText();
		boolean keySearch = false;

		if (globalSearch.getText().length() > 0) {
			// At least four characters are required, so a prefix is only taken with at least one
			// character after it. For example "SW:Kochen" becomes a catchword search for "Kochen",
			// with synonyms from doSynonyme.
			if (globalSearch.getText().length() > 3) {
				if (searchValue.toLowerCase().startsWith("au:")) {
					keySearch = true;
					wc.appendAuthorSearch(searchValue.substring(3));
				} else if (searchValue.toLowerCase().startsWith("sw:")) {
					keySearch = true;
					wc.appendCatchwordSearch(searchValue.substring(3), doSynonyme);
				} else if (searchValue.toLowerCase().startsWith("sy:")) {
					keySearch = true;
					wc.appendSystemIdSearch(searchValue.substring(3));
				} else if (searchValue.toLowerCase().startsWith("ik:")) {
					keySearch = true;
					wc.appendInterestGroupSearch(searchValue.substring(3));
				}
			}

			if (keySearch) {
				Logger.getInstance().debug(this.getClass(), "where condition = " + wc.toString());
				int specialCollectLiit = collectLimit;
				// For classmark searches, the collect limit shrinks to the list limit unless the
				// classmark scheme setting is "K".
				if (searchValue.toLowerCase().startsWith("sy:") && !"K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT))) {
					Logger.getInstance().debug(this.getClass(), "reducing collect limit");
					specialCollectLiit = listLimit;
				}

				// The prefix is cut off before the value is handed to the result set, together
				// with the condition built above.
				catalogQuery.search(specialCollectLiit, searchValue.substring(3), false, wc, listLimit, sortRelevance);
			} else {
				catalogQuery.search(collectLimit, globalSearch.getText(), true, wc, listLimit, sortRelevance);
			}

			if (catalogQuery.size() == 0)
				message = getTranslation("Keinen_Titel_zu_Ihren_Suchangaben_gefunden");
		} else {
			message = getTranslation("Bitte_geben_Sie_einen_Suchbegriff_ein!");
		}
	}

	/**
	 * After moving to the next row, the full record for the hit's id is loaded into doKataList.
	 * getValueOfAdditionalColumn reads doKataList, so it depends on this load.
	 */
	public boolean nextRowWithWholeRecord() {
		boolean result = nextRow();
		if (result) {
			doKataList.load(catalogQuery.getCurrentHit().id);
		}
		return result;
	}

	public DoKata getDoKataList() {
		return doKataList;
	}

	/**
	 * Example: with 5 hits where hits 1 and 3 are selected, the first call finds SPECIFIED and the
	 * loop skips unselected hits, so only 1 and 3 are visited. With no selection, every hit is
	 * visited.
	 */
	public boolean nextRowForPrinting() {
		if (printSelection == PRINT_SELECTION_UNKNOWN) {
			printSelection = PRINT_SELECTION_NONE;
			for (int i = 0; i < catalogQuery.size(); i++) {
				if (catalogQuery.getHitAt(i).selected)
					printSelection = PRINT_SELECTION_SPECIFIED;
			}
			Logger.getInstance().debug(this.getClass(), "printSelection = " + printSelection);
		}

		catalogQuery.increaseRowPointer();

		if (printSelection == PRINT_SELECTION_SPECIFIED) {
			// The bounds check comes first, so getCurrentHit is never called past the end.
			while (catalogQuery.getRowPointer() < catalogQuery.size() && !catalogQuery.getCurrentHit().selected)
				catalogQuery.increaseRowPointer();
		}

		return catalogQuery.getRowPointer() < catalogQuery.size();
	}

	/**
	 * The "&amp;" separators let the string be placed directly inside an HTML attribute. ix is the
	 * current row pointer, so the link opens the detail view of this hit.
	 */
	public String getHtmlParams() {
		String params = "ix=" + Integer.toString(catalogQuery.getRowPointer());
		params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
		params += "&amp;id=" + catalogQuery.getCurrentHit().id;
		return params;
	}

	public String getMedart() {
		return catalogQuery.getCurrentHit().ma;
	}

	/**
	 * Returns an empty string on the first record. For detailIndex 3, it points to ix=2 and the id
	 * of hit 2.
	 */
	public String getDetailParamsPrevious() {
		if (detailIndex < 1) {
			return "";
		} else {
			String params = "ix=" + Integer.toString(detailIndex - 1);
			params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
			params += "&amp;id=" + catalogQuery.getHitAt(detailIndex - 1).id;
			return params;
		}
	}

	/**
	 * Returns an empty string on the last record. With 5 hits and detailIndex 4, nothing is
	 * returned.
	 */
	public String getDetailParamsNext() {
		if (detailIndex >= getResultAmount() - 1) {
			return "";
		} else {
			String params = "ix=" + Integer.toString(detailIndex + 1);
			params += "&amp;dialogNbr=" + Integer.toString(sessionData.dialogNbr);
			params += "&amp;id=" + catalogQuery.getHitAt(detailIndex + 1).id;
			return params;
		}
	}

	/**
	 * Example: detailIndex 2 with 12 hits gives the translated header followed by "3", the
	 * translated "of" and "12".
	 */
	public String getDetailHeader() {
		String header = getTranslation("Details_zu_Fundstelle");
		if (newAcquisition)
			header = getTranslation("Details_zu_Neuanschaffung");

		header += " " + (getDetailIndex() + 1) + " " + getTranslationByFramework("TEXT_OF") + " " + getResultAmount();
		return header;
	}

	/**
	 * Shows the 1-based number of the previous record. detailIndex 3 gives "3 ←", and the first
	 * record gives "---".
	 */
	public String getPrevButtonLabel() {
		if (detailIndex > 0) {
			return "" + detailIndex + " " + '\u2190';
		} else
			return "---";
	}

	/**
	 * Shows the 1-based number of the next record. detailIndex 2 with 5 hits gives "→ 4", and the
	 * last record gives "---".
	 */
	public String getNextButtonLabel() {
		if (detailIndex <= (getResultAmount() - 2)) {
			return '\u2192' + " " + (detailIndex + 2);
		} else
			return "---";
	}

	public int getDetailIndex() {
		return detailIndex;
	}

	/**
	 * A missing detail result sends the browser back to the search page with an invalid-page
	 * message. null is still returned to the caller.
	 */
	public String getResultDetail() {
		String result = super.getResultDetail();

		if (result == null) {
			setUriToGo("simpleSearch.jsp");
			setMessageToKeep(getTranslationByFramework("TEXT_PAGE_INVALID"));
		}

		return result;
	}

	/**
	 * Covers are only looked up for row pointers 0 to 5. The ISBN must have at least 10
	 * characters, contain no space, and have an image in the provider's cache.
	 */
	public boolean hasImage() {
		if (catalogQuery.getRowPointer() > 5)
			return false;

		String isbn = catalogQuery.getCurrentHit().isbn;

		return isbn != null && isbn.length() >= 10 && isbn.indexOf(' ') == -1 && ImageProviderWithCache.getInstance().exists(isbn);
	}

	/**
	 * Applies the same ISBN checks to the hit at detailIndex, without the row limit.
	 */
	public boolean hasImageDetail() {
		String isbn = catalogQuery.getHitAt(detailIndex).isbn;

		return isbn != null && isbn.length() >= 10 && isbn.indexOf(' ') == -1 && ImageProviderWithCache.getInstance().exists(isbn);
	}

	/**
	 * Codes equal to entries 0 or 2 of the static short descriptions, or to "DVD", map to icon
	 * file names. Any other code is returned unchanged.
	 */
	public String getDetailMedartKb() {
		String medartKb = doKataDetail.getText("MedArtKb");
		if (DoMedArt.StaticShortDescriptions[0].equals(medartKb))
			return "book.png";
		else if (DoMedArt.StaticShortDescriptions[2].equals(medartKb))
			return "cd.png";
		else if ("DVD".equals(medartKb))
			return "dvd.png";
		else
			return medartKb;
	}

	/**
	 * Uses the same icon mapping. Otherwise it falls back to the media-type description if that
	 * code loads, and to the raw code if it does not.
	 */
	public String getDetailMedart() {
		String medartKb = doKataDetail.getText("MedArtKb");
		if (DoMedArt.StaticShortDescriptions[0].equals(medartKb))
			return "book.png";
		else if (DoMedArt.StaticShortDescriptions[2].equals(medartKb))
			return "cd.png";
		else if ("DVD".equals(medartKb))
			return "dvd.png";
		else
		if (doMedArt.load(medartKb))
			return doMedArt.getText("MedArtBz");
		else
			return medartKb;
	}

	/**
	 * Each call moves detailRowIndex on by one and returns the branch whose running position ix
	 * matches. Guarded branches use && before ++ix, so they only take a position when their
	 * condition holds. For a physical medium, call 0 is Status and call 1 is Autor. For a
	 * non-physical one without a reservation, call 0 is already Autor.
	 */
	public KeyValuePair getResultDetailRow() {
		if (!isToRun() || catalogQuery.size() == 0) {
			return null;
		}

		detailRowIndex++;

		int ix = -1;

		if (DoMedArt.isPhysical(doKataDetail.getText(A.MEDART_KB)) && (detailRowIndex == ++ix)) {
			String state = StringFunctions.replaceAll(doKataDetail.getLendState("9", true, esd), "\n", "<br>");
			// The text is green only if it contains the translation of "verleihbar" and not that
			// of "nicht_verleihbar". Otherwise it is red.
			if (state.indexOf(getTranslation("verleihbar")) != -1 && state.indexOf(getTranslation("nicht_verleihbar")) < 0)
				state = "<span style=\"color: #006600;\">" + state + "</span>";
			else
				state = "<span style=\"color: #990000;\">" + state + "</span>";

			return getKeyValuePair(getTranslation("Status"), state);
		} else if (reservationDate != null && (detailRowIndex == ++ix)) {
			return getKeyValuePair("<span style=\"color: #996633;\">" + getTranslation("Vorgemerkt") + "</span>", "<span style=\"color: #996633;\">"
					+ new DateString(sessionData.locale, reservationDate).getEditableDateStringShort() + "</span>");
		} else {
			if (detailRowIndex == ++ix) {
				return getDetailKvpForAutor();
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Titel"), "Titel");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Untertitel"), "UntTitel");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Band"), "Bandangabe");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Nebeneintraege"), "NebenEintr");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Herausgeber"), "Herausgeb");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Mediengesellschaft"), "MedienGese");
			} else if (detailRowIndex == ++ix) {
				return getKeyValuePair(getTranslation("Verlag"), doKataDetail.getVerlagKomplett());
			} else if (detailRowIndex == ++ix) { // // SystemId
				String systemBzComment = "";

				String systemId = doKataDetail.getText("SystemId");
				// The classmark description is linked only when the scheme is not "K", the id is
				// non-empty and the id is not "SL". doSystem is created the first time it is
				// needed.
				if (!"K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT)) && systemId.length() > 0 && !systemId.equals("SL")) {
					if (doSystem == null) {
						register(doSystem = new DoSystem(sessionData));
					}

					if (doSystem.load(doKataDetail.getText("SystemId"))) {
						systemBzComment = " ("
								+ getHrefTag("simpleSearch.jsp?classmark=" + doSystem.getText("SystemId")) + highlightSearchValues(doSystem.getText("SystemBz"))
								+ "</a>)";
					}
				}

				return new KeyValuePairAlpha(getTranslation("Signatur"), highlightSearchValues(doKataDetail.getSignatureMax()) + systemBzComment);
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Auflage"), "Auflage");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Zeitschriftentitel"), "ZeitsTitel");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Jahr"), "Jahrgang");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Fachnotation"), "Fachnota");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Einzelheft"), "Heft");
			} else if (detailRowIndex == ++ix) {
				// The remark and the zero-suppressed year are joined and trimmed, so a missing
				// remark leaves just the year.
				return new KeyValuePairAlpha(getTranslation("Ersch-Jahr"), (doKataDetail.getText("ErschBem") + " " + doKataDetail.getIntAsStringZeroSuppressed("ErschJahr")).trim());
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Erscheinungsland") + " / " + getTranslation("Sprache"), "ErschLand");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Aufnahmejahr"), "AufnJahr");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Bestellnummer"), "BestNr");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("ISBN"), "ISBN");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("ISSN"), "ISSN");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Spieler"), "Spieler");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Alter"), "AlterVoBi");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Dauer"), "Dauer");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Spielart"), "Spielart");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvpForSchlagwort();
			} else if (detailRowIndex == ++ix) {
				return getDetailKvpForInteressenkreis();
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Koerperschaft"), "Koerpers");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Einheitssachtitel"), "EinhSaTit");
			} else if (detailRowIndex == ++ix) { // Sprache
				// When the language id is 0 or does not load, the row still appears with an empty
				// value, which keeps the row positions the same.
				if (doKataDetail.getInt("SpracheNi") > 0 && doSprache.load(doKataDetail.getInt("SpracheNi")))
					return new KeyValuePairAlpha(getTranslation("Sprache"), doSprache.getText("SpracheBz"));
				else
					return new KeyValuePairAlpha(getTranslation("Sprache"), "");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Uebersetzt_aus"), "Uebersetzt");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Reihe"), "Reihe");
			} else if (detailRowIndex == ++ix) {
				// The label switches to "Seite(n)" when the media code equals entry 5 of the
				// static short descriptions.
				return getDetailKvp(getTranslation(doKataDetail.getText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5]) ? "Seite(n)" : "Umfang"), "Umfang");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Illustration"), "Illust");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Beilagen"), "Beilagen");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Fussnote"), "Fussnote");
			} else if (detailRowIndex == ++ix) {
				// The age and its remark are joined without a separator before trimming. For
				// example, 12 with remark "+" gives "12+".
				return new KeyValuePairAlpha(getTranslation("Altersempfehlung"), (doKataDetail.getIntAsStringZeroSuppressed("AltEmpf") + doKataDetail.getText("AltEmpfBem"))
						.trim());
			} else if (detailRowIndex == ++ix) {
				return getDetailKvpForFiles("detail.jsp");
			} else if (detailRowIndex == ++ix) {
				return getDetailKvp(getTranslation("Statistikgruppe"), "StatGruppe");
			} else if (detailRowIndex == ++ix) {
				String value = doKataDetail.getText("InfoLink");
				if (value.length() > 0) {
					value = "<a href=\"" + value + "\" target=\"_blank\">" + value + "</a>";
				}
				return new KeyValuePairAlpha(getTranslation("Externe_Infos"), value);

				// Nur fuer Physische Medien folgende Infos

			} else if (DoMedArt.isPhysical(doKataDetail.getText(A.MEDART_KB)) && (detailRowIndex == ++ix)) {
				return getKeyValuePair(getTranslation("Exemplarzahl"), doKataDetail.getAmountOverview(esd));
			} else if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_MEDIENETIK) && (detailRowIndex == ++ix)) {
				return getKeyValuePair(getTranslation("Barcode"), doKataDetail.getMedienEtikInfo());
			} else if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_ROOM) && (detailRowIndex == ++ix)) {
				return getKeyValuePair(getTranslation("Raum"), doKataDetail.getRaumInfo());
			} else
				return null;
		}
	}

	// Autor
	private KeyValuePair getDetailKvpForAutor() {
		// Splits the authors on ';', trims each one, and links it to an author search, joined by "
		// ; ". For example "A; B" gives two links.
		String links = "";
		StringTokenizer tok = new StringTokenizer(doKataDetail.getText("Autor"), ";");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken().trim();
			if (links.length() > 0)
				links += " ; ";
			links = links + getHrefTag("simpleSearch.jsp?author=" + getHrefValue(token)) + highlightSearchValues(token) + "</a>";
		}
		return new KeyValuePairAlpha("Autor", links);
	}

	// Schlagwort
	private KeyValuePair getDetailKvpForSchlagwort() {
		// Uses the same split-and-link pattern as the author row, with each catchword linked to a
		// catchword search.
		String links = "";
		StringTokenizer tok = new StringTokenizer(doKataDetail.getText("Schlagwort"), ";");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken().trim();
			if (links.length() > 0)
				links += " ; ";
			links = links + getHrefTag("simpleSearch.jsp?catchword=" + getHrefValue(token)) + highlightSearchValues(token) + "</a>";
		}
		return new KeyValuePairAlpha(getTranslation("Schlagworte"), links);
	}

	// InterKreis
	private KeyValuePair getDetailKvpForInteressenkreis() {
		// Uses the same split-and-link pattern, with each interest group linked to an
		// interest-group search.
		String links = "";
		StringTokenizer tok = new StringTokenizer(doKataDetail.getText("InterKreis"), ";");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken().trim();
			if (links.length() > 0)
				links += " ; ";
			links = links + getHrefTag("simpleSearch.jsp?interest=" + getHrefValue(token)) + highlightSearchValues(token) + "</a>";
		}
		return new KeyValuePairAlpha(getTranslation("Interessenskreise"), links);
	}

	// isReserveButtonToShow
	public boolean isReserveButtonToShow() {
		// The button needs the account service, then either reservations allowed or no available
		// copy, then no reservation yet, and finally a physical medium.
		return Parameter.getInstance().isOpacAccountService()
				&& (Parameter.getInstance().getValueAsBoolean(Parameter.ALLOW_MEDIA_RESERVATION) || doKataDetail.getNbrOfAvailableMedia() == 0) && reservationDate == null
				&& DoMedArt.isPhysical(doKataDetail.getText(A.MEDART_KB));
	}

	public String getCoverCode() {
		// The same fixed string is used as both the link target and the link text.
		String token = "50a15417-b010-4fd0-a8d6-01fe2fb6ee44";
		return "<a href=\"" + token + "\">" + token + "</a>";
	}

	// Catchword list begin
	private void prepareCatchwords() {
		// The list object is created on first use and then queried. hasMoreCatchword only works
		// after this call has run in an earlier request.
		if (doSchlagwKet == null) {
			register(doSchlagwKet = new DoSchlagwKet(sessionData));
		}
		doSchlagwKet.select("*", (String) null, "SchlagwKet");
	}

	public boolean hasMoreCatchword() {
		return doSchlagwKet.nextRow();
	}

	// Catchword list end

	// Interest group list begin
	private void prepareInterestgrouplist() {
		// Prepares the rows that hasMoreInteresgroup then steps through, in the same way as the
		// catchword list.
		if (doInterKreis == null)
			register(doInterKreis = new DoInterKreis(sessionData));
		doInterKreis.select("*", (String) null, "InterKreis");
	}

	public boolean hasMoreInteresgroup() {
		return doInterKreis.nextRow();
	}

	// Interest group list end

	public String getValueOfAdditionalColumn(String addCol) {
		// SpracheNi is turned into the language description, and the other columns come raw from
		// doKataList's current record. Date and Timestamp values are formatted short for the
		// session locale.
		Object object = "";
		if ("SpracheNi".equalsIgnoreCase(addCol)) {
			int spracheNi = getDoKataList().getInt(addCol);

			if (spracheNi > 0) {
				if (doSprache == null)
					register(doSprache = new DoSprache(sessionData));
				doSprache.load(spracheNi);
				object = doSprache.getText("SpracheBz");
			}
		} else
			object = getDoKataList().getObject(addCol);

		if (object instanceof Date) {
			object = new DateString(sessionData.locale, (Date) object).getEditableDateStringShort();
		} else if (object instanceof Timestamp) {
			object = new DateString(sessionData.locale, (Timestamp) object).getEditableDateStringShort();
		}

		return object.toString();
	}

	/**
	 * Returns a URI only when the creator produces a result. Example: "../x" resolves outside
	 * realpath/temp/files, so null is returned and no redirect takes place.
	 */
	private String createFile(String fileName) {
		Logger.getInstance().debug(this.getClass(), sessionData.realpath + " used as sessionData.realpath");
		String outputFolder = sessionData.realpath;
		String tempFolderName = "files";

		if (fileName != null && !isInsideFolder(new File(outputFolder, "temp" + File.separatorChar + tempFolderName), fileName)) {
			Logger.getInstance().debug(this.getClass(), "file name " + fileName + " does not resolve inside the output folder");
			return null;
		}

		if (serverFileCreator == null) {
			// The creator is bound to doKataDetail and doKatDatei once, and it reads the file
			// name, date and data columns from them.
			serverFileCreator = new ServerFileCreator(outputFolder, tempFolderName, doKataDetail, doKatDatei, A.DATEINAME.getFieldName(), "DateiDat", A.DATEIDATEN.getFieldName());
		}

		Logger.getInstance().debug(this.getClass(), "creating file " + fileName + " using session ID " + tempFolderName + " in folder " + outputFolder);
		String result = serverFileCreator.createFile(fileName);

		Logger.getInstance().debug(this.getClass(), "result of createFile = " + result);

		// Without a result from the creator (also for no file name) no URI is returned; otherwise
		// the URI is built from the requested name.
		if (result == null) {
			return null;
		}
		// The URI is built from contextPath, "temp", the folder name and the requested name,
		// joined with File.separatorChar.
		return sessionData.global.contextPath + File.separatorChar + "temp" + File.separatorChar + tempFolderName + File.separatorChar + fileName;
	}

	private boolean isInsideFolder(File folder, String fileName) {
		try {
			// The appended separator stops a sibling folder from matching by prefix. For example
			// ".../files2/a" does not start with ".../files/". Resolution errors count as outside.
			String basePath = folder.getCanonicalPath() + File.separator;
			return new File(folder, fileName).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			Logger.getInstance().error(this.getClass(), e);
			return false;
		}
	}

	@Override
	public String getTranslation(String key) {
		// Looks up the session's application resource string and passes it through
		// Miscellaneous.getReplacement.
		return Miscellaneous.getReplacement(esd.getAppResStr(key));
	}

	public void jspDestroyConsequences() {
		// The result set and the JSP session are released before the base class cleans up.
		catalogQuery.free();
		sessionData.jspSession.destroy();
		super.jspDestroyConsequences();
	}

}
