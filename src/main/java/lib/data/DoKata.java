/*
 * Maps one catalog record of the "Katalog" table: its column list and indices, lookups by external
 * ID, ISBN/EAN, sales code and loan code, and the derived fields written on save (RAKkurz,
 * SortFolge, EAN, the search fields and keyword chains). Most display and counting methods walk
 * the record's copies through one lazily created DoMedien, checking each copy's loan through
 * DoAusl, and build localized status text from SessionResources. Lend counters are cached per
 * record key in lastCompleteAnalyzedKatalogNi. A change listener on DoMedien and getAmountOverview
 * reset that key to 0 to force a recount. Helper data objects are created on first use and passed
 * to register, and delete clears or detaches dependent rows before removing the record itself.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AbstractTextAttribute;
import de.lorvatra.dataobj.BlobAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataChangeListener;
import de.lorvatra.dataobj.DataChangedEvent;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DecimalAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.SessionResources;
import de.lorvatra.util.DateString;
import de.lorvatra.util.HintContainer;
import de.lorvatra.util.StringFunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import lib.common.Author;
import lib.common.CatalogData;
import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.R;

/**
 * The catalog.
 * 
 */
public class DoKata extends DataObjectWithSessionData {

  /**
   * Table name returned by getTableName and used as the literal "Katalog" in the keyword-chain
   * count query.
   */
  public static final String TABLE_NAME = "Katalog";

  /**
   * Column definitions in table order. The second constructor argument is the name that getText,
   * setText and the SQL fragments below use, e.g. "Titel", "ISBN", "SchlagwSF". The A.* entries
   * are shared attribute constants also referenced directly, such as A.KATALOG_NI for the key.
   */
  public static final AbstractAttribute[] attributes =
			{ A.KATALOG_NI,
				new VarcharAttribute( "Sortierfolge", "SortFolge", 254 ),
				new VarcharAttribute( "RAK-Aufbereitung kurz", "RAKkurz", 254),
				A.MEDART_KB,
				new VarcharAttribute( "Körperschaft", "Koerpers", 254 ),
				new VarcharAttribute( "Einheitssachtitel", "EinhSaTit", 254 ),
				new VarcharAttribute( "Titel", "Titel", 254),
				new VarcharAttribute( "Titel-Suchfeld", "TitelSF", 254),
				new VarcharAttribute( "abweichender Titel 1", "AbwTitel1", 254 ),
				new VarcharAttribute( "abweichender Titel 2", "AbwTitel2", 254 ),
				new VarcharAttribute( "Untertitel", "UntTitel", 254 ),
				new VarcharAttribute( "Bandangabe", "Bandangabe", 254),
				new VarcharAttribute( "Thema des Zeitschriftenhefts", "ThemaZH", 254 ),
				new MemoAttribute( "Autor", "Autor"),
				new MemoAttribute( "Autor-Suchfeld", "AutorSF"),
				new BooleanAttribute( "Verfasserwerk", "VerfWerk"),
				new MemoAttribute( "Nebeneinträge", "NebenEintr"),
				new VarcharAttribute( "Herausgeber", "Herausgeb", 254 ),
				new VarcharAttribute( "\u00dcbersetzt aus", "Uebersetzt", 60),
				new VarcharAttribute( "Verlag", "Verlag", 120),
				new VarcharAttribute( "Verlagsort", "Verlagsort", 120 ),
				new VarcharAttribute( "Reihe", "Reihe", 254),
				A.SYSTEMID,
				A.SIGNFORT,
				new VarcharAttribute( "Signatur, Teil 3", "SignTeil3", 20 ),
				A.SYSTEM2ID,
				A.SYSTEM3ID,
				A.KLARSYST_NI,
				new VarcharAttribute( "Auflage", "Auflage", 60),
				new VarcharAttribute( "Erscheinungs-Bemerkung", "ErschBem", 10 ),
				new NumericAttribute( "Erscheinungsjahr", "ErschJahr"),
				new VarcharAttribute( "Umfangsangabe", "Umfang", 60 ),
				new VarcharAttribute( "Illustration", "Illust", 60 ),
				new VarcharAttribute( "Beilagen", "Beilagen", 60 ),
				new MemoAttribute( "Fußnote", "Fussnote"),
				A.ISBN,
				new CharAttribute( "EAN", "EAN", 17 ),
				new MemoAttribute( "Schlagworte", "Schlagwort"),
				new MemoAttribute( "Schlagwort-Suchfeld", "SchlagwSF"),
				new NumericAttribute( "Altersempfehlung", "AltEmpf"),
				new VarcharAttribute( "Altersempfehlungs-Bemerkung", "AltEmpfBem", 20 ), // Bemerkung dazu
				new BooleanAttribute( "Alterskontrolle analog FSK", "AlterKontr" ),
				new VarcharAttribute( "Interessenskreise", "InterKreis", 254 ),
				new NumericAttribute( "Sperrgrund Katalogisat", "SperrKatNi"),
        new NumericAttribute( "Ausleihfrist", "Frist"),
        new NumericAttribute( "Verlängerungsfrist in Tagen", "FristVerl"),
        new NumericAttribute( "Maximale Anzahl Verlängerungen", "MaxVerl"),
				new VarcharAttribute( "Erscheinungsweise (Zeitschriften)", "ErschWeis", 40 ),
				new VarcharAttribute( "Einzelheft (Zeitschriften)", "Heft", 20 ),
				new NumericAttribute( "Aufnahmejahr", "AufnJahr"),
				new VarcharAttribute( "Bestellnummer", "BestNr", 30 ),
				new MemoAttribute( "Annotation", "Annotation"),
				new CharAttribute( "Statistikgruppe", "StatGruppe", 15 ),
				A.ERFASS_DAT,
				A.ERFASS_ANW,
				new VarcharAttribute( "Zeitschriftentitel", "ZeitsTitel", 254 ),
				new VarcharAttribute( "Zs erschien auch u.d.T.", "ZeitsTiAlt", 254 ),
				new NumericAttribute( "Zählung des Jahrgangs", "Jahrgang", 4 ),
				new VarcharAttribute( "Erscheinungsverlauf", "ErschVerl", 254 ),
				A.ISSN,
				new CharAttribute("Escheinungsland", "ErschLand", 2),
				new CharAttribute("Sprache", "Sprache", 2 ),
				new VarcharAttribute( "Fachnotation", "Fachnota", 254 ),
				new VarcharAttribute( "Bibliographischer Hinweis", "BiblHinw", 254),
				new NumericAttribute( "Dokumentennummer", "DokNr"),
				new VarcharAttribute( "Link zu weiteren Informationen", "InfoLink", 254 ),
				new VarcharAttribute( "Antolin-Klasse", "KlasseAnto", 20 ),
				
				new VarcharAttribute( "Spieleranzahl", "Spieler", 60 ),
				new VarcharAttribute( "Alter geignet von bis", "AlterVoBi", 60 ),
				new VarcharAttribute( "Dauer", "Dauer", 60 ),
				new VarcharAttribute( "Spielart", "Spielart", 254 ),
				
				new DecimalAttribute( "Normalpreis", "NormPreis" ),
				new CharAttribute("Kauf-Code / Medien-Etikett zum Verkauf", "KaufCode", 20 ),
				
				new NumericAttribute( "Fachbereich, interne Nummer", "FachberNi" ),
				new BooleanAttribute( "Nur zum Kauf", "NurKauf" ),
				new BooleanAttribute( "Vergriffen", "Vergriffen" ),
				new NumericAttribute( "Sprache, interne Nummer", "SpracheNi" ),
				A.MANDANT_NI,
				new VarcharAttribute( "Tonspuren (bei Videos) = verfügbare Sprachen", "Tonspuren", 254 ),
				
				new CharAttribute( "Externe Katalogdaten-ID", "ExtKatID", 20),
				new VarcharAttribute( "Produzierenden Mediengesellschaft(en)", "MedienGese", 254 ),
				new MemoAttribute( "Geistige(r) Schöpfer", "GeiSchoepf"),
				new CharAttribute( "Art der geistigen Schöpfung", "SchoepfArt", 10 ),
				A.RELIGIONID,
				new CharAttribute( "Fremdsprache 1", "FrSpra1Id", A.FRMDSPRAKB ),
				new CharAttribute( "Fremdsprache 2", "FrSpra2Id", A.FRMDSPRAKB ),
				new CharAttribute( "Fremdsprache 3", "FrSpra3Id", A.FRMDSPRAKB ),
				new CharAttribute( "Fremdsprache 4", "FrSpra4Id", A.FRMDSPRAKB ),
				A.ZWEIGID,
				A.BILINGUAL_ID,
				A.KLASSENSTU,
				new CharAttribute( "Klassenstufe (Jahrgang) für Fremdsprache 2 falls abweichend", "Klassenst2", 5 ),
				new CharAttribute( "Klassenstufe (Jahrgang) für Fremdsprache 3 falls abweichend", "Klassenst3", 5 ),
				new CharAttribute( "Klassenstufe (Jahrgang) für Fremdsprache 4 falls abweichend", "Klassenst4", 5 ),
				A.NICHTOEFF,
				A.NUTZUNGSDAUER,
				A.NUTZUNGSDAUER_FS1,
				A.NUTZUNGSDAUER_FS2,
				A.NUTZUNGSDAUER_FS3,
				A.NUTZUNGSDAUER_FS4,
				
				new VarcharAttribute("Interne Bemerkung", "Bemerkung", 254),
				new CharAttribute("Verleih-Code / Medien-Etikett zum anonymen Verleih", "LeihCode", 20 ),
				new BooleanAttribute( "Verbrauchsmaterial", "Verbrauch" ),
				new BlobAttribute("Eigenes Bild", "BildEigen"),
				new CharAttribute( "eBook-Artikelnummer", "eBookArtNr", 20),
				new BooleanAttribute( "RIFD-Ausnahme: auf Schreibversuche verzichten", "NoRFIDWrt" ),
  };
    
	/**
	 * Index on the catalog key, plus separate indices on ISBN and EAN, which loadByISBN queries.
	 * The key index is the only one built with a second argument of 1.
	 */
	public static final Index[] indices = {
			new Index(new IndexItem[] {new IndexItem(A.KATALOG_NI)}, 1),
			new Index(new IndexItem[] {new IndexItem("ISBN")}, 0),
			new Index(new IndexItem[] {new IndexItem("EAN")}, 0) 
				};
	
  /**
   * Shared cursor over this record's copies. It is created only through createDoMedienIfNull, and
   * callers synchronize on it around each select/nextRow/closeQuery loop, because every counting
   * and status method reuses it.
   */
  private DoMedien doMedien;
  private DoKatPending doKatPending;
  /**
   * Loaded only when SperrKatNi is greater than 0, to put the blocking reason's SperrKatBz into
   * the lend-state texts.
   */
  private DoSperrKat doSperrKat;
  // reasons for locking catalogs
  private DoNichtVf doNichtVf;
  /**
   * Loan lookup per copy: a true result from load(MedienNi) is what every method here counts as
   * "lent", and the loaded row supplies Rueckgabe and LeserNi.
   */
  private DoAusl doAusl1;
  // lent media
  private DoLeser doLeser;
  // we need a lender object for various applications
  private DoVormerkung doVormerkung;
  // reservations
  private DoKataNutz doKataNutz;
  // purposes -> words
  private DoSchlagwKet doSchlagwKet;
  /**
   * Consulted only by getDeletionHindrance, and only when Global.isInvoiceModuleOrCloud() is true.
   */
  private DoKauf doKauf;
  // used only when checking deletion hindrances
  private DoAuslK doAuslK;
  // loan code
  private DoAuslGru doAuslGru;
  //  this variable is needed only while reading
  private DoMedienAbg doMedienAbg;
  // is only noticed if another object is deleted which gives us the opportunity to write a reduction
  private DoAuslHist doAuslHist; 
  // if media is deleted, the loan history is vanished as well
  private DoKatDatei doKatDatei;
  // attached files are vanished as well
  private DoLeserBuchInfo doLeserBuchInfo;
  /**
   * Used after a successful non-recovery delete to unlink all courses from the deleted record.
   */
  private DoKataKurse doKataKurse; 
  /**
   * Rows for this record are removed in delete before the record itself.
   */
  private DoKatAuslgru doKatAuslgru;
  /**
   * Licences pointing to this record are kept on delete, with their KatalogNi set to 0.
   */
  private DoLizenz doLizenz;
  
  /**
   * Second instance of this class used for queries over other catalog rows, so the select cursor
   * of this object is not moved. It is used by setClassMarkCounterIfApplicable and
   * getDuplicateHint.
   */
  private DoKata doKata2;
	/**
	 * Created lazily either in delete (from the connection) or in getDuplicateKatNis (from edocd),
	 * whichever runs first.
	 */
	private DoKataDupl doKataDupl;
	
  /**
   * Length of the SchlagwKet column, read once on first need. 0 means it has not been read yet,
   * and longer keywords are cut to it.
   */
  private int schlKetLen;
  
  /**
   * Key of the record whose counters below are current. analyzeLendState skips recounting while
   * this equals getIdentifyValueInt(), and writing 0 forces the next call to recount.
   */
  private int lastCompleteAnalyzedKatalogNi;
  /**
   * Counters filled by retrieveLendState (copies, lent, not available) and by getReservationCount
   * (reservations). getNbrOfAvailableMedia combines all four.
   */
  private int nbrOfMedia, nbrOfLends, nbrNotAvailable, nbrOfReservations;
  /**
   * Earliest Rueckgabe among lent copies. It becomes null as soon as one lendable copy has no
   * loan, and stays at the Long.MAX_VALUE date when no copy was lendable.
   */
  private Date earliestAvailability;
  /**
   * When false, setTextIfNotNull and setDoubleIfNotZero in update mode only fill columns that are
   * still empty or zero.
   */
  private boolean overrideExistent = true;
  /**
   * Controls whether delete removes the record's copies and may write a DoMedienAbg entry for the
   * record.
   */
  private boolean writeReduction = true;
  /**
   * Kept so free can detach the same listener instance that createDoMedienIfNull attached.
   */
  private DataChangeListener medienDataChangeListener;

  private DoKataAddOn doKataAddOn = new DoKataAddOn(this);
	
	/**
	 * set(catalogData, variant) writes SystemId only for variants below
	 * VARIANT_DO_NOT_OVERRIDE_SYSTEMID, so 0 writes it and 1 leaves the stored value.
	 */
	public static final int VARIANT_OVERRIDE_SYSTEMID = 0;
  
  public static final int VARIANT_DO_NOT_OVERRIDE_SYSTEMID = 1;
  
	/**
	 * Delegates to the constructor matching Global.getInstance().
	 */
	public DoKata() {
		this(Global.getInstance());
	}

  public DoKata( ExtendedDataObjectConstructionDetails edocd ) {
    super(edocd);
  }
  
  public DoKata(final Connection connection) {
    super(connection);
  }

  public DoKata( DataObjectConstructionDetails dataObjectConstructionDetails ) {
    super( dataObjectConstructionDetails );
  }

  public DoKata(Connection connection, ExtendedDataObjectConstructionDetails edocd) {
    super(connection, edocd);
  }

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
   * Returns the global where condition without the additional subqueries.
   **/
  public String getGlobalWhereConditionPure(String textToFind) {
    // Calls the base implementation directly with no additional condition, so none of the
    // systematics, class or language subqueries appended by the override below are included.
    return super.getGlobalWhereCondition(textToFind, null);
  }
  
  /**
   * Widens the base condition with OR terms so that the search text, wrapped as "%text%", also
   * matches the description of the record's classification and of its language. The branch depends
   * on the SYSTEMID_CONCEPT parameter. In each appended "or A > 0 and B in (...)", AND binds
   * tighter than OR, so each term stands on its own.
   */
  public String getGlobalWhereCondition(String textToFind, String additionalCondition) {
    String gwc = super.getGlobalWhereCondition(textToFind, additionalCondition);
    
    // With concept "K" three terms match the KlarSyst description at the record's own class, at
    // its parent via KlarSyUeNi, and at its grandparent. KlarSystNi > 0 excludes records with no
    // class.
    if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT))) {
      WhereCondition wc2 = new WhereCondition(this);
      wc2.append("KlarSystBz", "%" + textToFind + "%");
      gwc += " or KlarSystNi > 0 and" + " KlarSystNi in (select KlarSystNi from KlarSyst where " + 
										wc2.toString() + ")";
      gwc += " or KlarSystNi > 0 and" + " KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where " +
											wc2.toString() + "))";
      gwc += " or KlarSystNi > 0 and" + " KlarSystNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where KlarSyUeNi > 0 and KlarSyUeNi in (select KlarSystNi from KlarSyst where " +
											wc2.toString() + ")))";
    } else {
      WhereCondition wc2 = new WhereCondition(this);
      // Without concept "K" only the flat Systematik description SystemBz is searched.
      wc2.append("SystemBz", "%" + textToFind + "%");
      gwc += " or SystemId in (select SystemId from Systematik where " + 
                  wc2.toString() + ")";
    }

    WhereCondition wc2 = new WhereCondition(this);
    // The language subquery is appended in both branches.
    wc2.append("SpracheBz", "%" + textToFind + "%");
    gwc += " or SpracheNi in (select SpracheNi from Sprache where " + 
                  wc2.toString() + ")";
    return gwc;
  }

  protected boolean isColumnToUseForGlobalSearch(String columnName) {
    // Keys, internal numbers and derived columns (RAKkurz, TitelSF, SchlagwSF) are never searched
    // directly. Any other column is left to the base class to decide.
    if (! "KatalogNi".equalsIgnoreCase(columnName) &&
        ! "RAKkurz".equalsIgnoreCase(columnName) &&
        ! "MedArtKb".equalsIgnoreCase(columnName) &&
        ! "TitelSF".equalsIgnoreCase(columnName) &&
        ! "SchlagwSF".equalsIgnoreCase(columnName) &&
        ! "SperrKatNi".equalsIgnoreCase(columnName) &&
        ! "KlarSystNi".equalsIgnoreCase(columnName) &&
        ! "FachberNi".equalsIgnoreCase(columnName) &&
        ! "SpracheNi".equalsIgnoreCase(columnName) &&
        ! "MandantNi".equalsIgnoreCase(columnName)) {
      return super.isColumnToUseForGlobalSearch(columnName);
    } else {
      return false;
    }
  }
  
  public boolean loadByExtKatID(String extKatID) {
    // A null or empty ID returns false without querying.
    if (extKatID == null || extKatID.length() == 0) {
      return false;
    }
    
    // The select runs on this object's own cursor, so the whole select/nextRow/closeQuery sequence
    // is held under its lock. The result tells whether at least one row matched.
    synchronized (this) {
      WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
      wc.append("ExtKatID", extKatID);
      select("*", wc);

      boolean result = nextRow();
      closeQuery();
      return result;
    }
  }
  
  public boolean loadByISBN(String isbn) {
    return loadByISBN(isbn, 0);
  }

	/**
	 * Builds a literal SQL condition whose values are escaped with quoteContent. It matches ISBN
	 * exactly, or EAN equal to the ISBN without hyphens. When mandantNi is greater than 0, the OR
	 * terms are bracketed so the client condition applies to all of them. isbn must not be null,
	 * since startsWith is called on it.
	 */
	public boolean loadByISBN(String isbn, int mandantNi) {
	  synchronized (this) {
			WhereCondition wc = new WhereCondition(this);
			if (mandantNi > 0) wc.openBracket();
			
			wc.append("ISBN = '" + quoteContent(isbn) + "'" +
				" or EAN = '" + quoteContent(removeHyphen(isbn)) + "'");
			
			// For a 978-/979- ISBN the prefix is dropped and at most 12 characters are kept, also
			// matching a shorter ISBN stored with any final digit. Example: "978-3-16-148410-0"
			// gives "3-16-148410-0" (13 characters), which is cut to "3-16-148410-" and searched
			// as "3-16-148410-%".
			if (isbn.startsWith("978-") || isbn.startsWith("979-")) {
				String isbnWo978h = isbn.substring(4);
				if (isbnWo978h.length() > 12) {
					isbnWo978h = isbnWo978h.substring(0, 12);
				}
				
				wc.append(" or ISBN like '" + quoteContent(isbnWo978h) + "%'");
			}
			
			if (mandantNi > 0) {
				wc.closeBracket();
				wc.append(A.MANDANT_NI, mandantNi);
			}

			select("*", wc);
			boolean result = nextRow();
			closeQuery();
			
			return result;
	  }
	}

  /**
   * Looks up by sales code through a prepared-statement condition. Returns whether a row was
   * found.
   */
  public boolean loadByKaufcode(String kaufCode) {
    synchronized (this) {
      WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
      wc.append("KaufCode", kaufCode);
      select("*", wc);

      boolean result = nextRow();
      closeQuery();
      return result;
    }
  }
  
  /**
   * Same lookup pattern as loadByKaufcode, on the loan-code column LeihCode.
   */
  public boolean loadByLeihcode(String leihCode) {
    synchronized (this) {
      WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
      wc.append("LeihCode", leihCode);
      select("*", wc);

      boolean result = nextRow();
      closeQuery();
      return result;
    }
  }
  
  /**
   * Turns "3-16-148410-0" into "3161484100" for comparison with the EAN column.
   */
  private String removeHyphen(String text) {
    return StringFunctions.replaceAll(text, "-", "" );
  }

  /**
   * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Neil becomes
   * O''Neil.
   */
  private String quoteContent(String text) {
    return StringFunctions.replaceAll(text, "'", "''");
  }
  
  public String getMedartKb() {
    return getText("MedArtKb");
  }
  
  public void setOverrideExistent(boolean overrideExistent) {
    this.overrideExistent = overrideExistent;
  }

  public void setWriteReduction(boolean writeReduction) {
    this.writeReduction = writeReduction;
  }

  public void set(CatalogData catalogData) {
    set(catalogData, 0);
  }
  
  /**
   * Copies imported catalog data into the columns. Text goes through setTextIfNotNull and the
   * price through setDoubleIfNotZero, so overrideExistent and the mode decide what is kept.
   * VerfWerk, ErschJahr and DokNr are set unconditionally, so they are overwritten even when
   * overrideExistent is false.
   */
  public void set(CatalogData catalogData, int variant) {
    setTextIfNotNull("ExtKatID", catalogData.id);
    setTextIfNotNull("Autor", catalogData.autor);
    setBoolean("VerfWerk", catalogData.verfasserWerk);
    setTextIfNotNull("Titel", catalogData.titel);
    setTextIfNotNull("AbwTitel1", catalogData.abwTitel1);
    setTextIfNotNull("AbwTitel2", catalogData.abwTitel2);
    setTextIfNotNull("Reihe", catalogData.reihe);
    setTextIfNotNull("Koerpers", catalogData.koerpers);
    setTextIfNotNull("EinhSaTit", catalogData.einhSaTit);
    setTextIfNotNull("UntTitel", catalogData.untTitel);
    setTextIfNotNull("Bandangabe", catalogData.bandangabe);
    setTextIfNotNull("NebenEintr", catalogData.nebenEintr);
    setTextIfNotNull("Herausgeb", catalogData.herausgeb);
    setTextIfNotNull("Uebersetzt", catalogData.uebersetzt);
    setTextIfNotNull("Verlag", catalogData.verlag);
    setTextIfNotNull("Verlagsort", catalogData.verlagsort);
    setInt("ErschJahr", catalogData.erschJahr);
    setTextIfNotNull("Reihe", catalogData.reihe);
    // Only variant 0 (or lower) writes SystemId.
    if (variant < DoKata.VARIANT_DO_NOT_OVERRIDE_SYSTEMID) {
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
    
    setDoubleIfNotZero("NormPreis", catalogData.preis);
  }
  
  /**
   * Zero means "no value" and never overwrites. Otherwise the value is written when overriding is
   * on, when not in update mode, or when the edited value is still 0. Example: update mode,
   * override off, stored 12.5 → an imported 9.9 is ignored.
   */
  private void setDoubleIfNotZero(String columnName, double columnValue) {
    if (columnValue == 0) {
      return;
    }
    if (overrideExistent || getMode() != MODE_UPDATE ||
        getWorkedOnDouble(columnName) == 0) {
      setDouble(columnName, columnValue);
    }
  }
  
  /**
   * Null is skipped. In update mode an empty string is written only if the column is already
   * empty. With override off, a non-empty value only fills an empty column. Example: update mode,
   * override on, current "A" → new "" is ignored and "B" is written. With override off, "B"
   * replaces only "".
   */
  private void setTextIfNotNull(String columnName, String columnValue) {
    if (columnValue == null) {
      return;
    }
    if (overrideExistent && columnValue.length() > 0 ||
        getMode() != MODE_UPDATE ||
        getWorkedOnText(columnName).length() == 0) {
      setText(columnName, columnValue);
    }
  }
  
  /**
   * @inheritDoc
   **/
  public boolean save() {
    // Derived columns are computed from the edited values before saving. RAKkurz is "Autor: " plus
    // the extended title when VerfWerk is set, except for media type StaticShortDescriptions[1].
    // SortFolge is built from RAKkurz.
    String rakKurz = "";
    if (getWorkedOnBoolean("VerfWerk") && ! DoMedArt.StaticShortDescriptions[1].equals(getWorkedOnText(A.MEDART_KB)))
      rakKurz = getWorkedOnText("Autor") + ": ";
    rakKurz += getExtendedTitle();
    setText("RAKkurz", rakKurz);
    setText("SortFolge", StringFunctions.getSortValue(rakKurz));
    // For every media type except StaticShortDescriptions[1], EAN is always overwritten by the
    // ISBN with hyphens removed.
    if (!DoMedArt.StaticShortDescriptions[1].equals(getWorkedOnText("MedArtKb")))
      setText("EAN", StringFunctions.replaceAll(getWorkedOnText("ISBN"), "-", "") );

    setText("AutorSF", StringFunctions.getSearchValue(getWorkedOnText("Autor")));
    setText("TitelSF", StringFunctions.getSearchValue(getWorkedOnText("Titel")));
    setText("SchlagwSF", StringFunctions.getSearchValue(getWorkedOnText("Schlagwort")));
    
    // Compares the keyword text from getText with the edited one from getWorkedOnText, so it is
    // called ahead of super.save.
    checkSchlagwortketten();
    
    return super.save();
  }
  
	/**
	 * Appends the volume to Titel. A volume starting with a digit is bracketed with the localized
	 * "Band" word, and any other volume is appended after ". ". Example: Titel "Chronik",
	 * Bandangabe "3" gives "Chronik. [Band 3]", and "Teil A" gives "Chronik. Teil A". The empty
	 * check keeps charAt(0) from running on an empty string.
	 */
	public String getExtendedTitle() {
		String result = getWorkedOnText("Titel");
		
		String bandangabe;
		bandangabe = getWorkedOnText("Bandangabe").trim();
    if (!bandangabe.equals("")) {
      if (Character.isDigit(bandangabe.charAt(0)))
        result += ". [" + R.getString("Band") + " " + bandangabe + "]";
      else
        result += ". " + bandangabe;
    }
    
    // The variable bandangabe is reused for Heft here. The issue is appended after ". " unless the
    // media type is StaticShortDescriptions[5] or Heft is blank.
    if (getWorkedOnText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5])
        ||
        (bandangabe = getWorkedOnText("Heft").trim()).equals("")) {
      return result;
    }
    
    result += ". " + bandangabe;		
		return result;
	}
  
  public String getRAKline1() {
    return doKataAddOn.getRAKline1();
  }

  /**
   * Builds the remaining RAK lines from the loaded values (getText). lastRAKnbr is 0 until
   * something has been written, and the first element is then appended bare, while later ones get
   * a separator. Example: UntTitel "Roman", Auflage "Aufl. 2", Verlagsort "Berlin", Verlag "X",
   * ErschJahr 1999 gives "Roman. Aufl. 2. - Berlin: X, 1999.".
   */
  public String getRAKline2toN(SessionResources sessionResources) {
    int lastRAKnbr = 0;
    StringBuilder rAKString = new StringBuilder();
    
    String currentElement;
    if (!(currentElement = getText("UntTitel").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentElement);
          break;
        case 331:
          rAKString.append(" : " + currentElement);
          break;
        default:
          rAKString.append(". " + currentElement);
      }
      lastRAKnbr = 335;
    }
    
    if (!(currentElement = getText("Bandangabe").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentElement);
          break;
        default:
          rAKString.append(". " + currentElement);
      }
      lastRAKnbr = 89;
    }
    
    if (!(currentElement = getText("Heft").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          // When the issue is the first element, it is prefixed with the localized "Einzelheft"
          // label.
          rAKString.append(sessionResources.getAppResStr("Einzelheft") + " " + currentElement);
          break;
        default:
          rAKString.append(". " + currentElement);
      }
      lastRAKnbr = 123;
    }
      
    if (!(currentElement = getText("Auflage").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentElement);
          break;
        default:
          rAKString.append(". " + currentElement);
      }
      lastRAKnbr = 123;
    }

    if (!(currentElement = getText("Verlag").trim()).equals("")) {
      // Verlagsort is used untrimmed and may be empty, which leaves ": X" or ". - : X".
      String Verlagsort = getText("Verlagsort");
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(Verlagsort + ": " + currentElement);
          break;
        default:
          rAKString.append(". - " + Verlagsort + ": " + currentElement);
      }
      lastRAKnbr = 123;
    }
    
    int currentInteger;
    // A year of 0 counts as missing.
    if ((currentInteger = getInt("ErschJahr")) != 0) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentInteger + ".");
          break;
        default:
          rAKString.append(", " + currentInteger + ".");
      }
      lastRAKnbr = 123;
    }
    
    // The two-tier signature always starts a new line with its localized label, whatever came
    // before.
    if (! (currentElement = getSignature()).equals("")) {
      rAKString.append("\n" + sessionResources.getAppResStr("Signatur") + ": " + currentElement);
      lastRAKnbr = 123;
    }
    
    if (! (currentElement = getText("Fussnote").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentElement);
          break;
        default:
          rAKString.append("\n " + currentElement);
      }
      lastRAKnbr = 123;
    }

    // Secondary entries go on their own line prefixed "NE: " unless they are the only element.
    if (! (currentElement = getText("NebenEintr").trim()).equals("")) {
      switch (lastRAKnbr) {
        case 0:
          rAKString.append(currentElement);
          break;
        default:
          rAKString.append("\nNE: " + currentElement);
      }
      lastRAKnbr = 123;
    }
    return rAKString.toString();
  }
  
  public boolean isMediaTypeEssay() {
    return getMedartKb().equals(DoMedArt.StaticShortDescriptions[5]);
  }

  public String getRAKlong(SessionResources sessionResources) {
    return getRAKline1() + "\n" + getRAKline2toN(sessionResources);
  }
  
  private void analyzeLendState() {
    analyzeLendState(false);
  }
  
  private void analyzeLendState(boolean renewInAnyCase) {
    // Cached counters are reused while the same record is asked again. renewInAnyCase forces a
    // recount.
    if (renewInAnyCase == false && lastCompleteAnalyzedKatalogNi == getIdentifyValueInt()) {
      return;
    }
    
    Logger.getInstance().debug(getClass(), "analyzing lend state");

    if (doVormerkung == null)
      register(doVormerkung = new DoVormerkung(getConnection()));
    createDoMedienIfNull();
    if (doAusl1 == null)
      register(doAusl1 = new DoAusl(getConnection()));
    
    // Counts all copies of the current record. The following getReservationCount call updates
    // nbrOfReservations, the fourth counter.
    retrieveLendState(getWcCurrent(doMedien));
    // also refreshes nbrOfReservations
    getReservationCount();
  }
  
  /**
   * Recounts copies matching wc and stamps the current key as analyzed first. A copy with
   * NichtVfNi > 0 is not available. Any other copy is lent if a loan loads, and otherwise it makes
   * earliestAvailability null. Once null, it stays null for the rest of the loop. Example: two
   * lent copies due on day 10 and day 3 give day 3, and a third unlent copy gives null.
   */
  private void retrieveLendState(WhereConditionForPrepStmts wc) {
    lastCompleteAnalyzedKatalogNi = getIdentifyValueInt();
    nbrOfMedia = 0;
    nbrNotAvailable = 0;
    nbrOfLends = 0;
    earliestAvailability = new Date(Long.MAX_VALUE);
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi, NichtVfNi", wc);
      while (doMedien.nextRow()) {
        nbrOfMedia++;
        int nichtVfNi = doMedien.getInt("NichtVfNi");
        if (nichtVfNi > 0) {
          nbrNotAvailable++;
        } else {
          synchronized (doAusl1) {
            if (doAusl1.load(doMedien.getInt("MedienNi"))) {
              nbrOfLends++;
              Date rueckgabe = doAusl1.getDate("Rueckgabe");
              if (earliestAvailability != null && rueckgabe != null && 
                  rueckgabe.compareTo(earliestAvailability) < 0) {
                earliestAvailability = rueckgabe;
              }
            } else {
              earliestAvailability = null;
            }
          }
        }
      }
      doMedien.closeQuery();
    }
  }
  
  public int getNbrOfAvailableMedia() {
    analyzeLendState();
    // Example: 5 copies, 1 not available, 2 lent and 3 reservations give -1, which is reported as
    // 0.
    int result = nbrOfMedia - nbrNotAvailable - nbrOfLends - nbrOfReservations;
    if (result < 0)
      // reservations may outnumber the media at hand
      result = 0;
    return result;
  }
  
  public int getNbrOfNotAvailableMedia() {
    analyzeLendState();
    return nbrNotAvailable;
  }
  
  public int getNbrOfLends() {
    analyzeLendState();
    return nbrOfLends;
  }
  
  public Date getEarliestAvailability() {
    analyzeLendState();
    return earliestAvailability;
  }

  /**
   * Splits the record's copies by Zustand against the HINT_WHILE_RETURN_OF_MAX_LOAN parameter.
   * Values at or above it count as reached, and lower ones as OK. Example: limit 50 and Zustand
   * 12, 50, 70 give "…(50) …:  2 (OK = 1)".
   */
  public String getZustaende(SessionResources sr) {
    int maxLoan = Parameter.getInstance().getValueAsInt(Parameter.HINT_WHILE_RETURN_OF_MAX_LOAN);
    String result = sr.getAppResStr("max_Ausleihen") + 
              "(" + maxLoan + ") " +
              sr.getAppResStr("erreicht") + ":  ";
    int countOld = 0;
    int countNotOld = 0;

    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("MedienNi, Zustand", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        if (doMedien.getInt(A.ZUSTAND) < maxLoan) {
          countNotOld++;
        } else {
          countOld++;
				}
      }
      doMedien.closeQuery();
    }
    
    result += countOld;
    result += " (OK = " + countNotOld + ")";

    return  result;
  }
  
  public int getMediaCount() {
    createDoMedienIfNull();
    // Counts copies by KatalogNi without using the lend-state cache.
    return doMedien.count(A.KATALOG_NI, getIdentifyValueInt());
  }

  /**
   * Number of loans made by loan code for this record, counted in DoAuslK. It is also used by
   * getLendState and checked in getDeletionHindrance.
   */
  public int getAuslKCount() {
    if (doAuslK == null)
      register(doAuslK = new DoAuslK(getConnection()));
    return doAuslK.count(A.KATALOG_NI, getIdentifyValueInt());
  }
  
/**
 * Counts the media entered on the most recent entry date.
**/
  public int getCountNewestMedia() {
    // Makes a single pass that keeps the newest entry day seen so far. A copy entered on that same
    // calendar day (same year and day of year) increments the count, a later day restarts it at 1,
    // and earlier days are ignored. Example: entry days 3, 5, 5, 4 give newest day 5 and result 2.
    // With no copies the result is 0.
    int result = 0;
    Calendar newestDate = Calendar.getInstance();
    newestDate.setTime(new Date(0));
    Calendar erfassDat = Calendar.getInstance();
    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("ErfassDat", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        Date erfassDatMed = doMedien.getDate("ErfassDat");
        erfassDat.setTime(erfassDatMed);
        if (newestDate.get(Calendar.YEAR) == erfassDat.get(Calendar.YEAR)
          &&
            newestDate.get(Calendar.DAY_OF_YEAR) == erfassDat.get(Calendar.DAY_OF_YEAR)
        ) {
          result++;
        } else if (erfassDat.after(newestDate)) {
          newestDate.setTime(erfassDatMed);
          result = 1;
        }
      }
      doMedien.closeQuery();
    }

    return  result;
  }

  /**
   * Counts readers of the given loan group whose branch, bilingual, religion and foreign-language
   * columns equal this record's non-empty values. Empty values add no condition. The
   * foreign-language column names are built as FrSpra1Id to FrSpra4Id, matching the attribute
   * list.
   */
  public synchronized int countLeser(int auslGruNi) {
    if (doLeser == null)
      register(doLeser = new DoLeser(getConnection(), edocd));
    WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doLeser);
    wc.append(A.AUSLGRUNI, auslGruNi);
    AbstractTextAttribute[] attributes = new AbstractTextAttribute[] {
      A.ZWEIGID, A.BILINGUAL_ID, A.RELIGIONID,
    };
    for (AbstractTextAttribute attribute : attributes) {
      if (getText(attribute).length() > 0)
        wc.append(attribute, getText(attribute));
    }
    for (int i = 1; i <= 4; i++) {
      String frmdSpraId = "FrSpra" + i + "Id";
      if (! "".equals(getText(frmdSpraId)))
        wc.append(frmdSpraId, getText(frmdSpraId));
    }
    return doLeser.getNbrOfFittingItems(wc);
  }
	
	public String getMedienEtikInfo() {
		StringBuilder result = new StringBuilder();
		createDoMedienIfNull();
		
		// lastMedienEtik holds the previous label. beginMedienEtik is non-null while a run of
		// consecutive numbers is open, and it is set at the run's second label because the first
		// label was already written.
		String lastMedienEtik = null;
		String beginMedienEtik = null;
		synchronized (doMedien) {
      // The third argument orders the rows by MedienEtik, which the run detection relies on.
      doMedien.select("MedienEtik", getWcCurrent(doMedien), "MedienEtik");
      while (doMedien.nextRow()) {
				boolean skipItem = false;
				String medienEtik = doMedien.getText("MedienEtik");
				try{
					// Runs of consecutive numeric labels of equal length are compressed, e.g.
					// 0101, 0102, 0103, 0107 gives "0101..0103, 0107". Non-numeric labels end a
					// run and are listed as they are.
					if (lastMedienEtik != null && 
						  lastMedienEtik.length() == medienEtik.length() &&
							Integer.valueOf(medienEtik).intValue() == 
                Integer.valueOf(lastMedienEtik).intValue() + 1) {
						skipItem = true;
						if (beginMedienEtik == null)
							beginMedienEtik = medienEtik;
					}
				} catch(NumberFormatException nfe) {
				}
				if (! skipItem) {
					// A label that does not continue the run closes it.
					if (beginMedienEtik != null && lastMedienEtik != null) {
						result.append("..");
						result.append(lastMedienEtik);
					}
					beginMedienEtik = null;
					if (result.length() > 0)
						result.append(", ");
					result.append(medienEtik);
				}
				lastMedienEtik = medienEtik;
			}
			doMedien.closeQuery();
			// Closes a run that is still open after the last row.
			if (beginMedienEtik != null && lastMedienEtik != null) {
				result.append("..");
				result.append(lastMedienEtik);
      }
			beginMedienEtik = null;
		}

		return result.toString();
	}
  
  /**
   * Counts the record's copies per non-empty room name. The TreeMap lists rooms in key order, and
   * a count is shown only above 1. Example: rooms A, B, A give "A(2), B".
   */
  public String getRaumInfo() {
    TreeMap<String, Integer> rooms = new TreeMap<>();
    String result = "";
    createDoMedienIfNull();
    synchronized (doMedien) {
      WhereCondition wc = new WhereCondition(doMedien);
      wc.append(A.KATALOG_NI, getIdentifyValueInt());
      wc.append("RaumBez", "<>", "");
      doMedien.select("RaumBez", wc);
      while (doMedien.nextRow()) {
        String raumBez = doMedien.getText("RaumBez");
        Integer amount;
        if ((amount = rooms.get(raumBez)) != null) {
          amount++;
        } else {
          amount = 1;
        }
        rooms.put(raumBez, amount);
      }
      doMedien.closeQuery();
    }

    Iterator<Map.Entry<String, Integer>> it = rooms.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Integer> entry = it.next();
      if (result.length() > 0) {
        result += ", ";
      } 
      result += entry.getKey();
      if (entry.getValue() > 1) {
        result += "(" + entry.getValue() + ")";
      }
    }

    return result;
  }
	
/**
 * Returns the general lending status.
 **/
  public String getLendStateCumulated(String groupId, SessionResources sessionResources) {
    int nbrOfMedia = 0;
    int notAvailable = 0;
    int loan = 0;
    int countAvailable = 0;

    int sperrKatNi = getInt("SperrKatNi");
    if (sperrKatNi > 0) {
      if (doSperrKat == null)
        register(doSperrKat = new DoSperrKat(getConnection()));
      String s;
      synchronized (doSperrKat) {
        doSperrKat.load(sperrKatNi);
        s = sessionResources.getAppResStr("gesperrt") +
                ": " + doSperrKat.getText("SperrKatBz");
      }
      return s;
    }
    
    if (doAusl1 == null)
      register(doAusl1 = new DoAusl(getConnection()));
    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi, NichtVfNi", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        nbrOfMedia++;
        int nichtVfNi = doMedien.getInt("NichtVfNi");
        if (nichtVfNi > 0) {
          notAvailable++;
        } else {
          if (doAusl1.load(doMedien.getInt("MedienNi"))) {
            loan++;
          } else {
            countAvailable++;
          }
        }
      }
      doMedien.closeQuery();
    }
    
    StringBuilder lendState = new StringBuilder();
    if (nbrOfMedia == 0) {
      // A record of media type StaticShortDescriptions[5] without copies yields an empty string
      // with no reservation suffix.
      if (getText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5]))
        return "";
      lendState.append(sessionResources.getAppResStr("Kein_Exemplar_vorhanden"));
    } else if (notAvailable == nbrOfMedia) {
      lendState.append(sessionResources.getAppResStr("nicht_verleihbar"));
    } else if (countAvailable > 0) {
      if (countAvailable > 1)
        lendState.append(countAvailable + " ");
      lendState.append(sessionResources.getAppResStr("verleihbar"));
    } else if (loan > 0) {
      if (lendState.length() > 0)
        lendState.append(", ");
      if (loan > 1)
        lendState.append(loan + " ");
      lendState.append(sessionResources.getAppResStr("verliehen"));
      // With exactly one lendable copy that is lent, doAusl1 still holds that copy's loan from the
      // loop, because copies that are not lendable never call load. Borrower and due date
      // therefore come from the right loan.
      if (nbrOfMedia - notAvailable == 1) {
        if (isLendingPersonToShow(groupId)) {
          if (doLeser == null)
            register(doLeser = new DoLeser(getConnection(), edocd));
          doLeser.load(doAusl1.getInt("LeserNi"), "LeserNi, AkademGrad, Vorname, Nachname, AuslGruNi");
          lendState.append(" " + sessionResources.getAppResStr("an") + " " + doLeser.getTitledFullName());
          if (doLeser.getInt("AuslGruNi") > 0) {
            if (doAuslGru == null)
              register(doAuslGru = new DoAuslGru(getConnection()));
            doAuslGru.load(doLeser.getInt("AuslGruNi"));
            lendState.append(" (" + doAuslGru.getText("AuslGruBz") + ")");
          }
        }
        lendState.append(" " + sessionResources.getAppResStr("bis") + 
                " " + new DateString(sessionResources.getLocale(), 
                          doAusl1.getDate("Rueckgabe")).getEditableDateStringShort());
      }
    }
    
    switch (getReservationCount()) {
      case 0:
        break;
      case 1:
        lendState.append(" / 1 " + sessionResources.getAppResStr("Vormerkung"));
        break;
      default:
        // The count for two or more is read from the field that getReservationCount just updated.
        lendState.append(" / " + nbrOfReservations + " " + sessionResources.getAppResStr("Vormerkungen"));
        break;
    }
    return lendState.toString();
  }
  
/**
 * Returns the media status.
**/
  public String getLendState(String groupId, SessionResources sessionResources) {
    return getLendState(groupId, false, sessionResources);
  }
  
/**
 * Returns the media status.
**/
  public String getLendState(String groupId, boolean newLineEachUser, SessionResources sessionResources) {
    StringBuilder lendState = new StringBuilder();
    int nbrOfMedia = 0;
    int countAvailable = 0;
    // Always true, so each lent copy's reader is loaded and tallied per loan group.
    boolean loanGroupToShow = true;
    TreeMap<String, Integer> groupAmount = new TreeMap<>();
    
    int sperrKatNi = getInt("SperrKatNi");
    if (sperrKatNi > 0) {
      if (doSperrKat == null)
        register(doSperrKat = new DoSperrKat(getConnection()));
      doSperrKat.load(sperrKatNi);
      return sessionResources.getAppResStr("gesperrt") +
              ": " + doSperrKat.getText("SperrKatBz");
    }
    
    if (! DoMedArt.isPhysical(getText(A.MEDART_KB))) {
      return "";
    }
    
    if (doAusl1 == null)
      register(doAusl1 = new DoAusl(getConnection()));
    createDoMedienIfNull();
    String itemState = "";
    String noGroupItem = "";
    
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi, NichtVfNi", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        nbrOfMedia++;
        int nichtVfNi = doMedien.getInt("NichtVfNi");
        if (nichtVfNi > 0) {
          if (! itemState.equals("")) {
            if (newLineEachUser) {
              itemState += "\n";
            } else {
              itemState += " / ";
            }
          }
          if (doNichtVf == null)
            register(doNichtVf = new DoNichtVf(getConnection()));
          synchronized (doNichtVf) {
            doNichtVf.load(nichtVfNi);
            itemState += sessionResources.getAppResStr("nicht_verleihbar") + 
                    ": " + doNichtVf.getText("NichtVfBz");
          }
        } else {
          if (doAusl1.load(doMedien.getInt("MedienNi"))) {
            if (! itemState.equals("")) {
              if (newLineEachUser) {
                itemState += "\n";
              } else {
                itemState += " / ";
              }
            }
            itemState += sessionResources.getAppResStr("verliehen");
            if (isLendingPersonToShow(groupId) || loanGroupToShow) {
              if (doLeser == null)
                register(doLeser = new DoLeser(getConnection(), edocd));
              doLeser.load(doAusl1.getInt("LeserNi"), "LeserNi, AkademGrad, Vorname, Nachname, AuslGruNi");
              String auslGruBz = null;
              if (doLeser.getInt("AuslGruNi") > 0) {
                if (doAuslGru == null)
                  register(doAuslGru = new DoAuslGru(getConnection()));
                doAuslGru.load(doLeser.getInt("AuslGruNi"));
                auslGruBz = doAuslGru.getText("AuslGruBz");
              } else if (isLendingPersonToShow(groupId)) {
                // Readers without a loan group are collected by name, but only when borrowers may
                // be shown. They reappear after the group summary.
                if (! "".equals(noGroupItem))
                  noGroupItem += ", ";
                noGroupItem += doLeser.getTitledFullName();
              }
              if (isLendingPersonToShow(groupId)) {
                itemState += " " + sessionResources.getAppResStr("an") + 
                        " " + doLeser.getTitledFullName();
                if (auslGruBz != null) 
                  itemState += " (" + auslGruBz + ")";
              }

              if (loanGroupToShow && auslGruBz != null) {
                Integer amount = groupAmount.get(auslGruBz);
                if (amount == null) {
                  amount = 1;
                } else {
                  amount++;
                }
                groupAmount.put(auslGruBz, amount);
              }
            }
            itemState += " " + sessionResources.getAppResStr("bis") + 
                    " " + new DateString(sessionResources.getLocale(), 
                          doAusl1.getDate("Rueckgabe")).getEditableDateStringShort();
          } else {
            countAvailable++;
          }
        }
      }
      doMedien.closeQuery();
    }

    // Per-copy text longer than 200 characters is replaced by a per-group summary such as
    // "verliehen an G1 (2), G2 (1)" when at least one group was counted. That summary drops
    // not-available entries and due dates.
    if (loanGroupToShow && groupAmount.size() > 0 && itemState.length() > 200) {
      boolean first = true;
      Iterator<Map.Entry<String, Integer>> it = groupAmount.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Integer> entry = it.next();
        if (first) {
          lendState.append(sessionResources.getAppResStr("verliehen") +
                " " + sessionResources.getAppResStr("an") + " ");
        } else {
          lendState.append(", ");
        }
        lendState.append(entry.getKey());
        lendState.append(" (" + entry.getValue() + ")");
        first = false;
      }
      if (! "".equals(noGroupItem)) {
        lendState.append(", " + noGroupItem);
      }
    } else {
      lendState.append(itemState);
    }

    // With no copies, everything built so far is discarded for the "no copy" message. For media
    // type StaticShortDescriptions[5] the method returns "" without loan-code or reservation
    // parts.
    if (nbrOfMedia == 0) {
      if (getText("MedArtKb").equals(DoMedArt.StaticShortDescriptions[5]))
        return "";
      lendState = new StringBuilder();
      lendState.append(sessionResources.getAppResStr("Kein_Exemplar_vorhanden"));
    }

    // The available count is moved to the front, and the previously built text follows it after
    // the separator.
    if (countAvailable > 0) {
      String afterAvailable = lendState.toString();
      if (countAvailable == 1) {
        lendState = new StringBuilder();
        lendState.append(sessionResources.getAppResStr("verleihbar"));
      } else {
        lendState = new StringBuilder();
        lendState.append(countAvailable + " " + sessionResources.getAppResStr("verleihbar"));
      }
      if (! afterAvailable.equals("")) {
        if (newLineEachUser) {
          lendState.append("\n");
        } else {
          lendState.append(" / ");
        }
      }
      lendState.append(afterAvailable);
    }

    // Loans made by loan code are counted through getAuslKCount and appended with their own
    // localized label.
    int countLC = getAuslKCount();
    if (countLC > 0) {
      if (! lendState.equals("")) {
        if (newLineEachUser) {
          lendState.append("\n");
        } else {
          lendState.append(" / ");
        }
      }
      lendState.append(countLC + " " + sessionResources.getAppResStr("verliehen_per_Leih-Code"));
    }

    switch (getReservationCount()) {
      case 0:
        break;
      case 1:
        lendState.append(" / 1 " + sessionResources.getAppResStr("Vormerkung"));
        break;
      default:
        lendState.append(" / " + nbrOfReservations + " " + sessionResources.getAppResStr("Vormerkungen"));
        break;
    }
    return lendState.toString();
  }

	/**
	 * Formats the condition histogram in ascending Zustand order, e.g. {0→2, 5→1} gives "0 (2), 5
	 * (1)".
	 */
	public String getMedienZustaendeString() {
		String result = "";
		TreeMap<Integer, Integer> zustaende = getMedienZustaende();

		Iterator<Map.Entry<Integer, Integer>> it = zustaende.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			if (result.length() > 0) {
				result += ", ";
			}
			result += String.valueOf(entry.getKey()) + " (" + entry.getValue() + ")";
		}
		
		return result;
	}
	
	/**
	 * Maps each Zustand value of the record's copies to the number of copies having it.
	 */
	public TreeMap<Integer, Integer> getMedienZustaende() {
		TreeMap<Integer, Integer> result = new TreeMap<>();
		createDoMedienIfNull();
		synchronized (doMedien) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doMedien);
			wc.append(A.KATALOG_NI, getIdentifyValueInt());
      doMedien.select("Zustand", wc);
			while (doMedien.nextRow()) {
        Integer zustand = doMedien.getInt("Zustand");

        Integer amount;
        if ((amount = result.get(zustand)) != null) {
					amount++;
				} else {
					amount = 1;
				}
        result.put(zustand, amount);
			}
			doMedien.closeQuery();
		}
		return result;
	}
  
  public int getLendingSum() {
    createDoMedienIfNull();
    return doMedien.getLendingSumForKatalog(getIdentifyValueInt());
  }

  /**
   * Borrowers are shown when SHOW_LENDING_PERSON is "true", or when it is "staffonly" and groupId
   * sorts at or before "5" as a string. Example: "3" passes, "7" fails, and "10" passes because
   * strings compare character by character.
   */
  private boolean isLendingPersonToShow(String groupId) {
    String parmShowLendingPerson = Parameter.getInstance().getValue(Parameter.SHOW_LENDING_PERSON);
    return "true".equals(parmShowLendingPerson) ||
    	   "staffonly".equals(parmShowLendingPerson) && groupId.compareTo("5") <= 0;
  }
  
  /**
   * Lists each reserving reader as "<titled name> (<AusweisId>)", joined by " / ".
   */
  public String getReservations() {
    String result = "";
    if (doVormerkung == null)
      register(doVormerkung = new DoVormerkung(getConnection()));
    if (doLeser == null) {
      register(doLeser = new DoLeser(getConnection(), edocd));
    }
    synchronized (doVormerkung) {
      doVormerkung.select("KatalogNi", getWcCurrent(doVormerkung));
      while (doVormerkung.nextRow()) {
        doLeser.load(doVormerkung.getInt("LeserNi"));
        if (result.length() > 0)
          result += " / ";
        result += doLeser.getTitledFullName() + " (" + doLeser.getText("AusweisId") + ")";
      }
      doVormerkung.closeQuery();
    }
    
    return  result;
  }
  
  /**
   * Recounts the reservations by iterating the rows, and stores the result in nbrOfReservations,
   * which getNbrOfAvailableMedia and the lend-state texts read afterwards.
   */
  public int getReservationCount() {
    nbrOfReservations = 0;
    if (doVormerkung == null)
      register(doVormerkung = new DoVormerkung(getConnection()));
    synchronized (doVormerkung) {
      doVormerkung.select("KatalogNi", getWcCurrent(doVormerkung));
      while (doVormerkung.nextRow()) {
        nbrOfReservations++;
      }
      doVormerkung.closeQuery();
    }
    return  nbrOfReservations;
  }
  
  /**
   * Copies minus those with a loan. Unlike getNbrOfAvailableMedia, it subtracts neither
   * not-lendable copies nor reservations. Example: 4 copies, 1 lent and 1 not lendable but unlent
   * give 3.
   */
  public int getAvailableCount() {
    int nbrOfMedia = 0;
    int countLend = 0;
    if (doAusl1 == null)
      register(doAusl1 = new DoAusl(getConnection()));
    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi, NichtVfNi", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        nbrOfMedia++;
        if (doAusl1.load(doMedien.getInt("MedienNi"))) {
          countLend++;
        }
      }
      doMedien.closeQuery();
    }
    return  nbrOfMedia - countLend;
  }
  
  public String getAmountOverview(SessionResources sessionResources) {
    return getAmountOverview(sessionResources, false);
  }
  
  /**
   * Gives the totals first, then one part per location when SAVE_LOCATION is set. For each
   * location, retrieveLendState refills the counters with a location filter and stamps the current
   * key. The following getNbrOfAvailableMedia call therefore does not recount, and it uses the
   * location counts minus the record-wide reservation count.
   */
  public String getAmountOverview(SessionResources sessionResources, boolean renewInAnyCase) {
    analyzeLendState(renewInAnyCase);
    int available = getNbrOfAvailableMedia();
    int lends = getNbrOfLends();

    String result = nbrOfMedia + " " + sessionResources.getAppResStr("Exemplare") + ", " + 
              available + " " + sessionResources.getAppResStr("verfuegbar") + ", " + 
              lends + " " + sessionResources.getAppResStr("verliehen");
    
    if (Parameter.getInstance().getValueAsBoolean(Parameter.SAVE_LOCATION)) {
      DoStandort doStandort = new DoStandort();
      doStandort.select("*");
      while (doStandort.nextRow()) {
        // The location filter adds StOrtNi to the usual KatalogNi condition, so only copies of
        // this record at that location are counted.
        WhereConditionForPrepStmts wc = getWcCurrent(doMedien);
        wc.append("StOrtNi", doStandort.getInt("StOrtNi"));
        retrieveLendState(wc);
        available = getNbrOfAvailableMedia();
        lends = getNbrOfLends();

        result += "; " + doStandort.getText("StOrtBz") + ": " + nbrOfMedia + " " + 
                sessionResources.getAppResStr("Exemplare") + ", " + 
                available + " " + sessionResources.getAppResStr("verfuegbar") + ", " + 
                lends + " " + sessionResources.getAppResStr("verliehen");
      }
      doStandort.closeQuery();
      doStandort.free();
      // The counters now hold the last location's figures, so the cache is marked stale.
      lastCompleteAnalyzedKatalogNi = 0;
    }

    return result;

  }
  
  /**
   * Joins place and publisher as "Ort: Verlag". An empty publisher leaves only the place, and an
   * empty place gives ": Verlag".
   */
  public String getVerlagKomplett() {
    String verlagComplete = getText("Verlagsort");
    String verlag = getText("Verlag");
    if (! verlag.equals("")) {
      verlagComplete += ": " + verlag;
    }
    return verlagComplete;
  }
  
/**
 * Returns the classmark, which includes by default two tiers.
 **/
  public String getSignature() {
    return(getSignature(2));
  }
	
   /**
 * Returns the classmark on an understandable medium level.
 **/
  public String getSignatureMedium() {
    return doKataAddOn.getSignatureMedium();
  }
	
/**
 * Returns the classmark on an understandable maximum level.
 **/
  public String getSignatureMax() {
    return doKataAddOn.getSignatureMax();
  }

  private String getSignature(int level) {
    return doKataAddOn.getSignature(level);
  }
  
  /**
   * 0 is true without a query. Otherwise reading stops at the amount-th copy, so large record sets
   * are not read completely.
   */
  public boolean hasGotItemsOrMore(int amount) {
    if (amount == 0)
      return true;
    boolean result = false;
    int count = 0;
    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi", getWcCurrent(doMedien));
      while (doMedien.nextRow()) {
        if (++count >= amount) {
          result = true;
          break;
        }
      }
      doMedien.closeQuery();
      return result;
    }
  }
  
  public HintContainer getDeletionHindrance(Identifier identifier) {
    return getDeletionHindrance(identifier, false);
  }
  
  /**
   * Collects the reasons this record cannot be deleted. It includes each copy's own hindrances
   * (bypassLoan is passed on), loans by loan code unless bypassLoan is set, and sales entries when
   * the invoice module is active.
   */
  public HintContainer getDeletionHindrance(Identifier identifier, boolean bypassLoan) {
    HintContainer hc = new HintContainer();
    createDoMedienIfNull();
    synchronized (doMedien) {
      doMedien.select("MedienNi, KatalogNi", new WhereConditionForPrepStmts(A.KATALOG_NI, identifier));
      while (doMedien.nextRow()) {
        hc.addHint(doMedien.getDeletionHindrance(doMedien.getIdentifier(), bypassLoan));
      }
      doMedien.closeQuery();
    }

    if (! bypassLoan) {
      if (doAuslK == null) { 
        register(doAuslK = new DoAuslK(getConnection()));
      }
      if (doAuslK.contains("KatalogNi", identifier)) {
        hc.addHint(R.getString("Leih-Code"));
      }
    }
    
    if (Global.isInvoiceModuleOrCloud()) {
        if (doKauf == null) 
          register(doKauf = new DoKauf(getConnection()));
        if (doKauf.contains("KatalogNi", identifier)) 
          hc.addHint(R.getString("Kauf-Code"));
    }
    
    return hc;
  }
  
  /**
   * Builds one Author per non-blank main author plus one per ";"-separated secondary entry. The
   * array is sized first and filled in that order.
   */
  public Author[] getAuthors() {
    String author = getText("Autor");
    String ne = getText("NebenEintr");
    int nbrOfAuthors = 0;
    if (author.trim().length() > 0)
      nbrOfAuthors++;
    String[] neElements = StringFunctions.getElements(ne, ";");
    nbrOfAuthors += neElements.length;
    Author[] authors = new Author[nbrOfAuthors];
    int index = -1;
    if (author.trim().length() > 0)
      addAuthor(author, authors, ++index);
    for (int i = 0; i < neElements.length; i++) {
      addAuthor(neElements[i], authors, ++index);
    }
    return authors;
  }
  
  /**
   * Splits on ",": two or more parts pass the first two parts, one part passes it alone, and no
   * part creates an empty author. Zero parts and more than two parts are logged at debug level,
   * and parts after the second are dropped.
   */
  private void addAuthor(String author, Author[] authors, int index) {
    String[] names = StringFunctions.getElements(author, ",");
    if (names.length >= 2) {
      authors[index] = new Author(names[0], names[1]);
    }
    if (names.length == 1) {
      authors[index] = new Author(names[0]);
    }
    if (names.length == 0) {
      authors[index] = new Author("");
      Logger.getInstance().debug(getClass(), "What's author " + author + "?");
    }
    if (names.length > 2) {
      Logger.getInstance().debug(getClass(), "What's author " + author + "?");
    }
  }
  
  /**
   * Keeps the keyword-chain table in step with edits, and does nothing when the keyword text is
   * unchanged. Keywords are split into lines, or on ";" and newlines, depending on the
   * isCatchwordNewLine parameter.
   */
  private void checkSchlagwortketten() {
    if (getWorkedOnText("Schlagwort").equals(getText("Schlagwort"))) {
      return;
    }
    String[] schlwOri;
    String[] schlwWorkedOn;
    if (Parameter.getInstance().isCatchwordNewLine()) {
      schlwOri = StringFunctions.getStringLines(getText("Schlagwort"));
      schlwWorkedOn = StringFunctions.getStringLines(getWorkedOnText("Schlagwort"));
    } else {
      schlwOri = getCatchwords(getText("Schlagwort"));
      schlwWorkedOn = getCatchwords(getWorkedOnText("Schlagwort"));
    }
    for (int i = 0; i < schlwOri.length; i++) {
      boolean found = false;
      for (int j = 0; j < schlwWorkedOn.length; j++) {
        if (schlwWorkedOn[j].equals(schlwOri[i])) {
          found = true;
          break;
        }
      }
      // A removed keyword's chain is deleted only if no other catalog row's SchlagwSF contains it
      // as a whole word. Rows are compared by KatalogNi, so this record is excluded. SQL errors
      // are logged and do not stop the save.
      if (! found) {
        try {
            try (PreparedStatement ps = getConnection().prepareStatement("select count(KatalogNi) from Katalog where (" + 
                  WhereCondition.getEntireWordCondition("SchlagwSF", schlwOri[i], " ;\n") +
                ") and KatalogNi <> " + getIdentifyValueInt());
                 ResultSet rs = ps.executeQuery()) {
              if (rs.next()) {
                if (rs.getInt(1) == 0) {
                  if (doSchlagwKet == null)
                    register( doSchlagwKet = new DoSchlagwKet(getConnection()));
                  doSchlagwKet.delete(new Identifier(schlwOri[i]));
                }
              }
            }
        } catch (SQLException e) {
          Logger.getInstance().error(getClass(), e);
        }
      }
    }
    
    for (int i = 0; i < schlwWorkedOn.length; i++) {
      boolean found = false;
      for (int j = 0; j < schlwOri.length; j++) {
        if (schlwOri[j].equals(schlwWorkedOn[i])) {
          found = true;
          break;
        }
      }
      // An added keyword is cut to the column length and stored as a new chain only if loading it
      // finds no row, so duplicates are not inserted.
      if (! found) {
        if (doSchlagwKet == null)
          register( doSchlagwKet = new DoSchlagwKet(getConnection()));
        // newRow is called first so the column length can be read from the chain object.
        if (schlKetLen == 0) {
          doSchlagwKet.newRow();
          schlKetLen = doSchlagwKet.getColumnLength("SchlagwKet");
        }
        String schlKet = schlwWorkedOn[i];
        if (schlKet.length() > schlKetLen)
          schlKet = schlKet.substring(0, schlKetLen);
        if (! doSchlagwKet.load(schlKet)) {
          doSchlagwKet.newRow();
          doSchlagwKet.setSchlagwortkette(schlKet);
          doSchlagwKet.save();
        }
      }
    }
  }
  
  /**
   * Splits on ";" and newlines and trims each part. StringTokenizer skips empty tokens, so "a;
   * b;\nc" gives ["a", "b", "c"].
   */
  private String[] getCatchwords(String cwArea) {
    StringTokenizer tokenizer = new StringTokenizer(cwArea, ";\n", false);
    int size = tokenizer.countTokens();
    String[] result = new String[size];
    int i = -1;
    while(tokenizer.hasMoreTokens()) {
      result[++i] = tokenizer.nextToken().trim();
    }
    return result;
  }
  
  /**
   * Returns the author unchanged when it is null, has no space, contains a comma, or does not
   * split into exactly two words. Otherwise it is swapped only if no catalog AutorSF starts with
   * its search form. Example: "X Y" with no match becomes "Y, X".
   */
  public String correctAuthor(String author) {
    if (author == null)
      return author;
    
    				// don't change corporations
    if (author.indexOf(" ") < 0)
      return author;
    
        // it's probably "last name, first name"
    if (author.indexOf(",") >= 0)
      return author;
    
    StringTokenizer tok = new StringTokenizer(author, " ");
    
    if (tok.countTokens() != 2)
      return author;

    boolean hasResults;
    // The query runs on this object's own cursor, so it is held under its lock.
    synchronized (this) {
      WhereCondition wc = new WhereCondition(this);
      wc.append("AutorSF", StringFunctions.getSearchValue(author) + "%");
    
      select("KatalogNi", wc);
      hasResults = nextRow();
      closeQuery();
    }

    if (hasResults)
      return author;

    String firstName = tok.nextToken();
    String lastName = tok.nextToken();

        // exchange first and last name 
    return lastName + ", " + firstName;
  }
  
  /**
   * Assigns the next number within a class when SignFort is empty and SystemId is set. Every
   * stored SignFort of that SystemId is parsed as a number and truncated, and non-numeric values
   * count as 0. Example: "3", "7.9" and "x" give a maximum of 7, so "8" is set. Without matches,
   * "1" is set.
   */
  public void setClassMarkCounterIfApplicable() {
    String systemId = getWorkedOnText(A.SYSTEMID);
    String signFort = getWorkedOnText(A.SIGNFORT);
    
    if ((signFort == null || signFort.length() == 0) && systemId != null && systemId.length() > 0) {
      int maxVal = 0;
      if (doKata2 == null) {
        register(doKata2 = new DoKata(edocd));
      }
      WhereCondition wc = new WhereCondition(doKata2);
      wc.append(A.SYSTEMID, systemId);
      synchronized (doKata2) {
        doKata2.select(A.SIGNFORT.getFieldName(), wc);
        while (doKata2.nextRow()) {
          String signFort2 = doKata2.getText(A.SIGNFORT);
          int val = 0;
          try {
            double valDouble = Double.parseDouble(signFort2);
            val = (int)valDouble;
          } catch (NumberFormatException nfe) {
          }
          
          if (val > maxVal) {
            maxVal = val;
          }
        }
        doKata2.closeQuery();
      }
      setText(A.SIGNFORT, Integer.toString(maxVal + 1));
    }
  }
 
  /**
   * The add-on's query is closed first, then this object's own.
   */
  public void closeQuery() {
    doKataAddOn.closeQuery();
    super.closeQuery();
  }
	
	/**
	 * Deletes the given record in recovery mode, which skips removing files and loan history and
	 * skips unlinking courses.
	 */
	public boolean deleteDueToRecovery(Identifier identifier) {
		setIdentifier(identifier);
		return delete(true);
	}
  
  /**
   * @inheritDoc
   **/
  public boolean delete() {
		return delete(false);
	}

	/**
	 * Copy-removal objects (DoMedienAbg instances) only drop their files and loan history, and
	 * only outside recovery. Catalog records are reloaded first, then their dependent rows are
	 * removed before the base delete.
	 */
	private boolean delete(boolean recovery) {
		if (this instanceof lib.data.DoMedienAbg) {
			if (!recovery) {
				if (doKatDatei == null)
					register( doKatDatei = new DoKatDatei(getConnection()));
				doKatDatei.deleteAllForKatalog(getIdentifyValueInt());
			
				if (doAuslHist == null)
					register( doAuslHist = new DoAuslHist(getConnection()));
				doAuslHist.deleteAllForMedia(getInt("MedienNi"));
			}
		} else {
			// Reloads the record so getIdentifyValueInt and the row values used by createEntry
			// match the stored row.
			load(getIdentifier());
			if (writeReduction) {
				if (doMedienAbg == null)
					register( doMedienAbg = new DoMedienAbg(getConnection(), edocd));
				createDoMedienIfNull();
				// Copies are deleted with the record, and a removal entry for the record itself is
				// written only when no copy was deleted.
				if (doMedien.deleteWithKatalog(getIdentifyValueInt()) == 0)
					doMedienAbg.createEntry(this);
      }

      if (doKatPending == null)
        register( doKatPending = new DoKatPending(getConnection()));
      doKatPending.deleteWithKatalog(getIdentifyValueInt());
			
      if (doVormerkung == null)
        register( doVormerkung = new DoVormerkung(getConnection()));
      doVormerkung.deleteAllForKatalog(getIdentifyValueInt());
				
      if (doLeserBuchInfo == null)
        register( doLeserBuchInfo = new DoLeserBuchInfo(getConnection()));
      doLeserBuchInfo.deleteAllForKatalog(getIdentifyValueInt());

      if (doKataNutz == null)
        register( doKataNutz = new DoKataNutz(getConnection()));
      doKataNutz.deleteAllForKatalog(getIdentifyValueInt());
      
			if (doKataDupl == null) 
				register( doKataDupl = new DoKataDupl(getConnection()));
			doKataDupl.deletelForKatalogNi(getIdentifyValueInt());
			
      if (doKatAuslgru == null)
        register( doKatAuslgru = new DoKatAuslgru(getConnection()));
      doKatAuslgru.deleteAllForKatalog(getIdentifyValueInt());
			
			if (doLizenz == null)
        register( doLizenz = new DoLizenz(getConnection()));
			// Licences are kept but detached by setting their KatalogNi to 0 and saving each one.
			synchronized (doLizenz) {
				WhereCondition wc = new WhereCondition(doLizenz);
				wc.append(A.KATALOG_NI, getIdentifyValueInt());
				doLizenz.select(wc);
				while (doLizenz.nextRow()) {
					doLizenz.setInt(A.KATALOG_NI, 0);
					doLizenz.save();
				}
				doLizenz.closeQuery();
			}
			
		}
		boolean result = super.delete();
		// Courses are unlinked only after the record row was removed successfully, and never in
		// recovery mode.
		if (result && ! recovery) {
			if (doKataKurse == null)
				register(doKataKurse = new DoKataKurse(getConnection()));
			doKataKurse.unlinkAllKurse(this.getIdentifier());
		}
    return result;
  }
	
  /**
   * Creates the shared copy cursor once and attaches a listener. Inserts or deletes reported by it
   * reset the cache key to 0, so the next counter read recounts. Other change types leave the
   * cache valid.
   */
  private DoMedien createDoMedienIfNull() {
    if (doMedien == null) {
      register(doMedien = new DoMedien(getConnection(), edocd));
      doMedien.addDataChangeListener(medienDataChangeListener = new DataChangeListener() {
        public void dataChangePerformed(DataChangedEvent e) {
          if (e.getMode() == DataChangedEvent.INSERT || e.getMode() == DataChangedEvent.DELETE) {
            lastCompleteAnalyzedKatalogNi = 0;
          }
        }
      });
    }
    return doMedien;
  }
  
  /**
   * Condition "KatalogNi = current key" for any data object that has that column.
   */
  private WhereConditionForPrepStmts getWcCurrent(DataObject dataObject) {
    WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(dataObject);
    wc.append(A.KATALOG_NI, getIdentifyValueInt());
    return wc;
  }
  
  /**
   * Detaches the listener before the base free, so the DoMedien object no longer calls back into
   * this one.
   */
  public void free() {
    if (doMedien != null && medienDataChangeListener != null)
      doMedien.removeDataChangeListener(medienDataChangeListener);
		if (doKataAddOn != null)
			doKataAddOn.free();
    super.free();
  }
	
	/**
	 * Uses the key value currently loaded in this object.
	 */
	public DoKataDupl.KataDuplVector getDuplicateKatNis(Boolean forceOwnKatni) {
		return getDuplicateKatNis(getInt(A.KATALOG_NI), forceOwnKatni);
	}
	
	public DoKataDupl.KataDuplVector getDuplicateKatNis() {
		return getDuplicateKatNis(getInt(A.KATALOG_NI), false);
	}
	
  public DoKataDupl.KataDuplVector getDuplicateKatNis(Identifier identifier, Boolean forceOwnKatni) {
		return getDuplicateKatNis(identifier.getIntIdentifier(), forceOwnKatni);
	}
	
	public DoKataDupl.KataDuplVector getDuplicateKatNis(Identifier identifier) {
		return getDuplicateKatNis(identifier.getIntIdentifier(), false);
	}
	
	/**
	 * Delegates to DoKataDupl. forceOwnKatni is passed through unchanged.
	 */
	public DoKataDupl.KataDuplVector getDuplicateKatNis(int katNi, Boolean forceOwnKatni) {
		if (doKataDupl == null)
				register(doKataDupl = new DoKataDupl(edocd));
		return doKataDupl.getDuplicateKatNis(katNi, forceOwnKatni);
	}
	
	/**
	 * Lists possible duplicates as "Titel (ISBN: …)" joined by ", ". In insert mode, or when the
	 * duplicate condition is empty, it returns "" before any query runs.
	 */
	public String getDuplicateHint(SessionResources sessionResources) {
		if (getMode() == MODE_INSERT)
			return "";
		StringBuilder result = new StringBuilder();
		if (doKata2 == null)
			register (doKata2 = new DoKata(edocd));
		WhereCondition wc = getDuplicateWhereClause(doKata2);
		if (wc.toString().isEmpty()) {
			return "";
		}
		synchronized(doKata2) {
			doKata2.select(wc);
			while (doKata2.nextRow()) {
					result.append(doKata2.getText("Titel"));
					result .append(" (ISBN: ");
					result.append(doKata2.getText("ISBN"));
					result.append("), ");
			}
			doKata2.closeQuery();
		}
		// Removes the final ", "; if the select found no rows, "" is returned.
		if (result.length() == 0)
			return "";
		return result.substring(0, result.length() - 2);
	}
	
	/*
	 * Useful only if opposed DO has attribute "KatalogNi"!
	 **/
	public WhereCondition getDuplicateWhereClause(DataObject dObject) {
		return getDuplicateWhereClause(dObject, false);
	}
	
	/*
	 * Apply only for the other DataObject holding KatalogNi
	 **/
	public WhereCondition getDuplicateWhereClause(DataObject dObject, Boolean forceOwnKatni) {
		// ORs together one key condition per duplicate found. With no duplicates the condition
		// stays empty, which getDuplicateHint tests via toString().
		WhereCondition wc = new WhereCondition(dObject);
		DoKataDupl.KataDuplVector dupVector = getDuplicateKatNis(forceOwnKatni);
		for (DoKataDupl.KatDuplBuffer k : dupVector) {
				wc.appendOr(A.KATALOG_NI.getFieldName(), k.KatNi.intValue());
		}
		return wc;
	}
	
}
