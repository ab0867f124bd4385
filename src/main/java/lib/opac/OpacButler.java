package lib.opac;

import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.markup.FormElement;
import de.lorvatra.markup.JspButler;
import de.lorvatra.markup.MustTextField;
import de.lorvatra.markup.SessionData;
import de.lorvatra.util.KeyValuePair;
import de.lorvatra.util.KeyValuePairAlpha;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.StringFunctions;

import java.sql.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.common.CatalogQuery;
import lib.common.Parameter;
import lib.data.A;
import lib.data.DoInterKreis;
import lib.data.DoKatDatei;
import lib.data.DoKata;
import lib.data.DoMedArt;
import lib.data.DoSchlagwKet;
import lib.data.DoSprache;
import lib.data.DoSynonyme;
import lib.data.DoSystem;

/**
 * Base of the butlers of the OPAC pages: the session data of the OPAC, the global search field,
 * the catalogue query with its hits (list rows via nextRow, the detail of the hit at detailIndex
 * via getResultDetail) and the data objects the pages read. Texts shown are translated with the
 * application's texts; search words are highlighted in the values shown.
 */
public abstract class OpacButler extends JspButler {

	/** delimiters of the words of the global search, as in the query */
	private static final String SEARCH_DELIMITERS = " .:;,!?+#'\"(\u00a7$%&/=\\)<>|";

	protected ExtendedSessionData esd;
	/** whether Antolin reading classes are offered */
	protected boolean antolin;
	/** the most hits shown */
	protected int listLimit;

	public MustTextField globalSearch;
	public CatalogQuery catalogQuery;
	/** the hit shown in the detail view */
	public int detailIndex;
	/** counts the rows of the detail view, -1 before the first */
	protected int detailRowIndex = -1;
	/** the reader's reservation of the title in the detail view; null if none */
	protected Date reservationDate;

	protected DoKata doKataList;
	protected DoKata doKataDetail;
	protected DoKata doKataForChecks;
	protected DoMedArt doMedArt;
	protected DoSprache doSprache;
	protected DoSynonyme doSynonyme;
	protected DoKatDatei doKatDatei;
	protected DoSystem doSystem;
	protected DoSchlagwKet doSchlagwKet;
	protected DoInterKreis doInterKreis;

	public OpacButler(SessionData sessionData) {
		super(sessionData);
		esd = (ExtendedSessionData) sessionData;
		antolin = Parameter.getInstance().getValue(Parameter.ANTOLIN_FILE).length() > 0
				|| Parameter.getInstance().getValue(Parameter.ANTOLIN_URL).length() > 0;
		listLimit = Parameter.getInstance().getValueAsInt(Parameter.MAX_ENTRIES);
		globalSearch = new MustTextField("global", 40);
		register(doKataList = new DoKata(sessionData));
		register(doKataDetail = new DoKata(sessionData));
		register(doMedArt = new DoMedArt(sessionData));
		register(doSprache = new DoSprache(sessionData));
		register(doSynonyme = new DoSynonyme(sessionData));
		register(doKatDatei = new DoKatDatei(sessionData));
	}

	public String getHeader() {
		return Parameter.getInstance().getValue(Parameter.OPAC_HEADER);
	}

	public String getFooter() {
		return Parameter.getInstance().getValue(Parameter.OPAC_FOOTER);
	}

	public String getTranslation(String key) {
		return Miscellaneous.getReplacement(esd.getAppResStr(key));
	}

	/** Moves to the next hit of the list; false after the last. */
	public boolean nextRow() {
		if (catalogQuery == null)
			return false;
		catalogQuery.increaseRowPointer();
		return catalogQuery.getRowPointer() < catalogQuery.size();
	}

	public int getResultAmount() {
		return catalogQuery == null ? 0 : catalogQuery.size();
	}

	/**
	 * Loads the hit at detailIndex for the detail view and the logged-in reader's reservation of
	 * it; returns its title line, or null if there is no such hit.
	 */
	public String getResultDetail() {
		reservationDate = null;
		if (catalogQuery == null || detailIndex < 0 || detailIndex >= catalogQuery.size())
			return null;
		if (!doKataDetail.load(catalogQuery.getHitAt(detailIndex).id))
			return null;
		if (esd.personalization == ExtendedSessionData.PERSONALIZATION_LOGGED_IN && esd.currentReader != null)
			reservationDate = esd.getLendTransaction().getReservationDate(esd.currentReader.getIdentifyValueInt(),
					doKataDetail.getIdentifyValueInt());
		return highlightSearchValues(doKataDetail.getRAKline1());
	}

	public KeyValuePair getKeyValuePair(String label, String value) {
		return new KeyValuePairAlpha(label, value == null ? "" : value);
	}

	/** The value of the column of the title in the detail view, search words highlighted. */
	public KeyValuePair getDetailKvp(String label, String column) {
		String value = highlightSearchValues(doKataDetail.getTextNoMatterWhatTypeOfColumn(column));
		return getKeyValuePair(label, StringFunctions.replaceAll(value, "\n", "<br>"));
	}

	/** Links to the files of the title in the detail view, opened by the page (action openfile). */
	public KeyValuePair getDetailKvpForFiles(String page) {
		int katalogNi = doKataDetail.getIdentifyValueInt();
		StringBuilder links = new StringBuilder();
		synchronized (doKatDatei) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doKatDatei);
			wc.append(A.KATALOG_NI, katalogNi);
			doKatDatei.select(A.DATEINAME.getFieldName(), wc);
			while (doKatDatei.nextRow()) {
				String fileName = doKatDatei.getText(A.DATEINAME);
				if (links.length() > 0)
					links.append("<br>");
				links.append(getHrefTag(page + "?action=openfile&KatalogNi=" + katalogNi + "&file=" + getHrefValue(fileName)))
						.append(FormElement.escapeHtml(fileName)).append("</a>");
			}
			doKatDatei.closeQuery();
		}
		return getKeyValuePair(getTranslation("Dateien"), links.toString());
	}

	/** The text as HTML with the words of the global search marked. */
	public String highlightSearchValues(String text) {
		if (text == null)
			return "";
		Vector<String> words = getSearchWords();
		StringBuilder sb = new StringBuilder();
		int done = 0;
		int i = 0;
		while (i < text.length()) {
			String found = null;
			for (String word : words) {
				if ((found == null || word.length() > found.length()) && text.regionMatches(true, i, word, 0, word.length()))
					found = word;
			}
			if (found == null) {
				i++;
			} else {
				sb.append(FormElement.escapeHtml(text.substring(done, i))).append("<mark>")
						.append(FormElement.escapeHtml(text.substring(i, i + found.length()))).append("</mark>");
				i += found.length();
				done = i;
			}
		}
		return sb.append(FormElement.escapeHtml(text.substring(done))).toString();
	}

	/** The words of the global search, without a prefix such as "au:". */
	private Vector<String> getSearchWords() {
		String search = globalSearch == null ? "" : globalSearch.getText();
		if (search.length() > 3 && search.charAt(2) == ':')
			search = search.substring(3);
		Vector<String> words = new Vector<String>();
		StringTokenizer tok = new StringTokenizer(search, SEARCH_DELIMITERS);
		while (tok.hasMoreTokens())
			words.add(tok.nextToken());
		return words;
	}
}
