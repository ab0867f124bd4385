package lib.common;

import de.lorvatra.util.KeyValuePairAlpha;

/**
 * Fixed values of the application: the reader's individual decisions (buy or borrow), the
 * charsets offered for a restore, and the entries a new database starts with.
 */
public class ApplConst
{
	// individual decision of a reader on a title (DoLeserBuchInfo.EntscheiKL)
	public static final KeyValuePairAlpha DECISION_LEIHE = new KeyValuePairAlpha("L", "Leihe");
	public static final KeyValuePairAlpha DECISION_KAUF = new KeyValuePairAlpha("K", "Kauf");
	public static final KeyValuePairAlpha DECISION_EIGENINITIATIVE = new KeyValuePairAlpha("E", "Eigeninitiative");

	/**
	 * Charsets of a backup to restore; the empty key means the backup's own default charset.
	 */
	public static final KeyValuePairAlpha[] CHARSETS = {
		new KeyValuePairAlpha("", "Standard"),
		new KeyValuePairAlpha("UTF-8", "UTF-8"),
		new KeyValuePairAlpha("ISO-8859-1", "ISO-8859-1"),
		new KeyValuePairAlpha("windows-1252", "Windows-1252")};

	// initial entries of a new database
	public static final KeyValuePairAlpha[] FREMDSPACHEN = {
		new KeyValuePairAlpha("E", "Englisch"),
		new KeyValuePairAlpha("F", "Franz\u00f6sisch"),
		new KeyValuePairAlpha("L", "Latein"),
		new KeyValuePairAlpha("Spa", "Spanisch"),
		new KeyValuePairAlpha("I", "Italienisch"),
		new KeyValuePairAlpha("RU", "Russisch"),
		new KeyValuePairAlpha("Ch", "Chinesisch"),
		new KeyValuePairAlpha("TSC", "Tschechisch")};

	public static final KeyValuePairAlpha[] RELIGION = {
		new KeyValuePairAlpha("EV", "evangelisch"),
		new KeyValuePairAlpha("RK", "katholisch"),
		new KeyValuePairAlpha("Eth", "Ethik"),
		new KeyValuePairAlpha("Isl", "islamisch"),
		new KeyValuePairAlpha("GO", "griechisch-orthodox"),
		new KeyValuePairAlpha("SO", "sonstige orthodox")};

	public static final KeyValuePairAlpha[] ZWEIGE = {
		new KeyValuePairAlpha("SPR", "sprachlich"),
		new KeyValuePairAlpha("NTW", "naturwissenschaftlich-technologisch"),
		new KeyValuePairAlpha("WSW", "wirtschafts- und sozialwissenschaftlich"),
		new KeyValuePairAlpha("MUS", "musisch")};

	private ApplConst()
	{
	}
}
