/*
 * Maps one row of the catalogue table and builds display text, counts and signatures from it and
 * from related copy, loan and reservation rows. The attribute and index arrays define the columns
 * and indexes that the inherited data-object code reads and writes. The load methods select a
 * single row by external id, ISBN/EAN, or purchase or lending code, and close the cursor after
 * reading it. Save derives the sort and search columns from the edited values and syncs
 * keyword-chain rows before the row is written. The status, count and signature methods create
 * helper data objects lazily on the shared connection, register them, and query them while holding
 * a lock on the helper.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.DecimalAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.ValueBuffer;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.util.DateString;
import de.lorvatra.util.StringFunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.StringTokenizer;

import lib.common.Author;
import lib.common.CatalogData;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.R;
import lib.common.SessionInterface;

public class DoKata extends DataObjectWithSessionData {

	/**
	 * Table name returned by getTableName and used by the inherited select, save and delete code.
	 */
	public final static String tableName = "Katalog";
	/**
	 * Column list returned by getAttributes; the inline numbers only mark array positions. Entries
	 * taken from A are shared attribute constants, and the others are built here from a display
	 * label and a column name, plus a maximum length for char, varchar and one numeric column.
	 */
	public final static AbstractAttribute[] attributes = {
	/* 00 */A.KATALOG_NI,
	/* 01 */new VarcharAttribute("Sortierfolge", "SortFolge", 254),
	/* 02 */new VarcharAttribute("RAK-Aufbereitung kurz", "RAKkurz", 254),
	/* 03 */new CharAttribute("Medienart", "MedArtKb", 3),
	/* 04 */new VarcharAttribute("Körperschaft", "Koerpers", 254),
	/* 05 */new VarcharAttribute("Einheits-Sachtitel", "EinhSaTit", 254),
	/* 06 */new VarcharAttribute("Titel", "Titel", 254),
	/* 07 */new VarcharAttribute("Titel-Suchfeld", "TitelSF", 254),
	/* 08 */new VarcharAttribute("Untertitel", "UntTitel", 254),
	/* 09 */new VarcharAttribute("Bandangabe", "Bandangabe", 254),
	/* 10 */new MemoAttribute("Autor", "Autor"),
	/* 11 */new MemoAttribute("Autor-Suchfeld", "AutorSF"),
	/* 12 */new BooleanAttribute("Verfasserwerk", "VerfWerk"),
	/* 13 */new MemoAttribute("Nebeneinträge", "NebenEintr"),
	/* 14 */new VarcharAttribute("Herausgeber", "Herausgeb", 254),
	/* 15 */new VarcharAttribute("Übersetzt aus", "Uebersetzt", 60),
	/* 16 */new VarcharAttribute("Verlag", "Verlag", 120),
	/* 17 */new VarcharAttribute("Verlagsort", "Verlagsort", 120),
	/* 18 */new VarcharAttribute("Reihe", "Reihe", 254),
	/* 19 */A.SYSTEMID,
	/* 20 */A.SIGNFORT,
	/* 21 */new VarcharAttribute("Signatur, Teil 3", "SignTeil3", 20),
	/* 22 */A.SYSTEM2ID,
	/* 23 */A.SYSTEM3ID,
	/* 24 */new NumericAttribute("Klartext-Systematik, interne Nummer", "KlarSystNi"),
	/* 25 */new VarcharAttribute("Auflage", "Auflage", 60),
	/* 26 */new VarcharAttribute("Erscheinungs-Bemerkung", "ErschBem", 10),
	/* 27 */new NumericAttribute("Erscheinungsjahr", "ErschJahr"),
	/* 28 */new VarcharAttribute("Umfangsangabe", "Umfang", 60),
	/* 29 */new VarcharAttribute("Illustration", "Illust", 60),
	/* 30 */new VarcharAttribute("Beilagen", "Beilagen", 60),
	/* 31 */new MemoAttribute("Fußnote", "Fussnote"),
	/* 32 */new CharAttribute("ISBN (Druckausgabe)", "ISBN", 17),
	/* 33 */new CharAttribute("EAN", "EAN", 17),
	/* 34 */new MemoAttribute("Schlagworte", "Schlagwort"),
	/* 35 */new MemoAttribute("Schlagwort-Suchfeld", "SchlagwSF"),
	/* 36 */new NumericAttribute("Altersempfehlung", "AltEmpf"),
	/* 37 */new VarcharAttribute("Interessenskreise", "InterKreis", 254),
	/* 38 */new NumericAttribute("Sperrgrund Katalogisat", "SperrKatNi"),
	/* 39 */new NumericAttribute("Ausleihfrist", "Frist"),
	/* 40 */new NumericAttribute("Verlängerungsfrist in Tagen", "FristVerl"),
	/* 41 */new NumericAttribute("Maximale Anzahl Verlängerungen", "MaxVerl"),
	/* 42 */new VarcharAttribute("Erscheinungsweise (Zeitschriften)", "ErschWeis", 40),
	/* 43 */new VarcharAttribute("Einzelheft (Zeitschriften)", "Heft", 20),
	/* 44 */new NumericAttribute("Aufnahmejahr", "AufnJahr"),
	/* 45 */new VarcharAttribute("Bestellnummer", "BestNr", 30),
	/* 46 */new MemoAttribute("Annotation", "Annotation"),
	/* 47 */new CharAttribute("Statistikgruppe", "StatGruppe", 15),
	/* 48 */new DateAttribute("Erfassungsdatum", "ErfassDat"),
	/* 49 */new VarcharAttribute("Erfassungsanwender", "ErfassAnw", 20),
	/* 50 */new VarcharAttribute("Zeitschriftentitel", "ZeitsTitel", 254),
	/* 51 */new VarcharAttribute("Zs erschien auch u.d.T.", "ZeitsTiAlt", 254),
	/* 52 */new NumericAttribute("Zählung des Jahrgangs", "Jahrgang", 4),
	/* 53 */new VarcharAttribute("Erscheinungsverlauf", "ErschVerl", 254),
	/* 54 */new CharAttribute("ISSN", "ISSN", 9),
	/* 55 */new CharAttribute("Escheinungsland", "ErschLand", 2),
	/* 56 */new CharAttribute("Sprache", "Sprache", 2),
	/* 57 */new VarcharAttribute("Fachnotation", "Fachnota", 254),
	/* 58 */new VarcharAttribute("Bibliographischer Hinweis", "BiblHinw", 254),
	/* 59 */new NumericAttribute("Dokumentennummer", "DokNr"),
	/* 60 */new VarcharAttribute("Link zu weiteren Informationen", "InfoLink", 254),
	/* 61 */new VarcharAttribute("Antolin-Klasse", "KlasseAnto", 20),
	/* 62 */new VarcharAttribute("Spieleranzahl", "Spieler", 60),
	/* 63 */new VarcharAttribute("Alter geignet von bis", "AlterVoBi", 60),
	/* 64 */new VarcharAttribute("Dauer", "Dauer", 60),
	/* 65 */new VarcharAttribute("Spielart", "Spielart", 254),
	/* 66 */new DecimalAttribute("Normalpreis", "NormPreis"),
	/* 67 */new CharAttribute("Kauf-Code / Medien-Etikett zum Verkauf", "KaufCode", 20),
	/* 68 */new NumericAttribute("Fachbereich, interne Nummer", "FachberNi"),
	/* 69 */new BooleanAttribute("Nur zum Kauf", "NurKauf"),
	/* 70 */new BooleanAttribute("Vergriffen", "Vergriffen"),
	/* 71 */new NumericAttribute("Sprache, interne Nummer", "SpracheNi"),
	/* 72 */new NumericAttribute("Mandant, interne Nummer", "MandantNi"),
	/* 73 */new VarcharAttribute("Tonspuren (bei Videos) = verfügbare Sprachen", "Tonspuren", 254),
	/* 74 */new CharAttribute("Externe Katalogdaten-ID", "ExtKatID", 20),
	/* 75 */new VarcharAttribute("Produzierenden Mediengesellschaft(en)", "MedienGese", 254),
	/* 76 */new MemoAttribute("Geistige(r) Schöpfer", "GeiSchoepf"),
	/* 77 */new CharAttribute("Art der geistigen Schöpfung", "SchoepfArt", 10),
	/* 78 */new CharAttribute("Religion, Id", "ReligionId", 3),
	/* 79 */new CharAttribute("Fremdsprache 1", "FrSpra1Id", 3),
	/* 80 */new CharAttribute("Fremdsprache 2", "FrSpra2Id", 3),
	/* 81 */new CharAttribute("Fremdsprache 3", "FrSpra3Id", 3),
	/* 82 */new CharAttribute("Fremdsprache 4", "FrSpra4Id", 3),
	/* 83 */new CharAttribute("Zweig", "ZweigId", 3),
	/* 84 */A.BILINGUAL_ID,
	/* 85 */new CharAttribute("Klassenstufe (Jahrgang)", "Klassenstu", 5),
	/* 86 */new CharAttribute("Klassenstufe (Jahrgang) für Fremdsprache 2 falls abweichend", "Klassenst2", 5),
	/* 87 */new CharAttribute("Klassenstufe (Jahrgang) für Fremdsprache 3 falls abweichend", "Klassenst3", 5),
	/* 88 */new CharAttribute("Klassenstufe (Jahrgang) für Fremdsprache 4 falls abweichend", "Klassenst4", 5),
	/* 89 */A.NICHTOEFF,
	/* 90 */A.NUTZUNGSDAUER,
	/* 91 */A.NUTZUNGSDAUER_FS1,
	/* 92 */A.NUTZUNGSDAUER_FS2,
	/* 93 */A.NUTZUNGSDAUER_FS3,
	/* 94 */A.NUTZUNGSDAUER_FS4,
	/* 95 */new VarcharAttribute("Interne Bemerkung", "Bemerkung", 254),
	/* 96 */new CharAttribute("Verleih-Code / Medien-Etikett zum anonymen Verleih", "LeihCode", 20) };

	/**
	 * Three indexes: one on the key attribute, built with flag 1, and one each on ISBN and EAN,
	 * built with flag 0.
	 */
	public final static Index[] indices = {
			new Index(new IndexItem[] { new IndexItem(A.KATALOG_NI, 0) }, 1), new Index(new IndexItem[] { new IndexItem("ISBN", 0) }, 0),
			new Index(new IndexItem[] { new IndexItem("EAN", 0) }, 0) };

	/**
	 * Helper data objects are created on first use, registered, and then reused by later calls;
	 * doMedien, doVormerkung and doKata2 also serve as lock objects around their queries.
	 */
	private DoMedien doMedien;
	private DoKatPending doKatPending;
	private DoSperrKat doSperrKat;
	private DoNichtVf doNichtVf;
	private DoAusl doAusl1;
	private DoLeser doLeser;
	private DoVormerkung doVormerkung;
	private DoKataNutz doKataNutz;
	private DoSchlagwKet doSchlagwKet;
	private DoKauf doKauf;
	private DoKlarSyst doKlarSyst;
	private DoAuslGru doAuslGru;
	private DoMedienAbg doMedienAbg;
	private DoAuslHist doAuslHist;
	private DoKatDatei doKatDatei;
	private DoLeserBuchInfo doLeserBuchInfo;
	private DoKataKurse doKataKurse;
	private DoKata doKata2;
	/**
	 * Length of the SchlagwKet column, read once in checkSchlagwortketten; 0 means it has not been
	 * read yet.
	 */
	private int schlKetLen;

	/**
	 * Key of the record whose counts are held in the four fields below; analyzeLendState skips
	 * recounting while the current key equals this value.
	 */
	private int lastCompleteAnalyzedKatalogNi;
	private int nbrOfMedia;
	private int nbrOfLends;
	private int nbrNotAvailable;
	private int nbrOfReservations;
	/**
	 * Read by setTextIfNotNull: while true, a non-empty incoming value is always written.
	 */
	private boolean overrideExistent = true;
	/**
	 * While true, delete removes the record's copies and may add an entry through DoMedienAbg.
	 */
	private boolean writeReduction = true;
	/**
	 * SYSTEMID_CONCEPT parameter value, read once per instance by the signature methods.
	 */
	private String signConcept;
	/**
	 * Lookup cache built by getSignature for the "K" concept; closeQuery sets it to null, so the
	 * next signature call builds a new one.
	 */
	private ValueBuffer classMarkBuffer;

	/**
	 * Variant for set(CatalogData, int): any variant of 1 or more leaves SystemId alone.
	 * setTextIfNotNull also compares getMode() against this value.
	 */
	public final static int VARIANT_DO_NOT_OVERRIDE_SYSTEMID = 1;

	/**
	 * Uses the session from the Global singleton.
	 */
	public DoKata() {
		this(Global.getInstance());
	}

	public DoKata(SessionInterface sessionInterface) {
		super(sessionInterface);
	}

	public DoKata(Connection connection) {
		super(connection);
	}

	public DoKata(DataObjectConstructionDetails details) {
		super(details);
	}

	public DoKata(Connection connection, SessionInterface sessionInterface) {
		super(connection, sessionInterface);
	}

	public String getTableName() {
		return tableName;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	/**
	 * Returns the inherited condition with no alias and without the lookup subqueries that the
	 * override adds.
	 */
	public String getGlobalWhereConditionPure(String compareValue) {
		return super.getGlobalWhereCondition(compareValue, null);
	}

	@Override
	public String getGlobalWhereCondition(String compareValue, String alias) {
		String where = super.getGlobalWhereCondition(compareValue, alias);
		// Under concept "K" the term is matched against KlarSyst labels three ways: on the
		// record's own node, on its parent, and on its grandparent, each parent step following
		// KlarSyUeNi. For example, a record filed under a child node whose parent's label contains
		// "Kunst" is found by the term "Kunst".
		if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT))) {
			WhereCondition condition = new WhereCondition(this);
			// The term is wrapped in % on both sides, so it matches anywhere inside the label.
			condition.append("KlarSystBz", "%" + compareValue + "%");
			where += " or KlarSystNi > 0 and KlarSystNi in (select KlarSystNi from KlarSyst where " + condition.toString() + ")";
			where += " or KlarSystNi > 0 and KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where "
					+ condition.toString() + "))";
			where += " or KlarSystNi > 0 and KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in "
					+ "(select KlarSystNi from KlarSyst where " + condition.toString() + ")))";
		} else {
			// Under any other concept the term is matched against Systematik labels and joined to
			// the record by SystemId.
			WhereCondition condition = new WhereCondition(this);
			condition.append("SystemBz", "%" + compareValue + "%");
			where += " or SystemId in (select SystemId from Systematik where " + condition.toString() + ")";
		}
		// The language-name lookup is added under every concept.
		WhereCondition condition = new WhereCondition(this);
		condition.append("SpracheBz", "%" + compareValue + "%");
		where += " or SpracheNi in (select SpracheNi from Sprache where " + condition.toString() + ")";
		return where;
	}

	/**
	 * Excludes key, internal-number and derived columns from the generic column-by-column search.
	 * Classification and language numbers are reached through the subqueries in
	 * getGlobalWhereCondition instead.
	 */
	protected boolean isColumnToUseForGlobalSearch(String dbFieldName) {
		if ("KatalogNi".equalsIgnoreCase(dbFieldName) || "RAKkurz".equalsIgnoreCase(dbFieldName) || "MedArtKb".equalsIgnoreCase(dbFieldName) || "TitelSF".equalsIgnoreCase(dbFieldName)
				|| "SchlagwSF".equalsIgnoreCase(dbFieldName) || "SperrKatNi".equalsIgnoreCase(dbFieldName) || "KlarSystNi".equalsIgnoreCase(dbFieldName) || "FachberNi".equalsIgnoreCase(dbFieldName)
				|| "SpracheNi".equalsIgnoreCase(dbFieldName) || "MandantNi".equalsIgnoreCase(dbFieldName)) {
			return false;
		}
		return super.isColumnToUseForGlobalSearch(dbFieldName);
	}

	public boolean loadByExtKatID(String id) {
		// A null or empty id returns false without running a query.
		if (id == null || id.length() == 0) {
			return false;
		}
		if (!select("*", "ExtKatID = '" + escapeQuotes(id) + "'")) {
			return false;
		}
		// Only the first matching row is loaded; the query is closed before returning.
		boolean b = nextRow();
		closeQuery();
		return b;
	}

	public boolean loadByISBN(String isbnOrEan) {
		return loadByISBN(isbnOrEan, 0);
	}

	/**
	 * Matches when ISBN equals the input as given or EAN equals the input without hyphens. Input
	 * starting with "978-" or "979-" also prefix-matches ISBN on the remainder. For example,
	 * "978-3-16-148410-0" leaves "3-16-148410-0" (13 chars), which is cut to "3-16-148410-", so a
	 * stored ISBN-10 that starts with these characters matches through like.
	 */
	public boolean loadByISBN(String isbnOrEan, int mandantNi) {
		WhereCondition condition = new WhereCondition(this);
		// The bracket keeps the OR group together when the client filter is ANDed on below;
		// without it the AND would bind only to the last OR term.
		if (mandantNi > 0) {
			condition.openBracket();
		}
		condition.append("ISBN = '" + escapeQuotes(isbnOrEan) + "' or EAN = '" + escapeQuotes(removeHyphen(isbnOrEan)) + "'");
		if (isbnOrEan.startsWith("978-") || isbnOrEan.startsWith("979-")) {
			String corrIsbn = isbnOrEan.substring(4);
			if (corrIsbn.length() > 12) {
				corrIsbn = corrIsbn.substring(0, 12);
			}
			condition.append(" or ISBN like '" + escapeQuotes(corrIsbn) + "%'");
		}
		if (mandantNi > 0) {
			condition.closeBracket();
			condition.append("MandantNi", mandantNi);
		}
		// The result of select is not checked; the return value comes from nextRow alone.
		select("*", condition);
		boolean b = nextRow();
		closeQuery();
		return b;
	}

	public boolean loadByKaufcode(String caresseCode) {
		// Same single-row pattern as loadByExtKatID, but an empty code is still queried.
		if (!select("*", "KaufCode = '" + escapeQuotes(caresseCode) + "'")) {
			return false;
		}
		boolean b = nextRow();
		closeQuery();
		return b;
	}

	public boolean loadByLeihcode(String caresseCode) {
		if (!select("*", "LeihCode = '" + escapeQuotes(caresseCode) + "'")) {
			return false;
		}
		boolean b = nextRow();
		closeQuery();
		return b;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private String removeHyphen(String toCorrect) {
		return StringFunctions.replaceAll(toCorrect, "-", "");
	}

	public String getMedartKb() {
		return getText("MedArtKb");
	}

	public void setOverrideExistent(boolean set) {
		overrideExistent = set;
	}

	public void setWriteReduction(boolean set) {
		writeReduction = set;
	}

	public void set(CatalogData catalogData) {
		set(catalogData, 0);
	}

	/**
	 * Copies the imported fields into the row. Text fields go through setTextIfNotNull, so a null
	 * field keeps the current value. VerfWerk, ErschJahr and DokNr are set in every case, and
	 * SystemId only when variant is below 1.
	 */
	public void set(CatalogData catalogData, int variant) {
		setTextIfNotNull("ExtKatID", catalogData.id);
		setTextIfNotNull("Autor", catalogData.autor);
		setBoolean("VerfWerk", catalogData.verfasserWerk);
		setTextIfNotNull("Titel", catalogData.titel);
		setTextIfNotNull("Reihe", catalogData.reihe);
		setTextIfNotNull("Koerpers", catalogData.koerpers);
		setTextIfNotNull("EinhSaTit", catalogData.einhSaTit);
		setTextIfNotNull("UntTitel", catalogData.untTitel);
		setTextIfNotNull("NebenEintr", catalogData.nebenEintr);
		setTextIfNotNull("Herausgeb", catalogData.herausgeb);
		setTextIfNotNull("Uebersetzt", catalogData.uebersetzt);
		setTextIfNotNull("Verlag", catalogData.verlag);
		setTextIfNotNull("Verlagsort", catalogData.verlagsort);
		setInt("ErschJahr", catalogData.erschJahr);
		setTextIfNotNull("Reihe", catalogData.reihe);
		if (variant < 1) {
			setTextIfNotNull("SystemId", catalogData.systemId);
		}
		setTextIfNotNull("SignFort", catalogData.signFort);
		setTextIfNotNull("SignTeil3", catalogData.signTeil3);
		setTextIfNotNull("Auflage", catalogData.auflage);
		setTextIfNotNull("ErschBem", catalogData.erschBem);
		setTextIfNotNull("Umfang", catalogData.umfang);
		setTextIfNotNull("MedArtKb", catalogData.medArtKb);
		setTextIfNotNull("ISBN", catalogData.ISBN);
		setTextIfNotNull("Illust", catalogData.illust);
		setTextIfNotNull("Beilagen", catalogData.beilagen);
		setTextIfNotNull("Fussnote", catalogData.fussnote);
		setTextIfNotNull("Schlagwort", catalogData.schlagwort);
		setTextIfNotNull("BestNr", catalogData.bestNr);
		setTextIfNotNull("Annotation", catalogData.annotation);
		setTextIfNotNull("ErschWeis", catalogData.erschWeise);
		setTextIfNotNull("Heft", catalogData.heft);
		setTextIfNotNull("ZeitsTitel", catalogData.zeitsTitel);
		setTextIfNotNull("ErschVerl", catalogData.erschVerl);
		setTextIfNotNull("ISSN", catalogData.ISSN);
		setTextIfNotNull("ErschLand", catalogData.erschLand);
		setTextIfNotNull("Sprache", catalogData.sprache);
		setTextIfNotNull("Fachnota", catalogData.fachnota);
		setTextIfNotNull("BiblHinw", catalogData.biblHinw);
		setTextIfNotNull("InfoLink", catalogData.infoLink);
		setInt("DokNr", catalogData.dokNr);
	}

	/**
	 * Writes nothing for null. Otherwise it writes when override is on and the value is non-empty,
	 * or when the mode is not VARIANT_DO_NOT_OVERRIDE_SYSTEMID, or when the edited value is empty.
	 * Example: mode 1, override off, edited Titel "A", incoming "B": all three tests fail and "A"
	 * is kept.
	 */
	private void setTextIfNotNull(String attributeName, String value) {
		if (value != null) {
			if (overrideExistent && value.length() > 0 || getMode() != VARIANT_DO_NOT_OVERRIDE_SYSTEMID || getWorkedOnText(attributeName).length() == 0) {
				setText(attributeName, value);
			}
		}
	}

	/**
	 * Recomputes the derived columns from the edited values before the inherited save writes the
	 * row.
	 */
	public boolean save() {
		String authorPrefix = "";
		// When VerfWerk is set, the author is put in front, so "Autor: Titel" feeds both RAKkurz
		// and SortFolge.
		if (getWorkedOnBoolean("VerfWerk")) {
			authorPrefix = getWorkedOnText("Autor") + ": ";
		}
		String extendedTitle = authorPrefix + getExtendedTitle();
		setText("RAKkurz", extendedTitle);
		setText("SortFolge", StringFunctions.getSortValue(extendedTitle));
		// EAN is rebuilt from ISBN without hyphens, except for the media type equal to
		// StaticShortDescriptions[1], where EAN keeps its entered value.
		if (!DoMedArt.StaticShortDescriptions[1].equals(getWorkedOnText("MedArtKb"))) {
			setText("EAN", StringFunctions.replaceAll(getWorkedOnText("ISBN"), "-", ""));
		}
		setText("AutorSF", StringFunctions.getSearchValue(getWorkedOnText("Autor")));
		setText("TitelSF", StringFunctions.getSearchValue(getWorkedOnText("Titel")));
		setText("SchlagwSF", StringFunctions.getSearchValue(getWorkedOnText("Schlagwort")));
		// Compares the loaded keyword text (getText) with the edited one (getWorkedOnText), so it
		// is called before the inherited save.
		checkSchlagwortketten();
		boolean notOnError = super.save();
		return notOnError;
	}

	/**
	 * Builds the title from the edited values. A volume that starts with a digit is added in
	 * brackets with the localized "Band" label, any other volume after ". ". Example: Titel
	 * "Atlas", Bandangabe "2" gives "Atlas. [Band 2]". Heft is added unless the media type equals
	 * StaticShortDescriptions[5].
	 */
	public String getExtendedTitle() {
		String title = getWorkedOnText("Titel");
		String bandangabe = getWorkedOnText("Bandangabe").trim();
		if (!bandangabe.equals("")) {
			if (Character.isDigit(bandangabe.charAt(0))) {
				title += ". [" + R.getString("Band") + " " + bandangabe + "]";
			} else {
				title += ". " + bandangabe;
			}
		}
		if (!getWorkedOnText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5])) {
			String heft = getWorkedOnText("Heft").trim();
			if (!heft.equals("")) {
				title += ". " + heft;
			}
		}
		return title;
	}

	/**
	 * Uses the loaded values and ends the title with a period unless it already ends in ".", "?"
	 * or "!". Example: "Faust" becomes "Faust.", while "Wer?" stays as it is.
	 */
	public String getRAKline1() {
		String authorPrefix = "";
		if (getBoolean("VerfWerk")) {
			authorPrefix += getText("Autor") + ": ";
		}
		String line1 = getText("Titel");
		if (line1.length() > 0 && !line1.endsWith(".") && !line1.endsWith("?") && !line1.endsWith("!")) {
			line1 += ".";
		}
		return authorPrefix + line1;
	}

	/**
	 * fillerWord is empty until the first part is written and ". " afterwards, so each switch on
	 * its length writes the first part bare and prefixes later parts with a separator. Example:
	 * UntTitel "Roman", Verlagsort "Berlin", Verlag "Insel", ErschJahr 2004 gives "Roman. -
	 * Berlin: Insel, 2004."
	 */
	public String getRAKline2toN() {
		StringBuffer line2toN = new StringBuffer();
		String fillerWord = "";
		final String beamer = " : ", point = ". ", dash = "\n", dashed = "\n ", Impressum = " - ";

		String str;
		if (!(str = getText("UntTitel").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(str);
			break;

			case 3:
				line2toN.append(beamer + str);
			break;

			default:
				line2toN.append(point + str);
			break;
			}
			fillerWord = point;
		}
		if (!(str = getText("Bandangabe").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(str);
			break;

			default:
				line2toN.append(point + str);
			break;
			}
			fillerWord = point;
		}
		if (!(str = getText("Heft").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(R.getString("Einzelheft") + " " + str);
			break;


			default:
				line2toN.append(point + str);
			break;
			}
			fillerWord = point;
		}
		if (!(str = getText("Auflage").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(str);
			break;


			default:
				line2toN.append(point + str);
			break;
			}
			fillerWord = point;
		}
		if (!(str = getText("Verlag").trim()).equals("")) {
			// Publisher parts are written as "Ort: Verlag"; after earlier parts they are preceded
			// by ". - ".
			String verlagsort = getText("Verlagsort");
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(verlagsort + ": " + str);
			break;

			default:
				line2toN.append("." + Impressum + verlagsort + ": " + str);
			break;
			}
			fillerWord = point;
		}
		int iy;
		// A year of 0 is skipped; point.trim() supplies the period at the end.
		if ((iy = getInt("ErschJahr")) != 0) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(iy + point.trim());
			break;


			default:
				line2toN.append(", " + iy + point.trim());
			break;
			}
			fillerWord = point;
		}
		// The signature always starts a new line, whether or not anything came before it.
		if (!(str = getText("SystemId").trim()).equals("")) {
			line2toN.append(dash + "Signatur: " + str + " " + getText("SignFort"));
			fillerWord = point;
		}
		// After earlier parts the footnote goes on a new line indented by one space.
		if (!(str = getText("Fussnote").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(str);
			break;

			default:
				line2toN.append(dashed + str);
			break;
			}
			fillerWord = point;
		}
		// After earlier parts the secondary entries go on a new line prefixed "NE: ".
		if (!(str = getText("NebenEintr").trim()).equals("")) {
			switch (fillerWord.length()) {
			case 0:
				line2toN.append(str);
			break;

			default:
				line2toN.append(dash + "NE: " + str);
			break;
			}
			fillerWord = point;
		}
		return line2toN.toString();
	}

	public boolean isMediaTypeEssay() {
		// True when the media type equals the short description at index 5.
		return getMedartKb().equals(DoMedArt.StaticShortDescriptions[5]);
	}

	public String getRAKlong() {
		return getRAKline1() + "\n" + getRAKline2toN();
	}

	/**
	 * Fills nbrOfMedia, nbrNotAvailable and nbrOfLends for the current key and refreshes the
	 * reservation count. A copy with NichtVfNi above 0 counts as not available and is not checked
	 * for a loan; any other copy counts as lent when DoAusl loads a row for its MedienNi.
	 */
	private void analyzeLendState() {
		if (lastCompleteAnalyzedKatalogNi == getIdentifyValueInt()) {
			return;
		}
		if (doVormerkung == null) {
			register(doVormerkung = new DoVormerkung(getConnection()));
		}
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		if (doAusl1 == null) {
			register(doAusl1 = new DoAusl(getConnection()));
		}
		// The key is stored before counting, so repeated calls for the same record reuse these
		// counts until a different record is analyzed.
		lastCompleteAnalyzedKatalogNi = getIdentifyValueInt();
		nbrOfMedia = 0;
		nbrNotAvailable = 0;
		nbrOfLends = 0;
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi, NichtVfNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				nbrOfMedia++;
				if (doMedien.getInt("NichtVfNi") > 0) {
					nbrNotAvailable++;
				} else {
					if (doAusl1.load(doMedien.getInt("MedienNi"))) {
						nbrOfLends++;
					}
				}
			}
		}
		getReservationCount();
	}

	/**
	 * Available means copies minus not-available minus lent minus reservations, floored at 0.
	 * Example: 3 copies, 1 lent and 3 reservations gives -1, which is returned as 0.
	 */
	public int getNbrOfAvailableMedia() {
		analyzeLendState();
		int nbrOfAvailable = nbrOfMedia - nbrNotAvailable - nbrOfLends - nbrOfReservations;
		if (nbrOfAvailable < 0) {
			nbrOfAvailable = 0;
		}
		return nbrOfAvailable;
	}

	/**
	 * Counts every copy row of the record, whatever its state.
	 */
	public int getMediaCount() {
		int cnt = 0;
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				cnt++;
			}
			doMedien.closeQuery();
		}
		return cnt;
	}

	/**
	 * The newest date starts at the epoch, so the first later ErfassDat resets the count to 1 and
	 * earlier dates are ignored. Example: 5 May, 7 May, 7 May gives 1, then 1 again, then 2.
	 */
	public int getCountNewestMedia() {
		// new des Tages (also bei Neuheitenlisten sind die gemeint, die am aktuellsten Tag
		// angelegt wurden)
		int cntNewest = 0;
		Date newestDate = new Date(0);
		Calendar newestCal = Calendar.getInstance();
		newestCal.setTime(newestDate);
		Calendar cal = Calendar.getInstance();
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("ErfassDat", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				Date date = doMedien.getDate("ErfassDat");
				cal.setTime(date);
				// Same day means same year and day of year in the default Calendar, so the time of
				// day is ignored.
				if (newestCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && newestCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
					cntNewest++;
				} else {
					if (cal.after(newestCal)) {
						newestCal.setTime(date);
						cntNewest = 1;
					}
				}
			}
			doMedien.closeQuery();
		}
		return cntNewest;
	}

	/**
	 * Joins the MedienEtik of all copies with ", " in query order; returns an empty string when
	 * there are no copies.
	 */
	public String getMedienEtikInfo() {
		String strMedEtik = "";
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienEtik", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				if (strMedEtik.length() > 0) {
					strMedEtik += ", ";
				}
				strMedEtik += doMedien.getText("MedienEtik");
			}
			doMedien.closeQuery();
		}
		return strMedEtik;
	}

	/**
	 * Same joining as getMedienEtikInfo, applied to RaumBez.
	 */
	public String getRaumInfo() {
		String geschoss = "";
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("RaumBez", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				if (geschoss.length() > 0) {
					geschoss += ", ";
				}
				geschoss += doMedien.getText("RaumBez");
			}
			doMedien.closeQuery();
		}
		return geschoss;
	}

	/**
	 * Summarizes all copies in one line. A record with SperrKatNi above 0 returns only the block
	 * reason. Otherwise the available part comes first, then the lent part, then the not-available
	 * count. Example: 3 copies, 1 free and 2 lent gives "verfuegbar, 2 verliehen", using the
	 * resource strings. The local counters shadow the fields of the same names.
	 */
	public String getLendStateCumulated(String userLevel) {
		String text = null;
		int available = 0;
		int nbrOfLends = 0;
		int nbrNotAvailable = 0;
		int nbrOfMedia = 0;
		int sperrKatNi = getInt("SperrKatNi");
		if (sperrKatNi > 0) {
			if (doSperrKat == null) {
				register(doSperrKat = new DoSperrKat(getConnection()));
			}
			doSperrKat.load(sperrKatNi);
			return "gesperrt: " + doSperrKat.getText("SperrKatBz");
		}
		if (doAusl1 == null) {
			register(doAusl1 = new DoAusl(getConnection()));
		}
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi, NichtVfNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				nbrOfMedia++;
				if (doMedien.getInt("NichtVfNi") > 0) {
					nbrNotAvailable++;
				} else {
					if (doAusl1.load(doMedien.getInt("MedienNi"))) {
						nbrOfLends++;
					} else {
						available++;
					}
				}
			}
			doMedien.closeQuery();
		}
		if (nbrOfMedia == 0) {
			return R.getString("Kein_Exemplar_vorhanden");
		} else {
			// With exactly one available copy the count is left out; with none, this part stays
			// empty.
			switch (available) {
			case 0:
				text = "";
			break;

			case 1:
				text = R.getString("verfuegbar");
			break;

			default:
				text = available + " " + R.getString("verfuegbar");
			break;
			}
			if (nbrOfLends > 0) {
				if (text.length() > 0) {
					text += ", ";
				}
				// The number of lent copies is shown only when the record has several copies.
				if (nbrOfMedia > 1) {
					text += nbrOfLends + " ";
				}
				text += R.getString("verliehen");
				// With a single copy, doAusl1 still holds the loan loaded in the loop, so borrower
				// and Rueckgabe are read from that row.
				if (nbrOfMedia == 1) {
					if (isLendingPersonToShow(userLevel)) {
						if (doLeser == null) {
							register(doLeser = new DoLeser(getConnection(), sessionInterface));
						}
						doLeser.load(doAusl1.getInt("LeserNi"), "LeserNi, AkademGrad, Vorname, Nachname, AuslGruNi");
						text += " " + R.getString("an") + " " + doLeser.getTitledFullName();
						if (doLeser.getInt("AuslGruNi") > 0) {
							if (doAuslGru == null) {
								register(doAuslGru = new DoAuslGru(getConnection()));
							}
							doAuslGru.load(doLeser.getInt("AuslGruNi"));
							text += " (" + doAuslGru.getText("AuslGruBz") + ")";
						}
					}
					text += " " + R.getString("bis") + " " + new DateString(doAusl1.getDate("Rueckgabe")).getEditableDateStringShort();
				}
			}
			if (nbrNotAvailable > 0) {
				if (text.length() > 0) {
					text += ", ";
				}
				text += nbrNotAvailable + " " + R.getString("nicht_verfuegbar");
			}
		}
		// getReservationCount also sets the field nbrOfReservations, which the default case
		// prints.
		switch (getReservationCount()) {
		case 0:

		break;

		case 1:
			text += " / 1 " + R.getString("Vormerkung");
		break;

		default:
			text += " / " + nbrOfReservations + " " + R.getString("Vormerkungen");
		break;
		}
		return text;
	}

	public String getLendState(String userLevel) {
		return getLendState(userLevel, false);
	}

	/**
	 * Lists each copy's state separately, joined by newlines or " / ": the reason for each
	 * unavailable copy, and "verliehen" with an optional borrower and the due date for each lent
	 * copy. Available copies are only counted and then put in front. Example: 2 free and 1 lent
	 * gives "2 verfuegbar / verliehen bis <date>".
	 */
	public String getLendState(String userLevel, boolean multiline) {
		String text = "";
		int available = 0;
		int nbrOfMedia = 0;
		int sperrKatNi = getInt("SperrKatNi");
		if (sperrKatNi > 0) {
			if (doSperrKat == null) {
				register(doSperrKat = new DoSperrKat(getConnection()));
			}
			doSperrKat.load(sperrKatNi);
			return "gesperrt: " + doSperrKat.getText("SperrKatBz");
		}
		if (doAusl1 == null) {
			register(doAusl1 = new DoAusl(getConnection()));
		}
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi, NichtVfNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				nbrOfMedia++;
				int nichtVfNi = doMedien.getInt("NichtVfNi");
				if (nichtVfNi > 0) {
					if (doNichtVf == null) {
						register(doNichtVf = new DoNichtVf(getConnection()));
					}
					doNichtVf.load(nichtVfNi);
					if (!text.equals("")) {
						if (multiline) {
							text += "\n";
						} else {
							text += " / ";
						}
					}
					text += R.getString("nicht_verfuegbar") + ": " + doNichtVf.getText("NichtVfBz");
				} else {
					if (doAusl1.load(doMedien.getInt("MedienNi"))) {
						if (!text.equals("")) {
							if (multiline) {
								text += "\n";
							} else {
								text += " / ";
							}
						}
						text += R.getString("verliehen");
						if (isLendingPersonToShow(userLevel)) {
							if (doLeser == null) {
								register(doLeser = new DoLeser(getConnection(), sessionInterface));
							}
							doLeser.load(doAusl1.getInt("LeserNi"), "LeserNi, AkademGrad, Vorname, Nachname, AuslGruNi");
							text += " " + R.getString("an") + " " + doLeser.getTitledFullName();
							if (doLeser.getInt("AuslGruNi") > 0) {
								if (doAuslGru == null) {
									register(doAuslGru = new DoAuslGru(getConnection()));
								}
								doAuslGru.load(doLeser.getInt("AuslGruNi"));
								text += " (" + doAuslGru.getText("AuslGruBz") + ")";
							}
						}
						text += " " + R.getString("bis") + " " + new DateString(doAusl1.getDate("Rueckgabe")).getEditableDateStringShort();
					} else {
						available++;
					}
				}
			}
			doMedien.closeQuery();
		}
		if (nbrOfMedia == 0) {
			return R.getString("Kein_Exemplar_vorhanden");
		} else {
			if (available > 0) {
				String strPart2 = text.toString();
				String strPart1;
				if (available == 1) {
					strPart1 = R.getString("verfuegbar");
				} else {
					strPart1 = available + " " + R.getString("verfuegbar");
				}
				if (!strPart2.equals("")) {
					if (multiline) {
						strPart1 += "\n";
					} else {
						strPart1 += " / ";
					}
				}
				text = strPart1 + strPart2;
			}
		}
		// The reservation suffix uses " / " even in multiline mode.
		switch (getReservationCount()) {
		case 0:

		break;

		case 1:
			text += " / 1 " + R.getString("Vormerkung");
		break;

		default:
			text += " / " + nbrOfReservations + " " + R.getString("Vormerkungen");
		break;
		}
		return text;
	}

	/**
	 * The borrower is shown when SHOW_LENDING_PERSON is "true", or when it is "staffonly" and
	 * userLevel compares as a string at or below "5". Under this string compare "3" and "10" pass
	 * and "7" does not.
	 */
	private boolean isLendingPersonToShow(String userLevel) {
		String paramValue = Parameter.getInstance().getValue(Parameter.SHOW_LENDING_PERSON);
		return "true".equals(paramValue) || "staffonly".equals(paramValue) && userLevel.compareTo("5") <= 0;
	}

	/**
	 * Lists reservations in Prioritaet, VormerkDat order as "Name (AusweisId)", joined with " / ".
	 */
	public String getReservations() {
		String str = "";
		if (doVormerkung == null) {
			register(doVormerkung = new DoVormerkung(getConnection()));
		}
		if (doLeser == null) {
			register(doLeser = new DoLeser(getConnection(), sessionInterface));
		}
		synchronized (doVormerkung) {
			doVormerkung.select("KatalogNi", "KatalogNi = " + getIdentifyValueInt(), "Prioritaet, VormerkDat");
			while (doVormerkung.nextRow()) {
				doLeser.load(doVormerkung.getInt("LeserNi"));
				if (str.length() > 0) {
					str += " / ";
				}
				str += doLeser.getTitledFullName() + " (" + doLeser.getText("AusweisId") + ")";
			}
			doVormerkung.closeQuery();
		}
		return str;
	}

	/**
	 * Resets and recounts the field nbrOfReservations on every call; the lend-state methods rely
	 * on this side effect.
	 */
	public int getReservationCount() {
		nbrOfReservations = 0;
		if (doVormerkung == null) {
			register(doVormerkung = new DoVormerkung(getConnection()));
		}
		synchronized (doVormerkung) {
			doVormerkung.select("KatalogNi", "KatalogNi = " + getIdentifyValueInt());
			while (doVormerkung.nextRow()) {
				nbrOfReservations++;
			}
			doVormerkung.closeQuery();
		}
		return nbrOfReservations;
	}

	/**
	 * Counts copies that have no loaned row; unlike getNbrOfAvailableMedia, it ignores NichtVfNi
	 * and reservations.
	 */
	public int getAvailableCount() {
		int nbrOfMedia = 0;
		int nbrOfLend = 0;
		if (doAusl1 == null) {
			register(doAusl1 = new DoAusl(getConnection()));
		}
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi, NichtVfNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				nbrOfMedia++;
				if (doAusl1.load(doMedien.getInt("MedienNi"))) {
					nbrOfLend++;
				}
			}
			doMedien.closeQuery();
		}
		return nbrOfMedia - nbrOfLend;
	}

	/**
	 * Uses the same counts as getAvailableCount, formatted as copies, lent and available.
	 */
	public String getAmountOverview() {
		int nbrOfMedia = 0;
		int nbrOfLend = 0;
		if (doAusl1 == null) {
			register(doAusl1 = new DoAusl(getConnection()));
		}
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi, NichtVfNi", "KatalogNi = " + getIdentifyValueInt());
			while (doMedien.nextRow()) {
				nbrOfMedia++;
				if (doAusl1.load(doMedien.getInt("MedienNi"))) {
					nbrOfLend++;
				}
			}
			doMedien.closeQuery();
		}
		return nbrOfMedia + " " + R.getString("Exemplare") + ", " + nbrOfLend + " " + R.getString("verliehen") + ", " + (nbrOfMedia - nbrOfLend) + " " + R.getString("verfuegbar");
	}

	/**
	 * Gives "Ort: Verlag", or the place alone when Verlag is empty.
	 */
	public String getVerlagKomplett() {
		String str = getText("Verlagsort");
		String serial = getText("Verlag");
		if (!serial.equals("")) {
			str += ": " + serial;
		}
		return str;
	}

	public String getSignature() {
		return getSignature(2);
	}

	/**
	 * Under concept "K" this is the level-2 signature; under any other concept it is the full
	 * level-9 signature.
	 */
	public String getSignatureMedium() {
		if (signConcept == null) {
			signConcept = Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT);
		}
		return "K".equals(signConcept) ? getSignature() : getSignatureMax();
	}

	public String getSignatureMax() {
		return getSignature(9);
	}

	/**
	 * @param level 2 = System plus Signatur 3 = incl.Teil3 9 = alles (inkl. Sys.2, 3)
	 * @return Signatur als fortlaufender String
	 */
	private String getSignature(final int level) {
		if (signConcept == null) {
			signConcept = Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT);
		}
		// Under "K" the text comes from the classification lookup for KlarSystNi and is cached in
		// classMarkBuffer. The level used is the one from the call that created the buffer, until
		// closeQuery discards it.
		if ("K".equals(signConcept)) {
			if (classMarkBuffer == null) {
				classMarkBuffer = new ValueBuffer() {
					public String uniqueGet(int klarSystNi) {
						if (doKlarSyst == null) {
							doKlarSyst = new DoKlarSyst(getConnection());
						}
						return level == 2 ? doKlarSyst.get2Level(klarSystNi).trim() : doKlarSyst.getAll(klarSystNi).trim();
					}
				};
			}
			return classMarkBuffer.getValueOf(getInt("KlarSystNi"));
		}
		// Example at level 9: SystemId "Bio", SignFort "12", SignTeil3 "a", SYSTEM2ID "Che",
		// SYSTEM3ID empty gives "Bio 12 a / Che".
		String signTotal = getText("SystemId") + " " + getText("SignFort");
		if (level > 2) {
			signTotal += " " + getText("SignTeil3");
		}
		if (level == 9) {

			String systemId2, systemId3;
			systemId2 = getText(A.SYSTEM2ID);
			systemId3 = getText(A.SYSTEM3ID);
			if (systemId2.length() > 0 || systemId3.length() > 0) {
				signTotal += " / ";
				if (systemId2.length() > 0) {
					signTotal += systemId2;
				}
				if (systemId3.length() > 0) {
					if (systemId2.length() > 0) {
						signTotal += " ; ";
					}
					signTotal += systemId3;
				}
			}
		}
		return signTotal.trim();
	}

	/**
	 * A request for 0 returns true without querying. Otherwise reading stops as soon as nbr copies
	 * have been seen, so a large stock is not read to the end.
	 */
	public boolean hasGotItemsOrMore(int nbr) {
		if (nbr == 0) {
			return true;
		}
		boolean gotItemsOrMore = false;
		int cnt = 0;
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi", "KatalogNi = " + getIdentifier().getIntIdentifier());
			while (doMedien.nextRow()) {
				cnt++;
				if (cnt >= nbr) {
					gotItemsOrMore = true;
					break;
				}
			}
			doMedien.closeQuery();
		}
		return gotItemsOrMore;
	}

	/*
	 * check, ob Medien existieren - und die ggfs. loeschbar sind (wg. Verweis)
	 */
	public boolean isDeletionAllowed(Identifier identifier) {
		if (doMedien == null) {
			register(doMedien = new DoMedien(getConnection(), sessionInterface));
		}
		synchronized (doMedien) {
			doMedien.select("MedienNi, KatalogNi", "KatalogNi = " + identifier.getIntIdentifier());
			while (doMedien.nextRow()) {
				// Returns false at the first copy whose own check refuses deletion, closing the
				// query before returning.
				if (!doMedien.isDeletionAllowed(doMedien.getIdentifier())) {
					doMedien.closeQuery();
					return false;
				}
			}
			doMedien.closeQuery();
		}
		return true;
	}

	/**
	 * Puts the main author first when Autor is not blank, followed by each ";"-separated secondary
	 * entry; the array size is fixed in advance to match.
	 */
	public Author[] getAuthors() {
		String authorsPure = getText("Autor");
		String nebenEintr = getText("NebenEintr");
		int first = 0;
		if (authorsPure.trim().length() > 0) {
			first = 1;
		}
		String[] nebenEintrAuthors = StringFunctions.getElements(nebenEintr, ";");
		Author[] authors = new Author[first + nebenEintrAuthors.length];
		int authorCnt = -1;
		if (authorsPure.trim().length() > 0) {
			authorCnt++;
			addAuthor(authorsPure, authors, authorCnt);
		}
		for (int i = 0; i < nebenEintrAuthors.length; i++) {
			authorCnt++;
			addAuthor(nebenEintrAuthors[i], authors, authorCnt);
		}
		return authors;
	}

	/**
	 * Splits the name on ",". The first two parts go to the two-argument Author, and a single part
	 * goes to the one-argument form. An entry with no parts becomes an empty Author; entries with
	 * no parts or more than two parts are logged at debug level.
	 */
	private void addAuthor(String strAuthor, Author[] authors, int authorCnt) {
		String[] namesOfAuthor = StringFunctions.getElements(strAuthor, ",");
		if (namesOfAuthor.length >= 2) {
			authors[authorCnt] = new Author(namesOfAuthor[0], namesOfAuthor[1]);
		}
		if (namesOfAuthor.length == 1) {
			authors[authorCnt] = new Author(namesOfAuthor[0]);
		}
		if (namesOfAuthor.length == 0) {
			authors[authorCnt] = new Author("");
			Logger.getInstance().debug(this.getClass(), "What's author " + strAuthor + "?");
		}
		if (namesOfAuthor.length > 2) {
			Logger.getInstance().debug(this.getClass(), "What's author " + strAuthor + "?");
		}
	}

	/**
	 * Does nothing while the loaded and edited keyword texts are equal. Otherwise it splits both
	 * into keywords, by lines or by ";" and newline according to the parameter. For each removed
	 * keyword it deletes the chain row when no other record still contains that keyword; for each
	 * added one it creates the chain row if it is missing. A failing SQL statement is logged and
	 * the loop continues.
	 */
	private void checkSchlagwortketten() {
		if (getWorkedOnText("Schlagwort").equals(getText("Schlagwort"))) {
			return;
		}
		String[] expired;
		String[] newValues;
		if (Parameter.getInstance().isCatchwordNewLine()) {
			expired = StringFunctions.getStringLines(getText("Schlagwort"));
			newValues = StringFunctions.getStringLines(getWorkedOnText("Schlagwort"));
		} else {
			expired = getCatchwords(getText("Schlagwort"));
			newValues = getCatchwords(getWorkedOnText("Schlagwort"));
		}
		for (int i = 0; i < expired.length; i++) {
			boolean expiredIsInNewValues = false;
			for (int j = 0; j < newValues.length; j++) {
				if (newValues[j].equals(expired[i])) {
					expiredIsInNewValues = true;
					break;
				}
			}
			if (!expiredIsInNewValues) {
				try {
					PreparedStatement ps = getConnection().prepareStatement(
							"select count(SchlagwSF) from Katalog where (" + WhereCondition.getEntireWordCondition("SchlagwSF", expired[i], " ;\n") + ") and KatalogNi <> " + getIdentifyValueInt());
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						if (rs.getInt(1) == 0) {
							if (doSchlagwKet == null) {
								register(doSchlagwKet = new DoSchlagwKet(getConnection()));
							}
							doSchlagwKet.delete(new Identifier(expired[i]));
						}
					}
					rs.close();
				}
				catch (SQLException e) {
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
		for (int i = 0; i < newValues.length; i++) {
			boolean newIsInExpired = false;
			for (int j = 0; j < expired.length; j++) {
				if (expired[j].equals(newValues[i])) {
					newIsInExpired = true;
					break;
				}
			}
			if (!newIsInExpired) {
				if (doSchlagwKet == null) {
					register(doSchlagwKet = new DoSchlagwKet(getConnection()));
				}
				// The column length is read once from a fresh row and kept in schlKetLen for later
				// calls.
				if (schlKetLen == 0) {
					doSchlagwKet.newRow();
					schlKetLen = doSchlagwKet.getColumnLength("SchlagwKet");
				}
				String str = newValues[i];
				// Truncating to the column length makes load look up the same text that save
				// stores. Example: with length 60, a 70-character keyword is cut to 60 characters.
				if (str.length() > schlKetLen) {
					str = str.substring(0, schlKetLen);
				}
				if (!doSchlagwKet.load(str)) {
					doSchlagwKet.newRow();
					doSchlagwKet.setSchlagwortkette(str);
					doSchlagwKet.save();
				}
			}
		}
	}

	private String[] getCatchwords(String catchwordlist) {
		// StringTokenizer drops empty tokens, so "a; b;;c" yields "a", "b", "c" after trimming.
		StringTokenizer st = new StringTokenizer(catchwordlist, ";\n", false);
		String[] catchwords = new String[st.countTokens()];
		int i = -1;
		while (st.hasMoreTokens()) {
			i++;
			catchwords[i] = st.nextToken().trim();
		}
		return catchwords;
	}

	/**
	 * Rewrites "Vorname Nachname" as "Nachname, Vorname" only for exactly two space-separated
	 * tokens with no comma, and only when no catalogue row has an AutorSF starting with the
	 * input's search form. Example: "Thomas Mann" becomes "Mann, Thomas" when no stored author
	 * matches. The lookup runs through this object's own select and closeQuery.
	 */
	public String correctAuthor(String strAuthor) {
		if (strAuthor == null) {
			return strAuthor;
		}
		if (strAuthor.indexOf(" ") < 0) {
			return strAuthor; // no correction possible
		}
		if (strAuthor.indexOf(",") >= 0) {
			return strAuthor; // no correction necessary
		}
		StringTokenizer st = new StringTokenizer(strAuthor, " ");
		if (st.countTokens() != 2) {
			return strAuthor; // no correction possible
		}
		WhereCondition condition = new WhereCondition(this);
		condition.append("AutorSF", StringFunctions.getSearchValue(strAuthor) + "%");
		select("KatalogNi", condition);
		boolean rShouldKeep = nextRow();
		closeQuery();
		if (rShouldKeep) {
			return strAuthor;
		}
		String firstName = st.nextToken();
		String lastName = st.nextToken();
		return lastName + ", " + firstName;
	}

	/**
	 * Only when SignFort is empty and SystemId is set: sets SignFort to one more than the highest
	 * numeric SignFort among rows with the same SystemId. The separate doKata2 instance runs the
	 * query, so this object's edited row stays untouched. Example: "3", "7.5" and "x" give a
	 * maximum of 7, so SignFort becomes "8"; with no rows it becomes "1".
	 */
	public void setClassMarkCounterIfApplicable() {
		String systemId = getWorkedOnText(A.SYSTEMID);
		String signFort = getWorkedOnText(A.SIGNFORT);
		if ((signFort == null || signFort.length() == 0) && systemId != null && systemId.length() > 0) {
			// look for maxNbr
			int max = 0;
			if (doKata2 == null) {
				register(doKata2 = new DoKata(sessionInterface));
			}
			WhereCondition condition = new WhereCondition(doKata2);
			condition.append(A.SYSTEMID, systemId);
			synchronized (doKata2) {
				doKata2.select(A.SIGNFORT.getFieldName(), condition);
				while (doKata2.nextRow()) {
					String next = doKata2.getText(A.SIGNFORT);
					int counter = 0;
					try {
						counter = (int) Double.parseDouble(next);
					}
					catch (NumberFormatException e) {
					}
					if (counter > max) {
						max = counter;
					}
				}
				doKata2.closeQuery();
			}
			setText(A.SIGNFORT, Integer.toString(max + 1));
		}
	}

	public void closeQuery() {
		// Dropping the buffer forces new classification lookups after the next query.
		classMarkBuffer = null;
		super.closeQuery();
	}

	/**
	 * When this object is a DoMedienAbg, only its file and loan-history rows are removed before
	 * the row itself. Otherwise the row is reloaded by key so its values are current, the
	 * dependent rows are removed, and courses are unlinked only after the row delete succeeds.
	 */
	public boolean delete() {
		if (this instanceof DoMedienAbg) {
			if (doKatDatei == null) {
				register(doKatDatei = new DoKatDatei(getConnection()));
			}
			doKatDatei.deleteAllForKatalog(getIdentifyValueInt());
			if (doAuslHist == null) {
				doAuslHist = new DoAuslHist(getConnection());
			}
			doAuslHist.deleteAllForMedia(getInt("MedienNi"));

		} else {
			// createEntry(this) below reads this object's values, so the row is loaded first.
			load(getIdentifier());
			if (writeReduction) {
				if (doMedienAbg == null) {
					register(doMedienAbg = new DoMedienAbg(getConnection(), sessionInterface));
				}
				if (doMedien == null) {
					register(doMedien = new DoMedien(getConnection(), sessionInterface));
				}
				// The DoMedienAbg entry is created only when deleteWithKatalog returns 0.
				if (doMedien.deleteWithKatalog(getIdentifyValueInt()) == 0) {
					doMedienAbg.createEntry(this);
				}
			}
			if (doKatPending == null) {
				register(doKatPending = new DoKatPending(getConnection()));
			}
			doKatPending.deleteWithKatalog(getIdentifyValueInt());
			if (doVormerkung == null) {
				register(doVormerkung = new DoVormerkung(getConnection()));
			}
			doVormerkung.deleteAllForKatalog(getIdentifyValueInt());
			if (doLeserBuchInfo == null) {
				register(doLeserBuchInfo = new DoLeserBuchInfo(getConnection()));
			}
			doLeserBuchInfo.deleteAllForKatalog(getIdentifyValueInt());
			if (doKataNutz == null) {
				register(doKataNutz = new DoKataNutz(getConnection()));
			}
			doKataNutz.deleteAllForKatalog(getIdentifyValueInt());
		}
		boolean deleteSuccessful = super.delete();
		if (deleteSuccessful) {
			if (doKataKurse == null) {
				register(doKataKurse = new DoKataKurse(getConnection()));
			}
			doKataKurse.unlinkAllKurse(getIdentifier());
		}
		return deleteSuccessful;
	}

}
