/*
 * Maps the reader table "Leser" and carries the reader logic built on one loaded row: finding a
 * reader by card, acronym, external id or name, stepping through readers alphabetically, composing
 * address lines and salutations, deriving age, dunning level and fees, checking SEPA data, and
 * deleting a reader with all dependent rows. Single-row lookups run select, nextRow and closeQuery
 * inside a block synchronized on this object, so the current row stays loaded after the query is
 * closed. Objects for related tables are held in fields, created on first use on this object's
 * connection and passed to register. The computed dunning level is cached per reader number.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BlobAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.util.HintContainer;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.R;

/**
 * Holds the current reader row, read through getText, getInt and getDate, and creates data objects
 * for related tables only when a method first needs them.
 */
public class DoLeser extends DataObjectWithSessionData {

	/**
	 * Table identifier
	 */
	public static final String TABLE_NAME = "Leser";

	/**
	 * Column definitions shared by every instance through getAttributes. "Kuerzel" is the
	 * alternative key for loadByAcronym, and the four foreign-language columns take their width
	 * from A.FRMDSPRAKB.
	 */
	public static final AbstractAttribute[] attributes = {
		// PK
		A.LESER_NI,

		// AK
		A.AUSWEIS_ID,
		new CharAttribute("Kürzel zur Verbuchung alternativ zur Ausweis-ID", "Kuerzel", 20),
		A.EXTERN_ID,
		A.LESERGRUNI,
		A.AUSLGRUNI,

		// Aufbau der Adresse
		new VarcharAttribute("Institution", "Institut", 60),
		new VarcharAttribute("Adreßzusatz 1", "AdrZusatz1", 40),
		new VarcharAttribute("Adreßzusatz 2.", "AdrZusatz2", 40),

		// Name
		new VarcharAttribute("Nachname", "Nachname", 40),
		new VarcharAttribute("Vorname", "Vorname", 60),
		A.GESCHLECHT,
		new VarcharAttribute("Akademische Grade", "AkademGrad", 20),

		// Adresse
		new VarcharAttribute("Straße", "Strasse", 60),
		new CharAttribute("Land-ID", "LandId", 3),
		A.PLZ,
		new VarcharAttribute("PLZ bei Postfach", "PLZPostfa", 5),
		new VarcharAttribute("Postfach", "Postfach", 10),
		new VarcharAttribute("Ortsbezeichnung", "Ort", 60),
		new VarcharAttribute("Country (English version)", "Country", 60),

		// Email, Telefon, Fax, mobil
		new VarcharAttribute("e-mail-Adresse privat", "emailPriv", 120),
		new VarcharAttribute("Telefonnummer privat", "FonPrivat", 20),
		new VarcharAttribute("Fax-Rufnummer privat", "FaxPrivat", 20),
		new VarcharAttribute("e-mail-Adresse geschäftlich", "emailGesch", 120),
		new VarcharAttribute("Telefonnummer geschäftlich", "FonGesch", 20),
		new VarcharAttribute("Fax-Rufnummer geschäftlich", "FaxGesch", 20),
		new VarcharAttribute("Rufnummer Mobiltelefon", "HandyNr", 20),
		new VarcharAttribute("URL", "URL", 120),

		// Weitere personenbbezogene Daten
		new NumericAttribute("Sperrgrund, interne Nummer", "SperrungNi"),
		new DateAttribute("Geburtsdatum", "Geboren"),
		A.GEBURTSJAHR,
		new DateAttribute("Ausleihberechtigt bis", "AusleihBis"),
		new VarcharAttribute("Passwort", "LsPasswort", 20),
		A.JAHRGANG,
		new DateAttribute("Datum letzter Import-Abgleich", "ImportDat"),

		// Bilddateien
		new BlobAttribute("Passbild", "PassbDaten"),
		new VarcharAttribute("Passbild (Link zu Bilddatei)", "Passbild", 254),

		// Rest
		A.RELIGIONID,
		new CharAttribute("Fremdsprache 1", "FrSpra1Id", A.FRMDSPRAKB),
		new CharAttribute("Fremdsprache 2", "FrSpra2Id", A.FRMDSPRAKB),
		new CharAttribute("Fremdsprache 3", "FrSpra3Id", A.FRMDSPRAKB),
		new CharAttribute("Fremdsprache 4", "FrSpra4Id", A.FRMDSPRAKB),
		A.ZWEIGID,
		A.BILINGUAL_ID,
		new VarcharAttribute("Nachricht", "Nachricht", 254),

		// Erziehungsberechtigter
		new VarcharAttribute("Erziehungsberechtigter, Nachname", "ErBeNanam", 30),
		new VarcharAttribute("Erziehungsberechtigter, Vorname", "ErBeVornam", 30),
		new CharAttribute("Erziehungsberechtigter, Geschlecht", "ErBeSex", 1),
		new VarcharAttribute("Erziehungsberechtigter, e-mail-Adresse", "ErBeEmail", 120),

		// SEPA values
		new CharAttribute("SEPA-Status", "SEPAStatus", 1),
		new VarcharAttribute("SEPA-ID", "SEPAID", 20),
		new DateAttribute("SEPA-Mandatsdatum", "DtMandat"),
		new VarcharAttribute("IBAN für Lastschriften", "LastIBAN", 35),
		new VarcharAttribute("BIC für Lastschriften", "LastBIC", 11),
		new VarcharAttribute("Kontoinhaber", "KontoInhab", 254),
		new BooleanAttribute("SEPA-Nutzung nicht vorgesehen", "keinSEPA"),
		// other values
		new NumericAttribute("Buechersatz (mehrfach aushaendigen)", "Buchsatz", 2),
		new NumericAttribute("Folge-Ausleihgruppe (Ausnahme)", "FoAuslGrNi"),
		new CharAttribute("Folge-Jahrgang (Ausnahme)", "FoJahrgang", 5),
		A.DAT_AUSL_LTZ,
		A.MANDANT_NI,
		new MemoAttribute("Notizen", "Notizen"),
		A.ERFASS_DAT,
		A.ERFASS_ANW,
		A.SALUTATION,
		A.REPORT_MSG,
	};

	/**
	 * The LeserNi index gets 1 as its second argument. Each of the three lookup columns behind
	 * loadByBarcode, loadByAcronym and loadByExternalId gets 0.
	 */
	public static final Index[] indices = { 
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI) }, 1), 
		new Index(new IndexItem[] { new IndexItem(A.AUSWEIS_ID) }, 0), 
		new Index(new IndexItem[] { new IndexItem("Kuerzel") }, 0), 
		new Index(new IndexItem[] { new IndexItem(A.EXTERN_ID) }, 0), 
	};
	
	/**
	 * getAdresslines and getSalutation compare sex values against the literals "W", "M" and "D"
	 * instead of these constants, so changing a constant does not change those checks.
	 */
	public static final String SEX_FEMALE = "W";
	public static final String SEX_MALE = "M";
	public static final String SEX_DIVERS = "D";
	/**
	 * Value stored in "SEPAStatus" by setRepeatedDebit and tested by isRepeatedDebit.
	 */
	public static final String REPEATED_DEBIT = "R";

	/**
	 * Used only by loadByNameFromImageFile. SimpleDateFormat is lenient by default, so an
	 * out-of-range part such as month 13 rolls over into the next year instead of failing.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Helper objects for related tables. Each stays null until a method first needs it, then it is
	 * built on getConnection() and registered, so repeated calls reuse one instance.
	 */
	private DoAusl doAusl;
	private DoVormerkung doVormerkung;
	private DoLeserGru doLeserGru;
	private DoLeserKurse doLeserKurse;
	private DoMahnung doMahnung;
	private DoAuslHist doAuslHist;
	private DoRechnung doRechnung;
	private DoKauf doKauf;
	private DoLeserAbg doLeserAbg;
	private DoLeser doLeserAsTrashSource;
	private DoLeserBuchInfo doLeserBuchInfo;
	private DoAuslGru doAuslGru;
	private DoAnwesend doAnwesend;
	private DoLizenz doLizenz;
	private DoBeschaed doBeschaed;
	/**
	 * Cached result of computeDunningLevel, valid for the reader number in leserNiOfDunningLevel.
	 * Both start at 0, so for reader number 0 the first call returns 0 without computing anything.
	 */
	private int dunnLev;
	private int leserNiOfDunningLevel;

	/**
	 * Created lazily by getAgeAt when only a birth year is stored.
	 */
	private SimpleDateFormat bornFormat;

	/**
	 * Builds the titled name strings from column names of this object.
	 */
	private DoLeserAddOn doLeserAddOn = new DoLeserAddOn(this);

	/**
	 * Uses the global instance as construction details.
	 */
	public DoLeser() {
		this(Global.getInstance());
	}

	public DoLeser(ExtendedDataObjectConstructionDetails edocd) {
		super(edocd);
	}

	public DoLeser(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoLeser(Connection connection) {
		super(connection);
	}

	public DoLeser(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
		super(connection, edocd);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	/**
	 * Selects by card id. It returns false if the select fails or finds no row. Otherwise the
	 * first matching row stays loaded and the query is closed before returning.
	 */
	public boolean loadByBarcode(String barcode) {
		synchronized (this) {
			if (!select(new WhereConditionForPrepStmts(A.AUSWEIS_ID, barcode))) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * Same pattern as loadByBarcode on the "Kuerzel" column.
	 */
	public boolean loadByAcronym(String acronym) {
		synchronized (this) {
			if (!select(new WhereConditionForPrepStmts("Kuerzel", acronym))) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * first try loadByBarcode(), then loadByAcronym(), then loadByExternalId()
	 * for values of 36 characters
	 */
	public boolean loadByBarcodeOrAcronym(String value) {
		// The order matters: a value that is both a card id and an acronym resolves to the card
		// id.
		if (loadByBarcode(value)) {
			return true;
		}
		if (loadByAcronym(value)) {
			return true;
		}
		// The external id is tried only for values exactly 36 characters long. Any other length
		// skips that third query.
		if (value.length() == 36 && loadByExternalId(value)) {
			return true;
		}
		return false;
	}

	/**
	 * Same pattern as loadByBarcode on the external id column.
	 */
	public boolean loadByExternalId(String id) {
		synchronized (this) {
			if (!select(new WhereConditionForPrepStmts(A.EXTERN_ID, id))) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * returns true only if a unique name is found in DB
	 */
	public boolean loadByNameUnique(String name, String vorname) {
		// Reads the first match and then asks for a second. If a second exists, the ambiguity is
		// logged and false is returned, so two readers with equal names never produce a hit here.
		synchronized (this) {
			WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
			whereCondition.append("Nachname", name);
			whereCondition.append("Vorname", vorname);
			if (!select("*", whereCondition)) {
				return false;
			}
			boolean result = nextRow();
			if (result) {
				if (nextRow()) {
					Logger.getInstance().debug(this.getClass(), name + ", " + vorname + " ambiguous");
					result = false;
				}
			}
			closeQuery();
			return result;
		}
	}

	/**
	 * Takes the first matching row without a uniqueness check. No order is given, so which of
	 * several namesakes loads is up to the database.
	 */
	public boolean loadByName(String name, String vorname) {
		synchronized (this) {
			WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
			whereCondition.append("Nachname", name);
			whereCondition.append("Vorname", vorname);
			if (!select("*", whereCondition)) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * Adds the literal condition "Geboren is not null", so readers without a stored birth date
	 * never match.
	 */
	public boolean loadByNameGebdatNotNull(String name, String vorname) {
		synchronized (this) {
			WhereCondition whereCondition = new WhereCondition(this);
			whereCondition.append("Nachname", name);
			whereCondition.append("Vorname", vorname);
			whereCondition.append("Geboren is not null");
			if (!select("*", whereCondition)) {
				return false;
			}
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}

	/**
	 * Tries up to four lookups, each only if the previous one found nothing. First full names with
	 * birth date, then full names alone, then each first-name token with birth date, then each
	 * token alone. Example: "Anna Maria" with no exact hit tries "Anna" and "Maria" with the date,
	 * then "Anna" and "Maria" without. No uniqueness is checked.
	 */
	public boolean loadByNameWithOrWithoutBirthday(String name, String vorname, java.sql.Date geburtsdatum) {
		boolean result = false;
		synchronized (this) {
			WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
			whereCondition.append("Nachname", name);
			whereCondition.append("Vorname", vorname);
			whereCondition.append("Geboren", geburtsdatum);
			if (select("*", whereCondition)) {
				result = nextRow();
			}
			// Runs even when select failed, so no cursor is left open between stages.
			closeQuery();
		}

		if (!result) {
			synchronized (this) {
				WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
				whereCondition.append("Nachname", name);
				whereCondition.append("Vorname", vorname);
				if (select("*", whereCondition)) {
					result = nextRow();
				}
				closeQuery();
			}
		}

		if (!result) {
			// Token stages only run when the first name has at least two space-separated parts. A
			// single first name already failed in stages one and two.
			StringTokenizer tok = new StringTokenizer(vorname, " ");
			if (tok.countTokens() > 1) {
				while (tok.hasMoreTokens()) {
					String vornameElement = tok.nextToken();
					synchronized (this) {
						WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
						whereCondition.append("Nachname", name);
						whereCondition.append("Vorname", vornameElement);
						whereCondition.append("Geboren", geburtsdatum);
						if (select("*", whereCondition)) {
							result = nextRow();
						}
						closeQuery();
						if (result) {
							break;
						}
					}
				}
			}
		}

		if (!result) {
			StringTokenizer tok = new StringTokenizer(vorname, " ");
			if (tok.countTokens() > 1) {
				while (tok.hasMoreTokens()) {
					String vornameElement = tok.nextToken();
					synchronized (this) {
						WhereCondition whereCondition = new WhereCondition(this);
						whereCondition.append("Nachname", name);
						whereCondition.append("Vorname", vornameElement);
						if (select("*", whereCondition)) {
							result = nextRow();
						}
						closeQuery();
						if (result) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Example: "Muster_Anna_2010-03-15" gives last name "Muster", first name "Anna" and date
	 * 2010-03-15. Names must not contain underscores, because the first two underscores end the
	 * names. DateFormat.parse ignores text after a valid date, so a suffix like "2010-03-15_2"
	 * still parses.
	 */
	public boolean loadByNameFromImageFile(String fileNameWoExt) {
		// image file format: <lastname>_<firstname>_<birthday yyyy-MM-dd>
		int firstDiv = fileNameWoExt.indexOf("_");
		if (firstDiv < 0)
			return false;
		int secDiv = fileNameWoExt.indexOf("_", firstDiv + 1);
		if (secDiv < 0)
			return false;
		String name = fileNameWoExt.substring(0, firstDiv);
		String vorname = fileNameWoExt.substring(firstDiv + 1, secDiv);
		String geborenString = fileNameWoExt.substring(secDiv + 1);
		java.sql.Date geburtsdatum = null;
		try {
			geburtsdatum = new java.sql.Date(dateFormat.parse(geborenString).getTime());
		} catch (ParseException e) {
			return false;
		}
		// Delegates to the unique-only variant, so an ambiguous name with the same birth date
		// yields false.
		return loadByName(name, vorname, geburtsdatum);
	}

	/**
	 * Unlike loadByNameWithOrWithoutBirthday, this variant requires name and date to match exactly
	 * and rejects a second hit.
	 */
	public boolean loadByName(String name, String vorname, java.sql.Date geburtsdatum) {
		boolean result = false;
		synchronized (this) {
			WhereConditionForPrepStmts whereCondition = new WhereConditionForPrepStmts(this);
			whereCondition.append("Nachname", name);
			whereCondition.append("Vorname", vorname);
			whereCondition.append("Geboren", geburtsdatum);
			if (!select("*", whereCondition)) {
				return false;
			}
			result = nextRow();
			if (result) {
				if (nextRow()) {
					result = false; // unique only
				}
			}
			closeQuery();
			return result;
		}
	}

	/**
	 * Orders descending so the first row is the nearest predecessor of the current reader. The
	 * return value of select is not checked; a failed select leaves nextRow to report false.
	 */
	public boolean loadPreviousInAlphabet() {
		WhereCondition wc = getPreviousWhereCondition();
		// "nulls last" in descending order mirrors "nulls first" in loadNextInAlphabet, so a
		// namesake without a birth date sorts before dated namesakes in both directions.
		select("*", wc, "Nachname desc, Vorname desc, Geboren desc nulls last");
		boolean result = nextRow();
		closeQuery();
		return result;
	}

	/**
	 * Embeds the condition's string form in a plain SQL text query.
	 */
	public boolean hasPreviousInAlphabet() {
		return isQueryFindingRecords("select LeserNi from Leser where " + getPreviousWhereCondition());
	}

	/**
	 * Builds the predecessor condition from the loaded row's group, names and birth date. The
	 * condition is restricted to the same lending group when AuslGruNi > 0. Example for Müller,
	 * Anna, born 2010-05-01: Müller Anna born earlier, Müller Anna without date, Müller with a
	 * smaller first name, or any smaller last name. All comparisons are strict, so an identical
	 * name and date is never its own neighbour.
	 */
	protected WhereCondition getPreviousWhereCondition() {
		int auslGruNi = getInt(A.AUSLGRUNI);
		String nachname = getText("Nachname");
		String vorname = getText("Vorname");
		java.sql.Date geboren = getDate("Geboren");

		WhereCondition wc = new WhereCondition(this);
		if (auslGruNi > 0) {
			wc.append(A.AUSLGRUNI, auslGruNi);
			wc.openBracket();
		}
		// When the current reader has no birth date, no namesake counts as a predecessor, since
		// undated entries come first among namesakes.
		if (geboren != null) {
			wc.append("Nachname", nachname);
			wc.append("Vorname", vorname);
			wc.append("Geboren", "<", geboren);
			wc.openBracketAsOrCombination();
			wc.append("Nachname", nachname);
			wc.append("Vorname", vorname);
			wc.append("Geboren is null");
			wc.closeBracket();
		}
		wc.openBracketAsOrCombination();
		wc.append("Nachname", nachname);
		wc.append("Vorname", "<", vorname);
		wc.closeBracket();
		wc.appendOr("Nachname", "<", nachname);
		if (auslGruNi > 0) {
			wc.closeBracket();
		}
		return wc;
	}

	public boolean loadNextInAlphabet() {
		WhereCondition wc = getNextWhereCondition();
		select("*", wc, "Nachname, Vorname, Geboren nulls first");
		boolean result = nextRow();
		closeQuery();
		return result;
	}

	public boolean hasNextInAlphabet() {
		return isQueryFindingRecords("select LeserNi from Leser where " + getNextWhereCondition());
	}

	/**
	 * Mirror of getPreviousWhereCondition. Example: for Müller, Anna without a date, any dated
	 * Müller Anna comes next. With a date, only later-born namesakes come next, then greater first
	 * names, then greater last names.
	 */
	protected WhereCondition getNextWhereCondition() {
		int auslGruNi = getInt(A.AUSLGRUNI);
		String nachname = getText("Nachname");
		String vorname = getText("Vorname");
		java.sql.Date geboren = getDate("Geboren");

		WhereCondition wc = new WhereCondition(this);
		if (auslGruNi > 0) {
			wc.append(A.AUSLGRUNI, auslGruNi);
			wc.openBracket();
		}
		wc.append("Nachname", nachname);
		wc.append("Vorname", vorname);
		if (geboren != null) {
			wc.append("Geboren", ">", geboren);
		} else {
			wc.append("Geboren is not null");
		}
		wc.openBracketAsOrCombination();
		wc.append("Nachname", nachname);
		wc.append("Vorname", ">", vorname);
		wc.closeBracket();
		wc.appendOr("Nachname", ">", nachname);
		if (auslGruNi > 0) {
			wc.closeBracket();
		}
		return wc;
	}

	/**
	 * Returns a count of matches, not a boolean: 0 when no reader has this address. Rows from the
	 * business-address query are skipped when their number equals the last reader seen in the
	 * private query, so one reader with the same address in both columns counts once.
	 */
	public int loadByEmail(String email) {
		int result = 0;
		int leserNi = 0;
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
		wc.append("emailPriv", email);
		synchronized (this) {
			select(wc);
			while (nextRow()) {
				result++;
				leserNi = getIdentifyValueInt();
			}
			closeQuery();
		}

		wc = new WhereConditionForPrepStmts(this);
		wc.append("emailGesch", email);
		synchronized (this) {
			select(wc);
			while (nextRow()) {
				if (getIdentifyValueInt() != leserNi) {
					result++;
				}
			}
			closeQuery();
		}
		return result;
	}

	/**
	 * gets email addresses of a leser; if private and business addresses exist,
	 * both will be returned
	 * 
	 * @param identifier
	 * @return one or several email addresses
	 */
	public String getEmail(int identifier) {
		// Loads the reader by number first, replacing any row held by this object.
		setIdentityValue(identifier);
		load();
		return getEmail();
	}

	/**
	 * if private and business addresses exist, both will be returned
	 * 
	 * @return one or several email addresses
	 */
	public String getEmail() {
		// Joins both addresses with a comma. Example: "a@x" and "b@y" give "a@x,b@y"; only "b@y"
		// gives "b@y"; both empty give "".
		String email = getText("emailPriv");
		String emailGesch = getText("emailGesch");
		if (!emailGesch.equals("")) {
			if (!email.equals("")) {
				email = email + ",";
			}
			email = email + emailGesch;
		}
		return email;
	}

	public String[] getAdresslines(int identifier, boolean writeToGuardianIfAvailable) {
		setIdentityValue(identifier);
		load();
		return getAdresslines(writeToGuardianIfAvailable);
	}

	/**
	 * Collects lines into an eight-slot buffer, where countLines is the index of the last line
	 * written, then copies exactly that many. At most seven lines arise: institution, two address
	 * additions, name, street or postbox, postal line, country. In guardian mode the guardian's
	 * name columns and salutation parameter are used.
	 */
	public String[] getAdresslines(boolean writeToGuardianIfAvailable) {
		String colLastName = "Nachname";
		String colFirstName = "Vorname";
		String colSex = "Geschlecht";
		String anrede = Parameter.getInstance().getValue(Parameter.SALUTATION);
		if (isToWriteToGuardian(writeToGuardianIfAvailable)) {
			colLastName = "ErBeNanam";
			colFirstName = "ErBeVornam";
			colSex = "ErBeSex";
			anrede = Parameter.getInstance().getValue(Parameter.SALUTATION_GUARDIAN);
		}

		boolean isPostbox = false;
		String[] tempLines = new String[8];
		int countLines = -1;
		String temp;

		if (!(temp = getText("Institut")).equals("")) {
			countLines++;
			tempLines[countLines] = temp;
		}
		if (!(temp = getText("AdrZusatz1")).equals("")) {
			countLines++;
			tempLines[countLines] = temp;
		}
		if (!(temp = getText("AdrZusatz2")).equals("")) {
			countLines++;
			tempLines[countLines] = temp;
		}

		// Any salutation setting other than "false" yields a plain "first last" line. Otherwise a
		// name line appears only if the reader's own Nachname is filled, even when guardian
		// columns supply the name.
		if (!anrede.equals("false")) {
			countLines++;
			tempLines[countLines] = (getText(colFirstName) + " " + getText(colLastName)).trim();
		} else if (!getText("Nachname").equals("")) {
			String sex = getText(colSex);
			countLines++;
			tempLines[countLines] = "";
			if (sex.equals("W")) {
				tempLines[countLines] = tempLines[countLines] + getTranslation("Frau") + " ";
			} else if (sex.equals("M")) {
				tempLines[countLines] = tempLines[countLines] + getTranslation("Herrn") + " ";
			}
			tempLines[countLines] = tempLines[countLines]
					+ doLeserAddOn.getTitledFullNameVN("AkademGrad", colLastName, colFirstName);
		}
		// A postbox replaces the street line and switches the postal code to PLZPostfa. The street
		// line is written even when empty.
		if (!(temp = getText("Postfach")).equals("")) {
			isPostbox = true;
			countLines++;
			tempLines[countLines] = "Postfach " + temp;
		} else {
			countLines++;
			tempLines[countLines] = getText("Strasse");
		}
		// Example: LandId "D", PLZ "12345", Ort "Berlin" gives "D-12345 Berlin". trim drops the
		// separating space when code or place is empty, and the line is always emitted.
		countLines++;
		tempLines[countLines] = "";
		if (!(temp = getText("LandId").trim()).equals("")) {
			tempLines[countLines] = tempLines[countLines] + temp + "-";
		}
		if (isPostbox) {
			tempLines[countLines] = tempLines[countLines] + (getText("PLZPostfa") + " " + getText("Ort")).trim();
		} else {
			tempLines[countLines] = tempLines[countLines] + (getText("PLZ") + " " + getText("Ort")).trim();
		}
		if (!(temp = getText("Country")).equals("")) {
			countLines++;
			tempLines[countLines] = temp;
		}

		String[] lines = new String[countLines + 1];
		for (int i = 0; i <= countLines; i++) {
			lines[i] = tempLines[i];
		}
		return lines;
	}

	/**
	 * True only when guardian administration is switched on and a guardian last name is present.
	 * isToWriteToGuardian adds the caller's flag to the same test.
	 */
	public boolean isGuarded() {
		return Parameter.getInstance().getValueAsBoolean(Parameter.ADMINISTER_GUARDIAN)
				&& getText("ErBeNanam").trim().length() > 0;
	}

	/**
	 * gives salutation by reading data from the database
	 */
	public String getSalutation(int identifier, boolean writeToGuardianIfAvailable) {
		return getSalutation(new Identifier(identifier), writeToGuardianIfAvailable);
	}

	/**
	 * gives salutation by reading data from the database
	 */
	public String getSalutation(Identifier identifier, boolean writeToGuardianIfAvailable) {
		// Loads the reader by identifier, replacing the current row, before composing the
		// salutation.
		setIdentifier(identifier);
		load();
		return getSalutation(writeToGuardianIfAvailable);
	}

	/**
	 * gives the salutation according to data and settings If there is no
	 * salutation, the default is "Guten Tag,"
	 */
	public String getSalutation(boolean writeToGuardianIfAvailable) {
		// A stored custom salutation wins over every parameter and the guardian setting. It yields
		// e.g. "Liebe Familie" plus the titled name, without the trailing comma of the other
		// forms.
		String customSalutation = getText(A.SALUTATION.getFieldName());
		if (!customSalutation.isEmpty()) {
			return customSalutation + " " + getTitledFullName();
		}

		String colLastName = "Nachname";
		String colFirstName = "Vorname";
		String colSex = "Geschlecht";
		String anrede = Parameter.getInstance().getValue(Parameter.SALUTATION);

		// check if reader group adopts different parameter
		int leserGruNi;
		// A non-empty "Anrede" of the reader group overrides the global parameter, but guardian
		// mode below replaces it again with the guardian parameter.
		if ((leserGruNi = getInt("LeserGruNi")) > 0) {
			if (doLeserGru == null)
				register(doLeserGru = new DoLeserGru(getConnection()));

			doLeserGru.load(leserGruNi);
			String gruAnrede = doLeserGru.getText("Anrede");

			if (gruAnrede.length() > 0) 
				anrede = gruAnrede;
		}

		if (isToWriteToGuardian(writeToGuardianIfAvailable)) {
			colLastName = "ErBeNanam";
			colFirstName = "ErBeVornam";
			colSex = "ErBeSex";
			anrede = Parameter.getInstance().getValue(Parameter.SALUTATION_GUARDIAN);
		}

		String sex = getText(colSex);
		String firstName = getText(colFirstName);

		// "true" gives an informal greeting by first name. "Lieber" gives a gendered one with a
		// neutral form for "D" and a fallback for unknown values. Any other setting falls through
		// to the formal forms.
		if (anrede.equals("true")) {
			return getTranslation("Hallo") + " " + firstName + ",";
		}

		if (anrede.equals("Lieber")) {
			if (getText(colSex).equals("W")) { 
				return getTranslation("Liebe") + " " + firstName + ",";
			} else if (getText(colSex).equals("M")) {
				return getTranslation("Lieber") + " " + firstName + ",";
			} else if (getText(colSex).equals("D")) {
				return getTranslation("Lieb*") + " " + firstName + ",";
			} else {
				return getTranslation("Liebe(r)") + " " + firstName + ",";
			}
		}

		// Without a last name the result is the plain greeting. The first name is added only for
		// sexes other than "W" and "M", and the title always comes from "AkademGrad". Example: sex
		// "M", title "Dr.", name "Muster" gives the formal male greeting + " Dr. Muster,".
		String temp = getText(colLastName);
		if (temp.equals("")) {
			return getTranslation("Guten_Tag") + ",";
		} else {
			if (!"W".equals(sex) && !"M".equals(sex) && !"".equals(firstName)) {
				temp = firstName + " " + temp;
			}
			// e.g. Prof. Dr. Klaus Mustermann
			String title = getText("AkademGrad");
			if (title.length() > 0) {
				temp = title + " " + temp;
			}
			if ("W".equals(sex)) {
				return getTranslation("Sehr_geehrte_Frau") + " " + temp + ",";
			} else if ("M".equals(sex)) {
				return getTranslation("Sehr_geehrter_Herr") + " " + temp + ",";
			} else {
				return getTranslation("Guten_Tag") + " " + temp + ",";
			}
		}
	}

	/**
	 * Counts readers whose lending group equals auslGruNi.
	 */
	public int countAuslgru(int auslGruNi) {
		int nbrOfFittingItems;
		synchronized (this) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
			wc.append(A.AUSLGRUNI, auslGruNi);
			nbrOfFittingItems = getNbrOfFittingItems(wc);
		}
		return nbrOfFittingItems;
	}

	/**
	 * Looks up the resource text and passes it through Miscellaneous.getReplacement.
	 */
	private String getTranslation(String key) {
		return Miscellaneous.getReplacement(R.getString(key));
	}

	/**
	 * Appends the lending group's designation, e.g. name + ", " + AuslGruBz, when the reader has a
	 * group.
	 */
	public String getTitledFullNameWithAusweisIdAndAusgruNi() {
		String name = getTitledFullNameWithAusweisId();
		int auslGruNi = getInt("AuslGruNi");
		if (auslGruNi > 0) {
			if (doAuslGru == null)
				register(doAuslGru = new DoAuslGru(getConnection()));
			doAuslGru.load(auslGruNi);
			name = name + ", " + doAuslGru.getText("AuslGruBz");
		}
		return name;
	}

	/**
	 * Appends the card id in brackets, e.g. " (12345)", only when one is stored.
	 */
	public String getTitledFullNameWithAusweisId() {
		String result = doLeserAddOn.getTitledFullName("AkademGrad", "Nachname", "Vorname");
		String ausweisId = getText(A.AUSWEIS_ID);
		if (!"".equals(ausweisId)) {
			result += " (" + ausweisId + ")";
		}
		return result;
	}

	public String getTitledFullName() {
		return doLeserAddOn.getTitledFullName("AkademGrad", "Nachname", "Vorname");
	}

	public String getTitledFullNameErBe() {
		return doLeserAddOn.getTitledFullName("AkademGrad", "ErBeNanam", "ErBeVornam");
	}

	public String getTitledFullNameVN() {
		return doLeserAddOn.getTitledFullNameVN("AkademGrad", "Nachname", "Vorname");
	}

	public boolean isToWriteToGuardian(boolean writeToGuardianIfAvailable) {
		return writeToGuardianIfAvailable && Parameter.getInstance().getValueAsBoolean(Parameter.ADMINISTER_GUARDIAN)
				&& getText("ErBeNanam").trim().length() > 0;
	}

	/**
	 * get current grade level
	 */
	public String getKlassenstufe() {
		return getKlassenstufe(false);
	}

	/**
	 * get current grade level; with preview, the grade level of the next school
	 * year
	 */
	public String getKlassenstufe(boolean preview) {
		return getKlassenstufe(getText(A.JAHRGANG), preview);
	}

	/**
	 * get grade level; with preview, the grade level of the next school year
	 */
	public String getKlassenstufe(String jahrgang, boolean preview) {
		if (jahrgang.length() != 0 && "0".equals(jahrgang)) {
		}
		// With preview and a value other than "0", the data manager advances the year group. Every
		// other call, including plain calls with a valid value, logs "Jahrgang missing" and
		// returns the value unchanged.
		if (preview && !"0".equals(jahrgang)) {
			jahrgang = Global.getInstance().getDataManager().increase(jahrgang);
		} else {
			Logger.getInstance().debug(this.getClass(), "Jahrgang missing");
		}
		return jahrgang;
	}

	/**
	 * Prefers the birth date. Otherwise a Geburtsjahr from 1801 to 2999 is taken as July 1st of
	 * that year; e.g. 2010 becomes 2010-07-01. Returns -1 when neither value is usable.
	 */
	public int getAgeAt(java.sql.Date date) {
		Date born = getDate("Geboren");
		if (born == null) {
			int geburtsjahr = getInt(A.GEBURTSJAHR);
			if (geburtsjahr > 1800 && geburtsjahr < 3000) {
				if (bornFormat == null) {
					bornFormat = new SimpleDateFormat("yyyy-MM-dd");
				}
				try {
					// treat as of July, 1st
					born = new Date(
							bornFormat.parse(Integer.toString(geburtsjahr) + "-07-01").getTime());
				} catch (ParseException e) {
					Logger.getInstance().error(this.getClass(), e);
				}
			}
		}
		int age = -1;
		if (born != null) {
			age = MustCalendar.getDiffYears(born, date);
		}
		return age;
	}

	/**
	 * Blocks deletion on current loans. When the invoice module or cloud is active, any invoice
	 * row for the reader also blocks it. Purchases are not checked here, unlike
	 * getDeletionHindrance.
	 */
	public boolean isDeletionAllowed(Identifier identifier) {
		// current loans
		if (doAusl == null) {
			register(doAusl = new DoAusl(getConnection()));
		}
		if (doAusl.countLends(identifier) > 0) {
			return false;
		}
		// open invoices
		if (Global.isInvoiceModuleOrCloud()) {
			if (doRechnung == null) {
				register(doRechnung = new DoRechnung(getConnection()));
			}
			if (doRechnung.count(A.LESER_NI, identifier.getIntIdentifier()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects one hint per reason instead of stopping at the first. An empty container means
	 * nothing was found.
	 */
	public HintContainer getDeletionHindrance(Identifier identifier) {
		HintContainer hc = new HintContainer();
		// current loans
		if (doAusl == null) {
			register(doAusl = new DoAusl(getConnection()));
		}
		if (doAusl.countLends(identifier) > 0) {
			hc.addHint(R.getString("Ausleihe"));
		}
		// invoices and sales
		if (Global.isInvoiceModuleOrCloud()) {
			if (doRechnung == null) {
				register(doRechnung = new DoRechnung(getConnection()));
			}
			if (doRechnung.contains("LeserNi", identifier)) {
				// Reads the first invoice row for the current reader number to quote its RechnNr
				// in the hint.
				synchronized (doRechnung) {
					doRechnung.select("*", getWcCurrent(doRechnung));
					doRechnung.nextRow();
					hc.addHint(R.getString("Rechnung_offen") + ": "
							+ doRechnung.getInt("RechnNr"));
					doRechnung.closeQuery();
				}
			}
			if (doKauf == null) {
				register(doKauf = new DoKauf(getConnection()));
			}
			if (doKauf.getSum(identifier) > 0) {
				hc.addHint(R.getString("Kauf"));
			}
		}
		return hc;
	}

	/**
	 * check if a reader has got a media beyond the expected return date more
	 * than dueDays ago
	 * 
	 * @param dueDays
	 * @return return date of found due media; otherwise null
	 */
	public Date hasGotDueMediaLongerThan(int dueDays) {
		// Sorting by "Rueckgabe" makes the first row the earliest overdue return date among the
		// current reader's loans. Returns null when none is old enough.
		Date result = null;
		if (doAusl == null) {
			register(doAusl = new DoAusl(getConnection()));
		}
		synchronized (doAusl) {
			WhereCondition wc = getWhereConditionDueMediaLongerThan(dueDays, doAusl);
			wc.append(A.LESER_NI, getIdentifyValueInt());
			doAusl.select("Rueckgabe", wc, "Rueckgabe");
			if (doAusl.nextRow()) {
				result = doAusl.getDate("Rueckgabe");
			}
			doAusl.closeQuery();
		}
		return result;
	}

	/**
	 * Whereclause to find loans due more than dueDays ago
	 * 
	 * @param dueDays
	 * @param doAusl
	 */
	public WhereCondition getWhereConditionDueMediaLongerThan(int dueDays, DoAusl doAusl) {
		// The cutoff is today minus dueDays at 23:59, with seconds and milliseconds left as they
		// are. dueDays 0 therefore matches every loan due by the end of today, and a negative
		// value moves the cutoff into the future.
		WhereCondition wc = new WhereCondition(doAusl);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23); // to find the very May 24th, 12pm, if
											// May 25th, 0am is today
		cal.set(Calendar.MINUTE, 59);
		cal.add(Calendar.DAY_OF_YEAR, -dueDays);
		wc.append("Rueckgabe", "<=", new Date(cal.getTimeInMillis()));
		return wc;
	}

	/**
	 * check if reader has any invoices
	 * 
	 * @param identifier
	 */
	public boolean hasGotOpenInvoices(Identifier identifier) {
		// Without the invoice module or cloud the answer is always false. Otherwise any invoice
		// row for the reader counts, since no status column is checked.
		Logger.getInstance().debug(this.getClass(),
				"open invoices, module = " + Global.isInvoiceModuleOrCloud());
		if (!Global.isInvoiceModuleOrCloud()) {
			return false;
		}
		boolean result = false;
		if (doRechnung == null) {
			register(doRechnung = new DoRechnung(getConnection()));
		}
		synchronized (doRechnung) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doRechnung);
			wc.append(A.LESER_NI, identifier.getIntIdentifier());
			doRechnung.select(wc);
			if (doRechnung.nextRow()) {
				result = true;
			}
			doRechnung.closeQuery();
		}
		Logger.getInstance().debug(this.getClass(), "invoices found = " + result);
		return result;
	}

	/**
	 * The cache is keyed only on reader number, so reminders added for the same reader after the
	 * first call are not reflected until another reader is loaded in between.
	 */
	public int getDunningLevel() {
		if (getIdentifyValueInt() != leserNiOfDunningLevel) {
			computeDunningLevel();
		}
		return dunnLev;
	}

	/**
	 * computes the dunning level of leser from the actual Ausl records with
	 * Ausl.MedienNi == Mahnung.MedienNi && Ausl.Rueckgabe == Mahnung.Rueckgabe
	 * 
	 * @return highest dunningLevel
	 */
	private int computeDunningLevel() {
		// Walks the reader's reminders sorted by medium and date. On the first reminder of a
		// medium, its loan is loaded: a fitting due date starts at 1, a different one at 0, and no
		// loan sets a large negative sentinel. Later reminders for that medium add 1 only when a
		// loan exists and the date fits. Example: three fitting reminders for one medium give
		// level 3; the result is the maximum over all media.
		dunnLev = 0; // class wide default
		int medLev = -99999;
		// -2 makes the first reminder always count as a new medium.
		int lastMedienNi = -2;
		boolean loan = false;
		if (doMahnung == null) {
			register(doMahnung = new DoMahnung(getConnection()));
		}
		if (doAusl == null) {
			register(doAusl = new DoAusl(getConnection()));
		}
		synchronized (doMahnung) {
			doMahnung.select("*", getWcCurrent(doMahnung), "MedienNi, Mahndatum");
			while (doMahnung.nextRow()) {
				int medienNi = doMahnung.getInt("MedienNi");
				if (medienNi != lastMedienNi) {
					// load new
					if (loan = doAusl.load(medienNi)) {
						if (fits()) {
							medLev = 1;
						} else {
							medLev = 0;
						}
					} else {
						medLev = -99999;
					}
					lastMedienNi = medienNi;
				} else {
					// same medienNi; increase dunning level
					if (loan && fits()) {
						medLev++;
					}
				}
				if (medLev > dunnLev) {
					dunnLev = medLev;
				}
			}
			doMahnung.closeQuery();
		}
		leserNiOfDunningLevel = getIdentifyValueInt();
		return dunnLev;
	}

	/**
	 * compute fee to be payed by a particular leser; charge for reminders and
	 * letters is taken from parameters
	 * Note: not all dunning level differences can be evaluated with 100% precision
	 * @return fee for all current reminders
	 */
	public double getFee() {
		// Sums each reminder's own fee, using the per-media parameter in hundredths when the fee
		// is 0 (e.g. 150 becomes 1.50). It then adds the per-letter charge once per detected
		// letter.
		double result = 0.0;
		double standardCharge = Parameter.getInstance().getValueAsInt(Parameter.DUNNING_CHARGE_PER_MEDIA) * 0.01;		
		Date lastMahn = null;
		int letters = 0;
		if (doMahnung == null) {
			register(doMahnung = new DoMahnung(getConnection()));
		}
		synchronized (doMahnung) {
			doMahnung.select("*", getWcCurrent(doMahnung), "Mahndatum");
			while (doMahnung.nextRow()) {
				Date mahndatum = doMahnung.getDate("Mahndatum");
				// Reminders sorted by date and more than 10 seconds apart count as separate
				// letters. Example: three reminders at one moment and one a day later make 2
				// letters. A reminder without a date adds no letter and resets lastMahn, so the
				// next dated one starts a new letter.
				if (mahndatum != null) { // try to recognize a letter:
					if (lastMahn == null) {
						letters++;
					} else if (Math.abs(mahndatum.getTime() - lastMahn.getTime()) > 10000) {
						letters++;
					}
				}
				double maGebuehr = doMahnung.getDouble("MaGebuehr");
				if (maGebuehr == 0.0) {
					maGebuehr = standardCharge;	// Note: not all dunning level differences can be evaluated with 100% precision
				}
				result += maGebuehr;
				lastMahn = mahndatum;
			}
			doMahnung.closeQuery();
			// finally add charges for all letters
			result += letters * Parameter.getInstance().getValueAsInt(Parameter.DUNNING_CHARGE_PER_REMINDER) * 0.01;
		}
		return result;
	}

	/**
	 * Compares the current reminder's return date with the return date of the loan row currently
	 * held by doAusl, so both objects must be positioned before calling.
	 */
	private boolean fits() {
		return doMahnung.getDate("Rueckgabe") != null 
				&& doMahnung.getDate("Rueckgabe").equals(doAusl.getDate("Rueckgabe"));
	}

	/**
	 * Check if reader data allows for SEPA direct debit
	 * 
	 * @return true, if SEPA is ready to use
	 */
	public boolean isReadyForSepa() {
		// IBAN values shorter than 22 characters fail, although the column allows 35.
		return getText("LastIBAN").length() >= 22 
				&& getText("LastBIC").length() > 0
				&& getText("KontoInhab").length() > 0;
	}

	/**
	 * The SQL form only requires the three columns to differ from the empty string. The IBAN
	 * length test of isReadyForSepa has no counterpart here.
	 */
	public void extendReadyForSepa(WhereCondition wc) {
		wc.append("LastIBAN", "<>", "");
		wc.append("LastBIC", "<>", "");
		wc.append("KontoInhab", "<>", "");
	}

	/**
	 * In SQL, NULL compares neither equal nor unequal to "", so rows with NULL in these columns
	 * match neither this condition nor extendReadyForSepa.
	 */
	public void extendNotReadyForSepa(WhereCondition wc) {
		wc.openBracket();
			wc.appendOr("LastIBAN", "");
			wc.appendOr("LastBIC", "");
			wc.appendOr("KontoInhab", "");
		wc.closeBracket();
	}

	/**
	 * Restricts the condition to readers missing one of the values required for
	 * SEPA direct debit, for whom SEPA use is not excluded
	 */
	public void extendMissingSepa(WhereCondition wc) {
		extendNotReadyForSepa(wc);
		wc.append("keinSEPA", false);
	}

	public boolean isRepeatedDebit() {
		return DoLeser.REPEATED_DEBIT.equals(getText("SEPAStatus"));
	}

	public void setRepeatedDebit() {
		setText("SEPAStatus", DoLeser.REPEATED_DEBIT);
	}

	/**
	 * deletes all records with this LeserNi and creates an entry in LeserAbg
	 */
	@Override
	public boolean delete() {
		// A departed reader's loan history is deleted. For an active reader, a freshly loaded copy
		// of the row is written to the departed-readers table before anything is removed.
		if (this instanceof DoLeserAbg) {
			if (doAuslHist == null) {
				register(doAuslHist = new DoAuslHist(getConnection()));
			}
			doAuslHist.deleteAllForReader(getIdentifyValueInt());
		} else {
			if (doLeserAsTrashSource == null) {
				register(doLeserAsTrashSource = new DoLeser(getConnection(), edocd));
			}
			if (doLeserAbg == null) {
				register(doLeserAbg = new DoLeserAbg(getConnection(), edocd));
			}
			doLeserAsTrashSource.load(getIdentifier());
			doLeserAbg.createEntry(doLeserAsTrashSource);
		}
		// Vormerkung
		if (doVormerkung == null) {
			register(doVormerkung = new DoVormerkung(getConnection()));
		}
		// Reservations, reminders, book info, attendance and licences are deleted and damage
		// records anonymized before the reader row, regardless of whether the final delete
		// succeeds.
		doVormerkung.deleteAllForReader(getIdentifyValueInt());
		// Mahnung
		if (doMahnung == null) {
			register(doMahnung = new DoMahnung(getConnection()));
		}
		doMahnung.deleteReader(getIdentifyValueInt());
		// LeserBuchInfo
		if (doLeserBuchInfo == null) {
			register(doLeserBuchInfo = new DoLeserBuchInfo(getConnection()));
		}
		doLeserBuchInfo.deleteAllForReader(getIdentifyValueInt());
		// Anwesend
		if (doAnwesend == null) {
			register(doAnwesend = new DoAnwesend(getConnection()));
		}
		doAnwesend.deleteAllForReader(getIdentifyValueInt());
		// Lizenz
		if (doLizenz == null) {
			register(doLizenz = new DoLizenz(getConnection()));
		}
		doLizenz.deleteAllForReader(getIdentifyValueInt());
		// Beschaeds are anonymized, not deleted
		if (doBeschaed == null) {
			register(doBeschaed = new DoBeschaed(getConnection()));
		}
		doBeschaed.anonymizeForUser(getIdentifyValueInt());
		// do the final job
		boolean result = super.delete();
		// Course links and purchases are removed only after the reader row itself was deleted.
		if (result) {
			if (doLeserKurse == null) {
				register(doLeserKurse = new DoLeserKurse(getConnection()));
			}
			doLeserKurse.unlinkAllKurse(getIdentifier());
			if (doKauf == null) {
				register(doKauf = new DoKauf(getConnection()));
			}
			doKauf.deleteReader(getIdentifyValueInt());
		}
		return result;
	}

	/**
	 * Condition on another table's reader-number column, bound to the number of the reader
	 * currently loaded here.
	 */
	private WhereConditionForPrepStmts getWcCurrent(DataObject dataObject) {
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(dataObject);
		wc.append(A.LESER_NI, getIdentifyValueInt());
		return wc;
	}

}
