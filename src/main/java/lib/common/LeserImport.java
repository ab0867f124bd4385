/*
 * Imports reader records from a delimited text file into the reader table and can then compare
 * that table against what was imported. The header row is mapped to 1-based column positions in a
 * ColumnPointer. Each data row is matched to an existing reader or gets a new one, is filled from
 * the mapped columns (creating missing group, class, branch, block and course rows on the way) and
 * is saved, and its identifier goes into importedIDs. The path-based importSchueler reads
 * schuelerEncoding, which checkSchuelerFile(String, String) sets, so that check must run first.
 * determineNotMatched needs a finished import, and its lists feed deleteNotMatched and
 * resetReturnDate.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.io.TextFile;
import de.lorvatra.util.Crypt;
import de.lorvatra.util.DateString;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Date;
import java.util.Iterator;
import java.util.Vector;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoBilingual;
import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.DoLeserKurse;
import lib.data.DoSperrung;
import lib.data.DoZweig;

/**
 * Defines basic functionality to import catalogue file with user data
 * for Buecherfuchs. Must be extended by appropriate import or compare 
 * class.
 */
public abstract class LeserImport extends CSVImport {

  /**
   * Choices for identifyType. They decide which extra filter determineNotMatched adds and how each
   * proposed deletion is labelled.
   */
  public static final int IDENTIFIED_BY_AUSWEISID = 0;
  public static final int IDENTIFIED_BY_NAME = 1;
  public static final int IDENTIFIED_BY_EXTERNAL_ID = 2;

  /** defines the data columns in source file */
  protected static class ColumnPointer {
    /**
     * Each field is a 1-based column position in the source file. Zero means the column was not
     * found, and every consumer tests for a value above zero before reading.
     */
    int colId = 0;
    int colAusweisId;
    int colInstitution = 0;
    int colNachname = 0;
    int colVorname = 0;
    int colPLZ = 0;
    int colOrt = 0;
    int colOrtsteil = 0;
    int colPLZOrt = 0;
    int colStrNr = 0;
    int colStrasse = 0;
    int colHausnummer = 0;
    int colFon = 0;
    int colFax = 0;
    int colEmail = 0;
    int colEmailGesch = 0;
    int colErBeEmail = 0;
    int colErBeEmail2 = 0;
    int colGesc = 0;
    int colGeburtsdatum = 0;
    int colPasswort = 0;
    int colLeserGruppe = 0;
    int colKlasse = 0;
    int colJahrgang = 0;
    int colFremdsprache1 = 0;
    int colFremdsprache2 = 0;
    int colFremdsprache3 = 0;
    int colFremdsprache4 = 0;
    int colReligion = 0;
    int colErBeNanam = 0;
    int colErBeVornam = 0;
    int colErBeSex = 0;
    int colZweig = 0;
    int colBilingual = 0;
    int colSperrung = 0;
    int colAkademGrad = 0;
    int colAmtsbezeichnung = 0;
    int colKurs = 0;
    int colKuerzel = 0;
    int colImage = 0;
    int colFolgeklasse = 0;
    int colFolgejahrgang = 0;
    int colBuchsatz = 0;

    /**
     * Stays null unless a "Kurs" header is seen. In that case it holds that one column position.
     */
    int [] columnsKurse;
  }

  /**
   * Private and only set here, so in the code shown determineNotMatched always takes the
   * external-id branch when labelling rows.
   */
  private int identifyType = IDENTIFIED_BY_EXTERNAL_ID;
  /**
   * The minimum number of header cells getColumnPointer reads. This lets empty header cells within
   * the first columns be skipped without stopping the scan.
   */
  protected int maxColCheck = 50;
  /**
   * Filled by checkSchuelerFile(String, String) and used to reopen the file in
   * importSchueler(String, boolean) and getBaseLeser.
   */
  protected String schuelerEncoding;
  protected String kursEncoding;
  protected String kursZOEncoding;
  protected String ausweisEncoding;
  protected String erzieherEncoding;
  protected boolean crossover;
  /**
   * When above zero, saveImportedLeser writes this group onto every saved reader. Because that
   * happens after matchDataRow, it overrides any group taken from a Lesergruppe column.
   */
  protected int leserGruNi;
  /**
   * Counts readers saved by saveImportedLeser and is reported by getImportInformation.
   */
  protected int readerImportCounter;
  /**
   * Remembers the option passed to the latest determineNotMatched call, even when that call
   * returned early.
   */
  private String lastOption = "A";
  /**
   * Put in front of non-empty card numbers in matchDataRow. An empty card number gets no prefix.
   */
  protected String ausweisPrefix = "";
  /**
   * Only set by importSchueler(String, String). While it is null, image columns are ignored.
   */
  protected String imageDirectory;

  protected DoLeser doLeser;
  protected DoLeserGru doLeserGru;
  protected DoAuslGru doAuslGru;
  protected DoZweig doZweig;
  protected DoBilingual doBilingual;
  protected DoAusl doAusl;
  protected DoSperrung doSperrung;
  protected DoKurse doKurse;
  protected DoLeserKurse doLeserKurse;

  /**
   * Comma-joined list of German header names that setColumnIndex did not recognise. It is only
   * logged.
   */
  private String unknownColumns;
  /**
   * Identifiers of every reader saved in this import. determineNotMatched skips these, so anything
   * missing from here counts as not matched.
   */
  protected Vector<Identifier> importedIDs = new Vector<Identifier>();
  /**
   * Readers that determineNotMatched found unmatched and deletable. The matching info vector holds
   * human-readable lines that start with header text.
   */
  private Vector<Identifier> toDeleteIds = new Vector<Identifier>();
  private Vector<String> toDeleteInfo = new Vector<String>();
  /**
   * Readers that are unmatched but may not be deleted. resetReturnDate works through these.
   */
  private Vector<Identifier> notToDeleteIds = new Vector<Identifier>();
  private Vector<String> notToDeleteInfo = new Vector<String>();

  /**
   * Creates and registers the reader, reader-group and class data objects in silent-update mode.
   * The remaining data objects are created lazily in matchDataRow and resetReturnDate, only when a
   * column or action needs them.
   */
  public LeserImport(ExtendedSessionResources esd) {
    super(esd);

    Logger.getInstance().debug(getClass(), "initializing reader import");

    register(doLeser = new DoLeser(esd));
    doLeser.setSilentUpdate(true);
    register(doLeserGru = new DoLeserGru(esd));
    doLeserGru.setSilentUpdate(true);
    register(doAuslGru = new DoAuslGru(esd));
    doAuslGru.setSilentUpdate(true);
  }
  
  /** Defines mandatory columns. Must be overwritten if necessary in child classes. */
  protected String [][] getSchuelerMandatory() {
    // No mandatory columns in this base class. The null is passed on to checkFile and getMessage.
    return null;
  }

  public void setCrossover(boolean crossover) {
    this.crossover = crossover;
  }

  public void setAusweisPrefix(String ausweisPrefix) {
    this.ausweisPrefix = ausweisPrefix;
  }

  public void setLeserGru(int leserGruNi) {
    this.leserGruNi = leserGruNi;
  }

  /**
   * Returns null when the check passes, otherwise the message of the NoDataFoundException. Unlike
   * the path variant, this one does not record an encoding.
   */
  public String checkSchuelerFile(BufferedReader bure) {
    String result = null;
    try {
      checkFile(bure, getSchuelerMandatory());
    } catch (NoDataFoundException es) {
      result = es.getMessage();
    }
    return result;
  }

  /**
   * @param filePath is the absolute path to the imported file
   * 
   * @return information on error cases 
   */
  public String checkSchuelerFile(String filePath, String charsetName) {
    String result = null;
    try {
      // The charset found by the check is kept for the later path-based import. Without this call,
      // schuelerEncoding stays null.
      schuelerEncoding = checkFileReturnCharset(filePath, getSchuelerMandatory(), charsetName);
    } catch (NoDataFoundException es) {
      result = es.getMessage();
    }
    return result;
  }

  public void importSchueler(BufferedReader bure) throws NoDataFoundException {
    // Guesses the delimiter from the same reader and then imports through the one-argument
    // overload, so the id column never fills AusweisId.
    char delimiter = guessDelimiter(bure);
    importSchueler(new DataTextObjectWithDelimiter(bure, delimiter, true));
  }

  /**
   * @param filePath is the absolute path to the imported file
   * @param imageDirectory is the absolute path to contained images
   * @throws NoDataFoundException
   */
  public void importSchueler(String filePath, String imageDirectory) throws NoDataFoundException {
    // Stores the image directory before importing, so that matchDataRow can build picture paths
    // from an image column.
    this.imageDirectory = imageDirectory;
    importSchueler(filePath);
  }

  /**
   * @param filePath is the absolute path to the imported file
   * @throws NoDataFoundException
   */
  public void importSchueler(String filePath) throws NoDataFoundException {
    importSchueler(filePath, false);
  }
  
  /**
   * Opens the file twice. The first pass only reads the first line to guess the delimiter, and the
   * second opens it as data with the stored encoding and header handling.
   */
  public void importSchueler(String filePath, boolean useId) throws NoDataFoundException {

    Logger.getInstance().debug(getClass(), "begin main import using file " + filePath);

    // The first line is read as Cp1252 no matter which charset was detected. This pass is only
    // used to find the delimiter character.
    TextFile inputFile = new TextFile(filePath, "Cp1252");
    String line = "";
    if (inputFile.nextLine()) {
      line = inputFile.getLine();
    }
    // An empty file leaves line as "" here, so the delimiter is guessed from an empty string.
    char delimiter = guessDelimiter(line);
    inputFile.close();

    Logger.getInstance().debug(getClass(), "using delimiter " + delimiter);

    DataTextObjectWithDelimiter inp = 
    		new DataTextObjectWithDelimiter(filePath, delimiter, schuelerEncoding, true);

    // The finally block closes the data file even when the import throws, for example on missing
    // name columns.
    try {
      importSchueler(inp, useId);
    } finally {
      inp.close();
    }
  }

  protected void importSchueler(DataTextObjectWithDelimiter inp) throws NoDataFoundException {
    ColumnPointer cp = getColumnPointer(inp);
    // At least one of last name or first name must be mapped, or the import stops with a message
    // built from the mandatory columns.
    if (cp.colNachname == 0 && cp.colVorname == 0) {
      throw new NoDataFoundException(this, getMessage(getSchuelerMandatory()));
    }
    importSchuelerDetail(inp, cp);
  }

  protected void importSchuelerDetail(DataTextObjectWithDelimiter inp, ColumnPointer cp)
  throws NoDataFoundException {
    // Same as the three-argument form with useId false, so card numbers come only from a
    // card-number column.
    importSchuelerDetail(inp, cp, false);
  }

  /**
   * Same header check as the one-argument form, but it passes useId through so that the id column
   * can also become the card number.
   */
  protected void importSchueler(DataTextObjectWithDelimiter inp, boolean useId) throws NoDataFoundException {
    ColumnPointer cp = getColumnPointer(inp);
    if (cp.colNachname == 0 && cp.colVorname == 0) {
      throw new NoDataFoundException(this, getMessage(getSchuelerMandatory()));
    }
    importSchuelerDetail(inp, cp, useId);
  }

  protected void importSchuelerDetail(DataTextObjectWithDelimiter inp, 
  		ColumnPointer cp, boolean useId) throws NoDataFoundException {

    Logger.getInstance().debug(getClass(), "begin main import");

    String nachName;
    String vorName;
    Date gebDat;
    int pos;
    // With no evaluation limit, rows are read until the file ends or the import is cancelled.
    int limit = Integer.MAX_VALUE;

    // In evaluation mode, only as many readers as remain under the global maximum may be imported.
    // For example, a maximum of 100 with 97 existing readers gives a limit of 3, and a limit of 0
    // or less imports nothing.
    if (Global.isEvaluation()) {
      limit = Global.MAX_READER - Global.getInstance().getReaderCount();
      Logger.getInstance().info(getClass(), "import limit reduced to " + limit);
    }

    int counter = 0;

    // The cancel check and the counter come before nextRow, so no row is consumed once the limit
    // is reached. The counter also rises for rows later skipped for blank names, and those rows
    // use up the limit too.
    while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && ++counter <= limit && inp.nextRow()) {
      nachName = "";
      vorName = "";
      gebDat = null;

      if (cp.colNachname > 0) {
        nachName = inp.getText(cp.colNachname);
        // When this is a SchildNRWImport, everything from the first '#' on is cut off. "Meier#2"
        // becomes "Meier".
        if(this instanceof SchildNRWImport  && (pos = nachName.indexOf("#")) != -1) {
        	// this is special for SchildNRWImport 
        	nachName = nachName.substring(0, pos);
        }
      }
      if (cp.colVorname > 0) {
        vorName = inp.getText(cp.colVorname);
      }
      if (cp.colGeburtsdatum > 0) {
        gebDat = inp.getDate(cp.colGeburtsdatum);
      }
      // Rows with neither a last name nor a first name are skipped entirely. Nothing is created or
      // saved for them.
      if (nachName.length() == 0 && vorName.length() == 0) {
        continue;
      }

      // identifyUser leaves doLeser on the matching reader when it finds one. Otherwise a fresh
      // row with a newly allocated identifier is started, and the setters below fill whichever row
      // is current.
      if (!identifyUser(inp, cp)) {
        doLeser.newRowWithNextIdentifierAllocation();
      }

      if (cp.colNachname > 0) {
        doLeser.setText("Nachname", nachName);
        setStatusInformation(nachName);
      }
      if (cp.colVorname > 0) {
        doLeser.setText("Vorname", vorName);
      }
      if (gebDat != null) {
        doLeser.setDate("Geboren", gebDat);
      }

      Logger.getInstance().debug(getClass(), "importing " + nachName);

      // Copies all remaining mapped columns. This runs before the id handling below, so with useId
      // set the id column overwrites any card number set from a card-number column, and without
      // the prefix.
      matchDataRow(inp, cp);

      if (cp.colId > 0) {
        doLeser.setText("ExternId", inp.getText(cp.colId));
        if(useId) {
        	doLeser.setText("AusweisId", inp.getText(cp.colId));
        }
      } else {
        // without an id column the import class name marks the source
        doLeser.setText("ExternId", getClass().getSimpleName());
      }

      // Saves the row, applies the fixed reader group if one is set, and records the identifier
      // for the later comparison.
      saveImportedLeser();
    }
  }

  protected ColumnPointer getColumnPointer(DataTextObjectWithDelimiter inp) throws NoDataFoundException {
    // Consumes the first row as the header, so the caller's following nextRow calls start at the
    // first data row.
    ColumnPointer cp = new ColumnPointer();
    inp.nextRow();
    int columnIndex = 0;
    String headerField;
    // The non-short-circuit | means the increment and read happen on every pass. The loop goes on
    // while fewer than maxColCheck cells were checked or the latest header is non-empty. With 60
    // filled headers it reads up to column 61. With 10 headers it still reads columns 1 through
    // 51.
    while (columnIndex < maxColCheck | (headerField = inp.getText(++columnIndex).trim()).length() > 0) {
      // Empty header cells are skipped, but they do not end the scan while still under
      // maxColCheck.
      if (headerField != null && headerField.length() > 0) {
        setColumnIndex(headerField, columnIndex, cp);
      }
    }
    // Unknown headers are logged once per header scan as one comma-joined list.
    if (unknownColumns != null) {
      Logger.getInstance().info(getClass(), unknownColumns + " will not be included");
    }
    return cp;
  }

  protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
    // Header names are compared case-insensitively. Headers that are not German follow a much
    // shorter English list, and unknown English headers are ignored without being recorded.
    if (Global.isGerman()) {
      if (columnName.equalsIgnoreCase("Name")) {
        cp.colNachname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Nachname")) {
        cp.colNachname = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("name_1") && cp.colNachname == 0) {
      	cp.colNachname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Vorname")) {
        cp.colVorname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("name_2") && cp.colVorname == 0) {
      	cp.colVorname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Rufname") && cp.colVorname == 0) {
      	cp.colVorname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Geburtstag")) {
        cp.colGeburtsdatum = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Geburtsdatum")) {
        cp.colGeburtsdatum = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("dat_geburt")) {
        cp.colGeburtsdatum = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Passwort")) {
        cp.colPasswort = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Institution")) {
        cp.colInstitution = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("K\u00fcrzel")) {
        cp.colKuerzel = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("StrasseNr")) {
        cp.colStrNr = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Stra\u00dfeNr")) {
        cp.colStrNr = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Strae")) {
        cp.colStrNr = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("PLZ")) {
        cp.colPLZ = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Postleitzahl")) {
        cp.colPLZ = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Ort")) {
        cp.colOrt = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Ortsteil")) {
        cp.colOrtsteil = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("PLZOrt")) {
        cp.colPLZOrt = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Telefon")) {
        cp.colFon = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("VORWAHL/TELEFON")) {
        cp.colFon = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fax")) {
        cp.colFax = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("E-Mail (privat)")) {
        cp.colEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("EMail")) {
        cp.colEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("E-Mail")) {
        cp.colEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("E-Mail-Adresse")) {
        cp.colEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("EMailG")) {
        cp.colEmailGesch = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("E-MailG")) {
        cp.colEmailGesch = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Erziehungsberechtigte/r E-Mail")) {
        cp.colErBeEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("EZ E-MAIL")) {
        cp.colErBeEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("weitere/r Erziehungsberechtigte/r E-Mail")) {
        cp.colErBeEmail2 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Geschlecht")) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Geschlecht erweitert")) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("s_geschl") && cp.colGesc == 0) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("M / W / D") && cp.colGesc == 0) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("M/W/D") && cp.colGesc == 0) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Strasse")) {
        cp.colStrasse = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Stra\u00dfe")) {
        cp.colStrasse = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Hausnummer")) {
        cp.colHausnummer = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Anschrift PLZ")) {
        cp.colPLZ = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Anschrift Ort")) {
        cp.colOrt = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Telefon privat")) {
        cp.colFon = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Geschlecht (m\u00e4nnlich/weiblich)")) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Geschlecht (m\u00e4nnlich/weiblich).Langform")) {
        cp.colGesc = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in Telefon")) {
        cp.colFon = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Sch\u00fcler/in E-Mail")) {
        cp.colEmail = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Lesergruppe")) {
        cp.colLeserGruppe = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Benutzertyp")) {
        cp.colLeserGruppe = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Klasse")) {
        cp.colKlasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Klassenname") && cp.colKlasse == 0) {
        cp.colKlasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("akt_klasse")) {
        cp.colKlasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Klasse/Information")) {
        cp.colKlasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Jahrgang")) {
        cp.colJahrgang = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Jahrgangsstufe.Kurzform")) {
        cp.colJahrgang = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache1")) {
        cp.colFremdsprache1 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache2")) {
        cp.colFremdsprache2 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache3")) {
        cp.colFremdsprache3 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache4")) {
        cp.colFremdsprache4 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache 1. Fach.Kurzform")) {
        cp.colFremdsprache1 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache 2. Fach.Kurzform")) {
        cp.colFremdsprache2 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache 3. Fach.Kurzform")) {
        cp.colFremdsprache3 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Fremdsprache 4. Fach.Kurzform")) {
        cp.colFremdsprache4 = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Zweig")) {
        cp.colZweig = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("ZweigId")) {
        cp.colZweig = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("PROFIL")) {
        cp.colZweig = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Bildungsgang Stichtag.Schl\u00fcssel")) {
        cp.colZweig = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Bilingualitaet")) {
        cp.colBilingual = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Bilingual")) {
        cp.colBilingual = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("TeilnahmeRu")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Teilnahme am Rel.-/Ethikunterricht.Kurzform")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Teilnahme am Rel.-/Ethikunterricht 1. HJ.Kurzform")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("RELI. TEILNAHME AN")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("s_religions_unterricht")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("id")) {
        cp.colId = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Ename")) {
        cp.colErBeNanam = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("EZ NAME, VORNAME")) {
        cp.colErBeNanam = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Evorname")) {
        cp.colErBeVornam = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Egeschlecht")) {
        cp.colErBeSex = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Buchwahlverfahren")) {
        cp.colSperrung = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Ausweis-Nr")) {
        cp.colAusweisId = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Ausweisnummer")) {
        cp.colAusweisId = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Akademischer Grad")) {
        cp.colAkademGrad = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Amtsbezeichnung.Kurzform")) {
        cp.colAmtsbezeichnung = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Kurs")) {
        // Each Kurs header replaces the array with a one-element array. Only the last Kurs column
        // is used.
        cp.columnsKurse = new int[] { columnIndex };
      }
      else if (columnName.equalsIgnoreCase("SCH\u00dcLERFOTO")) {
        cp.colImage = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Folgeklasse")) {
        cp.colFolgeklasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Folgejahrgang")) {
        cp.colFolgejahrgang = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Buchsatz")) {
        cp.colBuchsatz = columnIndex;
      }
      else if (unknownColumns == null) {
        unknownColumns = columnName;
      } 
      else {
        unknownColumns = unknownColumns + ", " + columnName;
      }
    } 
    else { // if it's not german
      // Recognised English headers. A Surname or First name column here is enough to pass the name
      // check in importSchueler.
      if (columnName.equalsIgnoreCase("Surname")) {
        cp.colNachname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("First name")) {
        cp.colVorname = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Birthday")) {
        cp.colGeburtsdatum = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Password")) {
        cp.colPasswort = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("StreetNo")) {
        cp.colStrNr = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Postcode")) {
        cp.colPLZ = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("PLACE")) {
        cp.colOrt = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Telephone")) {
        cp.colFon = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Fax")) {
        cp.colFax = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("EMail")) {
        cp.colEmail = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Gender")) {
        cp.colGesc = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("Class")) {
        cp.colKlasse = columnIndex;
      }
      else if (columnName.equalsIgnoreCase("Year")) {
        cp.colJahrgang = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("ForeignLanguage1")) {
        cp.colFremdsprache1 = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("ForeignLanguage2")) {
        cp.colFremdsprache2 = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("ForeignLanguage3")) {
        cp.colFremdsprache3 = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("ForeignLanguage4")) {
        cp.colFremdsprache4 = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("ParticipationRe")) {
        cp.colReligion = columnIndex;
      } 
      else if (columnName.equalsIgnoreCase("id")) {
        cp.colId = columnIndex;
      }
    }
  }

  /**
   * Sets the cursor on user at first in doLeser if found.
   * 
   * @param inp is the data file to be imported
   * @param cp handle to column pointer
   * @return if the reader of the corresponding row already exists
   */
  protected boolean identifyUser(DataTextObjectWithDelimiter inp, ColumnPointer cp) {
    // Reads name and birthday again, with the same '#' cut as the import loop, so that name-based
    // matching sees the same values that are later stored.
    String externalId = null;

    String nachName = "";
    String vorName = "";
    Date gebDat = null;
    int pos;

    if (cp.colNachname > 0) {
      nachName = inp.getText(cp.colNachname);
      if(this instanceof SchildNRWImport  && (pos = nachName.indexOf("#")) != -1) {
      	// this is special for SchildNRWImport 
      	nachName = nachName.substring(0, pos);
      }
    }
    if (cp.colVorname > 0) {
      vorName = inp.getText(cp.colVorname);
    }
    if (cp.colGeburtsdatum > 0) {
      gebDat = inp.getDate(cp.colGeburtsdatum);
    }

    // In crossover mode, matching is only by name, with or without birthday, and any id column is
    // ignored.
    if (crossover) {
      return doLeser.loadByNameWithOrWithoutBirthday(nachName, vorName, gebDat);
    } 
    else {
      // Otherwise matching needs a non-empty value in the id column. A blank id or a missing id
      // column falls through to false.
      if (cp.colId > 0 && (externalId = inp.getText(cp.colId)).length() > 0) {
        return doLeser.loadByExternalId(externalId);
      }
    }
    // Returning false makes the caller allocate a new reader. Without crossover and without an id
    // column, every imported row creates a new reader.
    return false;
  }

  protected void matchDataRow(DataTextObjectWithDelimiter inp, ColumnPointer cp) {
    if (cp.colInstitution > 0) {
      doLeser.setText("Institut", inp.getText(cp.colInstitution));
    }
    if (cp.colKuerzel > 0) {
    	doLeser.setText("Kuerzel", inp.getText(cp.colKuerzel));
    }
    // A combined street column wins. Street and house number are only joined with a space when no
    // combined column exists.
    if (cp.colStrNr > 0) {
      doLeser.setText("Strasse", inp.getText(cp.colStrNr));
    }
    else if (cp.colStrasse > 0) {
      String strasseNr = inp.getText(cp.colStrasse);
      if (cp.colHausnummer > 0) {
        strasseNr += " " + inp.getText(cp.colHausnummer);
      }
      doLeser.setText("Strasse", strasseNr);
    }
    // The first five characters become the postcode and the rest, trimmed, becomes the place.
    // "12345 Musterstadt" gives "12345" and "Musterstadt". Values of five characters or fewer are
    // ignored.
    if (cp.colPLZOrt > 0) {
      String plzOrt = inp.getText(cp.colPLZOrt);
      if (plzOrt.length() > 5) {
        doLeser.setText("PLZ", plzOrt.substring(0, 5));
        doLeser.setText("Ort", plzOrt.substring(5, plzOrt.length()).trim());
      }
    }
    // Separate postcode and place columns are applied after the combined one, so they override it.
    if (cp.colPLZ > 0) {
      doLeser.setText("PLZ", inp.getText(cp.colPLZ));
    }
    if (cp.colOrt > 0) {
      if (cp.colOrtsteil > 0) {
        doLeser.setText("Ort", inp.getText(cp.colOrt) + " " + inp.getText(cp.colOrtsteil));
      }
      else {
        doLeser.setText("Ort", inp.getText(cp.colOrt));
      }
    }
    if (cp.colFon > 0) {
      doLeser.setText("FonPrivat", inp.getText(cp.colFon));
    }
    if (cp.colFax > 0) {
      doLeser.setText("FaxPrivat", inp.getText(cp.colFax));
    }
    if (cp.colEmail > 0) {
      doLeser.setText("emailPriv", inp.getText(cp.colEmail));
    }
    if (cp.colEmailGesch > 0) {
      doLeser.setText("emailGesch", inp.getText(cp.colEmailGesch));
    }
    // The two guardian mail columns are joined with a comma only when both are non-empty. Values
    // "p" and "q" give "p,q", and "p" and "" give "p".
    String erBeMail = "";
    if (cp.colErBeEmail > 0) {
      erBeMail = inp.getText(cp.colErBeEmail);
    }
    if (cp.colErBeEmail2 > 0) {
      if(!"".equals(erBeMail) && !"".equals(inp.getText(cp.colErBeEmail2))) {
      	erBeMail += ",";
      }
      erBeMail += inp.getText(cp.colErBeEmail2);
    }
    if (cp.colErBeEmail > 0 || cp.colErBeEmail2 > 0) {
      doLeser.setText("ErBeEmail", erBeMail);
    }
    if (cp.colGesc > 0) {
      // The value is upper-cased before conversion, so unifySex always receives upper case. Its
      // case-insensitive comparisons still match.
      doLeser.setText("Geschlecht", unifySex(inp.getText(cp.colGesc).toUpperCase()));
    }
    if (cp.colLeserGruppe > 0) {
    	String leserGruppe = inp.getText(cp.colLeserGruppe).trim();
      if (leserGruppe.length() > 0) {
        // Get-or-create by designation. An unknown group name is saved as a new group, and its
        // identifier is then stored on the reader. Blank values leave the reader's group
        // untouched.
        if (!doLeserGru.loadByLeserGruBz(leserGruppe)) {
          doLeserGru.newRowWithNextIdentifierAllocation();
          doLeserGru.setText("LeserGruBz", leserGruppe);
          doLeserGru.save();
        }
        doLeser.setInt("LeserGruNi", doLeserGru.getIdentifyValueInt());
      }
    }
    if (cp.colKlasse > 0) {
      String klasse = inp.getText(cp.colKlasse).trim();
      if (klasse.length() > 0) {
        // Same get-or-create for the class. The next block reuses doAuslGru for the following-year
        // class, so afterwards its cursor points to that class.
        if (!doAuslGru.loadByAuslGruBz(klasse)) {
          doAuslGru.newRowWithNextIdentifierAllocation();
          doAuslGru.setText("AuslGruBz", klasse);
          doAuslGru.save();
        }
        doLeser.setInt("AuslGruNi", doAuslGru.getIdentifyValueInt());
      }
    }
    if (cp.colFolgeklasse > 0) {
      String klasse = inp.getText(cp.colFolgeklasse).trim();
      if (klasse.length() > 0) {
        if (!doAuslGru.loadByAuslGruBz(klasse)) {
          doAuslGru.newRowWithNextIdentifierAllocation();
          doAuslGru.setText("AuslGruBz", klasse);
          doAuslGru.save();
        }
        doLeser.setInt("FoAuslGrNi", doAuslGru.getIdentifyValueInt());
      }
    }
    // The password is stored only in its Crypt.encrypt form, never as the plain text from the
    // file.
    if (cp.colPasswort > 0) {
      doLeser.setText("LsPasswort", Crypt.encrypt(inp.getText(cp.colPasswort)));
    }
    if (cp.colJahrgang > 0) {
      doLeser.setText("Jahrgang", inp.getText(cp.colJahrgang));
    }
    if (cp.colFolgejahrgang > 0) {
      doLeser.setText("FoJahrgang", inp.getText(cp.colFolgejahrgang));
    }
    if (cp.colFremdsprache1 > 0) {
      doLeser.setText("FrSpra1Id", unifyLanguage(inp.getText(cp.colFremdsprache1)));
    }
    if (cp.colFremdsprache2 > 0) {
      doLeser.setText("FrSpra2Id", unifyLanguage(inp.getText(cp.colFremdsprache2)));
    }
    if (cp.colFremdsprache3 > 0) {
      doLeser.setText("FrSpra3Id", unifyLanguage(inp.getText(cp.colFremdsprache3)));
    }
    if (cp.colFremdsprache4 > 0) {
      doLeser.setText("FrSpra4Id", unifyLanguage(inp.getText(cp.colFremdsprache4)));
    }
    // Branches are keyed by their text. A missing branch is created with that text as both its id
    // and its designation, and the reader stores the text itself, not a numeric reference.
    if (cp.colZweig > 0) {
      String zweigId = inp.getText(cp.colZweig);
      if (zweigId.length() > 0) {
        if (doZweig == null) {
          doZweig = new DoZweig();
        }
        // doZweig and doBilingual are built with no-argument constructors and are not registered,
        // unlike doKurse and doLeserKurse below.
        if (!doZweig.load(zweigId)) {
          doZweig.newRowWithNextIdentifierAllocation();
          doZweig.setText("ZweigId", zweigId);
          doZweig.setText("ZweigBz", zweigId);
          doZweig.save();
        }
        doLeser.setText("ZweigId", zweigId);
      }
    }
    if (cp.colBilingual > 0) {
      String bilingId = inp.getText(cp.colBilingual);
      if (bilingId.length() > 0) {
        if (doBilingual == null) {
          doBilingual = new DoBilingual();
        }
        if (!doBilingual.load(bilingId)) {
          doBilingual.newRowWithNextIdentifierAllocation();
          doBilingual.setText(A.BILINGUAL_ID, bilingId);
          doBilingual.setText("BilingBz", bilingId);
          doBilingual.save();
        }
        doLeser.setText("BilingId", bilingId);
      }
    }
    if (cp.colReligion > 0) {
      doLeser.setText("ReligionId", unifyReligion(inp.getText(cp.colReligion)));
    }
    if (cp.colErBeNanam > 0) {
      doLeser.setText("ErBeNanam", inp.getText(cp.colErBeNanam));
    }
    if (cp.colErBeVornam > 0) {
      doLeser.setText("ErBeVornam", inp.getText(cp.colErBeVornam));
    }
    if (cp.colErBeSex > 0) {
    	if("M".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "M");
    	}
    	else if("W".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "W");
    	}
    	else if("D".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "D");
    	}
    	else if("m\u00e4nnlich".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "M");
    	}
    	else if("weiblich".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "W");
    	}
    	else if("Vater".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "M");
    	}
    	else if("Mutter".equalsIgnoreCase(inp.getText(cp.colErBeSex))) {
    		doLeser.setText("ErBeSex", "W");
    	}
    }
    // A non-empty value links the reader to that block, created if needed. An empty value sets the
    // block reference to 0 and clears any existing block.
    if (cp.colSperrung > 0) {
    	if (doSperrung == null) {
    		doSperrung = new DoSperrung();
    	}
    	String sperrungBz = inp.getText(cp.colSperrung);
    	if(sperrungBz.length() > 0) {
        if (!doSperrung.loadBySperrungBz(sperrungBz)) {
          doSperrung.newRowWithNextIdentifierAllocation();
          doSperrung.setText("SperrungBz", sperrungBz);
          doSperrung.save();
        }
        doLeser.setInt("SperrungNi", doSperrung.getIdentifyValueInt());
    	}
    	else {
    		doLeser.setInt("SperrungNi", 0);
    	}
    }
    // An empty card number is still written and replaces any existing value with "".
    if (cp.colAusweisId > 0) {
    	String ausweisId = inp.getText(cp.colAusweisId);
    	if(!"".equals(ausweisId)) {
    		ausweisId = ausweisPrefix + ausweisId;
    	}
      doLeser.setText("AusweisId", ausweisId);
    }
    if (cp.colAkademGrad > 0) {
      doLeser.setText("AkademGrad", inp.getText(cp.colAkademGrad));
    }
    // When a job-title column exists, its value overrides the degree field, with the degree
    // appended after a space if one is present. "OStR" with "Dr." gives "OStR Dr.".
    if (cp.colAmtsbezeichnung > 0) {
    	if(!"".equals(inp.getText(cp.colAkademGrad))) {
    		doLeser.setText("AkademGrad", inp.getText(cp.colAmtsbezeichnung) + " " + inp.getText(cp.colAkademGrad));
    	}
    	else {
    		doLeser.setText("AkademGrad", inp.getText(cp.colAmtsbezeichnung));
    	}
    }
    // The stored picture path is the image directory, the platform separator and the file name
    // from the cell. Empty cells leave the picture unchanged.
    if (cp.colImage > 0 && imageDirectory != null) {
    	if(!"".equals(inp.getText(cp.colImage))) {
    		doLeser.setText("Passbild", imageDirectory + File.separatorChar + inp.getText(cp.colImage));
    	}
    }
    if (cp.colBuchsatz > 0) {
    	try {
        // A cell that is not a number is logged, the field keeps its old value and the row is
        // still imported.
        doLeser.setInt("Buchsatz", inp.getInt(cp.colBuchsatz));
    	}
    	catch(NumberFormatException e) {
    		Logger.getInstance().error(getClass(), e);
    	}
    }

    // Course objects are created and registered only the first time a row is imported with a
    // course column mapped.
    if (cp.columnsKurse != null) {
      if (doKurse == null) {
        register(doKurse = new DoKurse(sessionResources));
        doKurse.setSilentUpdate(true);
      }
      if (doLeserKurse == null) {
        register(doLeserKurse = new DoLeserKurse(sessionResources));
        doLeserKurse.setSilentUpdate(true);
      }
      for (int colKurs:cp.columnsKurse) {
        if (colKurs > 0) {
          String kurs = inp.getText(colKurs);
          if(!"".equals(kurs)) {
            Logger.getInstance().debug(getClass(), "kurs = " + kurs);
            // Courses are keyed by course code together with year. The year is the value already
            // set on doLeser in this row, so the Jahrgang column must be applied above before this
            // point.
            String jahrgang = doLeser.getWorkedOnText(A.JAHRGANG);
            // Missing courses are created, with the code used as both short key and designation.
            if (!doKurse.load(new Identifier(kurs, jahrgang))) {
              doKurse.newRow();
              doKurse.setText("KursKb", kurs);
              doKurse.setText("Jahrgang", jahrgang);
              doKurse.setText("KursBez", kurs);
              doKurse.save();
            }
            // Links the reader to the course only when the link does not already exist, so
            // re-importing the same row adds no duplicate. For a new reader, this uses the
            // identifier allocated earlier, before the reader row itself is saved.
            if(!doLeserKurse.isLinked(doLeser.getIdentifier(), 
                new Identifier(kurs, jahrgang))) {
              doLeserKurse.link(doLeser.getIdentifier(), 
                  new Identifier(kurs, jahrgang));
            }
          }
        }
      }
    }
  }

  /**
   * Just a hook for possible conversion.
   */
  protected String unifySex(String importFileValue) {
  	// Maps several numeric and word codes onto M, W or D. "3" gives "M" and "4" gives "W".
  	if("3".equals(importFileValue)) {
  		return "M"; // for Peach Import
  	}
  	else if("4".equals(importFileValue)) {
  		return "W"; // for Peach Import
  	}
  	else if("m".equalsIgnoreCase(importFileValue)) {
  		return "M"; // for SchALM Import
  	}
  	else if("w".equalsIgnoreCase(importFileValue)) {
  		return "W"; // for SchALM Import
  	}
  	else if("d".equalsIgnoreCase(importFileValue)) {
  		return "D";
  	}
  	else if("m\u00e4nnlich".equalsIgnoreCase(importFileValue)) {
  		return "M"; // for Sesam Import
  	}
  	else if("weiblich".equalsIgnoreCase(importFileValue)) {
  		return "W"; // for Sesam Import
  	}
    else if("divers".equalsIgnoreCase(importFileValue)) {
      return "D"; // for Sesam Import
    }
  	// Values not mapped above are stored unchanged. Subclasses may override this method to convert
  	// further.
  	return importFileValue;
  }

  /** Just a hook for possible conversion */
  protected String unifyLanguage(String languageFromImportFile) {
    // Normalises several spellings and language names to the codes stored on the reader.
    // "Englisch" and "EN" both give "E".
    if("SPA".equalsIgnoreCase(languageFromImportFile)) {
      return "Spa";
    }
    else if("Sps".equalsIgnoreCase(languageFromImportFile)) {
      // for Escat Import
      return "Spa";
    }
    else if("Sp".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "Spa";
    }
    else if("ISP".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "ISP";
    }
    else if("CH".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "Ch";
    }
    else if("Englisch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "E";
    }
    else if("Franz\u00f6sisch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "F";
    }
    else if("Latein".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "L";
    }
    else if("Italienisch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "I";
    }
    else if("Spanisch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "Spa";
    }
    else if("EN".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "E";
    }
    else if("Russisch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "RU";
    }
    else if("Tsch".equalsIgnoreCase(languageFromImportFile)) {
      // for Sesam export
      return "TSC";
    }
    // Languages not listed are stored exactly as they appear in the file.
    return languageFromImportFile;
  }

  /** Just a hook for possible conversion */
  protected String unifyReligion(String religion) {
    // Maps abbreviations and full names of religious-education choices onto short codes. "Werte
    // und Normen" gives "Eth", and "ohne Bekenntnis" gives an empty code.
    if("ev".equalsIgnoreCase(religion)) {
      return "EV";
    }
    else if("rk".equalsIgnoreCase(religion)) {
      return "RK";
    }
    else if("Eth".equalsIgnoreCase(religion)) {
      // for Sesam export
      return "Eth";
    }
    else if("Werte und Normen".equalsIgnoreCase(religion)) {
      // for Sesam export
      return "Eth";
    }
    else if("KATH".equalsIgnoreCase(religion)) {
      // for Sesam export
      return "RK";
    }
    else if("Katholischer Religionsunterricht".equalsIgnoreCase(religion)) {
      return "RK";
    }
    else if("EVAN".equalsIgnoreCase(religion)) {
      // for Sesam export
      return "EV";
    }
    else if("Evangelischer Religionsunterricht".equalsIgnoreCase(religion)) {
      return "EV";
    }
    else if("ISL".equalsIgnoreCase(religion)) {
      // for Sesam export
      return "Isl";
    }
    else if("isl.".equalsIgnoreCase(religion)) {
      // for SchALM import
      return "Isl";
    }
    else if("katholisch".equalsIgnoreCase(religion)) {
      // for SchALM import
      return "RK";
    }
    else if("evangelisch".equalsIgnoreCase(religion)) {
      // for SchALM import
      return "EV";
    }
    else if("RE/e".equalsIgnoreCase(religion)) {
      // for SchALM import
      return "EV";
    }
    else if("islamisch".equalsIgnoreCase(religion)) {
      // for Escat import
      return "Isl";
    }
    else if("griechisch-orthodox".equalsIgnoreCase(religion)) {
      // for Escat import
      return "GO";
    }
    else if("sonst. Orth.".equalsIgnoreCase(religion)) {
      // for Escat import
      return "SO";
    }
    else if("ohne Bekenntnis".equalsIgnoreCase(religion)) {
      // for Escat import
      return "";
    }
    // Unmapped values are passed through unchanged.
    return religion;
  }

  protected void saveImportedLeser() {
    // The fixed group is applied last, so it overrides any group set by matchDataRow.
    if (leserGruNi > 0) {
      doLeser.setInt("LeserGruNi", leserGruNi);
    }
    doLeser.save();

    // Recording the identifier is what keeps this reader off the deletion candidates in
    // determineNotMatched.
    importedIDs.add(doLeser.getIdentifier());
    readerImportCounter++;
  }

  /**
   * Checks which user formerly existed should not exist anymore. 
   */
  public void determineNotMatched(String deleteOption) {
    Logger.getInstance().debug(getClass(), "determining not matched entries with option " 
     + deleteOption + ", imported IDs size = " + importedIDs.size() + ", aliveConfirmer = " + aliveConfirmer); 

    // The option is stored before any early return, so getLastOption reflects the latest call even
    // when no comparison ran.
    lastOption = deleteOption;

    // Results of an earlier call are discarded first. On the early returns below, all four lists
    // stay empty.
    toDeleteIds.clear();
    toDeleteInfo.clear();
    notToDeleteIds.clear();
    notToDeleteInfo.clear();

    if ("K".equals(deleteOption)) {
      // no comparison needs to be done
      return;
    }
    else if (aliveConfirmer != null && aliveConfirmer.isToRun() == false) {
      // process having been cancelled 
      return;
    }
    else if (importedIDs.size() <= 0) {
      // nothing has been imported to compare with
      return;
    }

    setStatusInformation("Ermittle ggf. zu entfernende Leser ...");

    // The query and the scan share doLeser's cursor. Synchronising on doLeser keeps other users of
    // the same object from moving that cursor in between.
    synchronized (doLeser) {

      WhereCondition wc = new WhereCondition(doLeser);

      if ("I".equals(deleteOption)) {
        // limit to readers with an external id
        wc.append("ExternId is not null and ExternId <> ''");
      }

      // Adds a filter that depends on the identification mode. The external-id mode adds nothing
      // here.
      switch (identifyType) {
      case IDENTIFIED_BY_AUSWEISID:
      	wc.append("AusweisId is not null and AusweisId <> ''");
        break;
      case IDENTIFIED_BY_NAME:
      	wc.append("Geboren is not null");
        break;
      }

      Logger.getInstance().debug(getClass(), "where condition = " + wc.toString());

      String leserDesc;

      // Readers are scanned in last-name then first-name order, which is also the order of the
      // listed lines.
      doLeser.select(
        "AkademGrad, Nachname, Vorname, AusweisId, Geboren, AuslGruNi", wc, "Nachname, Vorname");

      // The info vectors start with header lines, so their size is not a count of readers. Use the
      // id vectors for counts.
      toDeleteInfo.add("Folgende Leser wurden nicht abgeglichen");
      toDeleteInfo.add("und haben auch keine Ausleihen mehr:");
      toDeleteInfo.add("");

      notToDeleteInfo.add("Folgende Leser wurden nicht abgeglichen,");
      notToDeleteInfo.add("haben aber noch Medien ausgeliehen.");

      // SPlanImport imports leave out the question about resetting return dates.
      if(!(this instanceof SPlanImport)) {
        notToDeleteInfo.add("");
        notToDeleteInfo.add("Soll fr deren ausgeliehene Medien");
        notToDeleteInfo.add("das R\u00fcckgabedatum auf gestern gesetzt werden?");
      }
      notToDeleteInfo.add("");

      while (doLeser.nextRow()) {

        // Every reader not saved in this import is unmatched. The check walks the whole
        // importedIDs vector for each row.
        if (importedIDs.contains(doLeser.getIdentifier())) {
          // reader is on import list
          continue;
        }

        leserDesc = doLeser.getTitledFullName();
        if (doLeser.getInt("AuslGruNi") > 0) {
          leserDesc += ", " + doAuslGru.getAuslGruBz(doLeser);
        }

        // isDeletionAllowed splits the unmatched readers into two groups. Readers that may be
        // deleted become deletion candidates, and the rest are only listed with their birthday and
        // card number.
        if (doLeser.isDeletionAllowed(doLeser.getIdentifier())) {
          toDeleteIds.add(doLeser.getIdentifier());

          switch (identifyType) {
            case IDENTIFIED_BY_AUSWEISID:
              toDeleteInfo.add(leserDesc + " (" + doLeser.getText("AusweisId") + ")");
              break;
            case IDENTIFIED_BY_NAME:
              toDeleteInfo.add(leserDesc + " (" + new DateString(
              	doLeser.getDate("Geboren")).getEditableDateStringShort() + ")");
              break;
            case IDENTIFIED_BY_EXTERNAL_ID:
              if (doLeser.getText("AusweisId").length() > 0) {
                leserDesc += " (" + doLeser.getText("AusweisId") + ")";
              }
              toDeleteInfo.add(leserDesc);
              break;
          }
        }
        else {
          notToDeleteIds.add(doLeser.getIdentifier());
          if (doLeser.getDate("Geboren") != null) {
            leserDesc += ", " + new DateString(
            	doLeser.getDate("Geboren")).getEditableDateStringShort();
          }
          if (doLeser.getText("AusweisId").length() > 0) {
            leserDesc += " (" + doLeser.getText("AusweisId") + ")";
          }
          notToDeleteInfo.add(leserDesc);
        }
      }

      doLeser.closeQuery();
    }

    Logger.getInstance().debug(getClass(), 
    		toDeleteIds.size() + " potential user to remove");
    Logger.getInstance().debug(getClass(), 
    		notToDeleteIds.size() + " potential user to reset");

    // The closing question is added only after a comparison actually ran.
    toDeleteInfo.add("");
    toDeleteInfo.add("Sollen diese Leser gel\u00f6scht werden?");
  }

  public String getLastOption() {
    return lastOption;
  }

  public boolean hasGotNotMatchedItemsToDelete() {
    // Reports something to delete only when this run imported at least one reader and found
    // deletable unmatched readers.
    return (importedIDs.size() > 0 && toDeleteIds.size() > 0);
  }

  /**
   * These getters return the live vectors, so changes made by a caller affect later
   * deleteNotMatched or resetReturnDate calls.
   */
  public Vector<Identifier> getToDeleteIds() {
    return toDeleteIds;
  }

  public Vector<String> getToDeleteInfo() {
    return toDeleteInfo;
  }

  public boolean hasGotNotMatchedItemsNotToDelete() {
    return (notToDeleteIds.size() > 0);
  }

  public Vector<Identifier> getNotToDeleteIds() {
    return notToDeleteIds;
  }

  public Vector<String> getNotToDeleteInfo() {
    return notToDeleteInfo;
  }

  /**
   * Deletes every candidate from the last determineNotMatched call and shows a running count. The
   * candidate list itself is left as it is.
   */
  public void deleteNotMatched() {
    Iterator<Identifier> iterator = toDeleteIds.iterator();
    int delCount = 0;
    while (iterator.hasNext()) {
      doLeser.delete(iterator.next());
      String appResStr = sessionResources.getAppResStr("geloescht");
      delCount++;
      setStatusInformation(appResStr + ": " + delCount);
    }
  }

  public void resetReturnDate() {
  	if(doAusl == null) {
  		doAusl = new DoAusl();
  	}	
  	doAusl.setSilentUpdate(true);
  	// The cutoff is exactly 24 hours, or 86,400,000 ms, before now.
  	Date returnDate = new Date(System.currentTimeMillis() - 24*60*60*1000);
  	int counter = 0;
    for (Identifier identifier: notToDeleteIds) {
    	// Goes through every loan of each reader in notToDeleteIds and closes the query after each
    	// reader.
    	doAusl.select("*", "LeserNi = " + identifier.getIntIdentifier());
    	while(doAusl.nextRow()) {
      	Date currentReturnDate = doAusl.getDate("Rueckgabe");
      	// Only return dates later than the cutoff are moved back to it. Loans already due earlier
      	// are left untouched.
      	if(currentReturnDate.getTime() > returnDate.getTime()) {
      		doAusl.setDate("Rueckgabe", returnDate);
      		doAusl.save();
      		counter++;
      		setStatusInformation("zurckgesetzt: " + counter);
      	}
    	}
    	doAusl.closeQuery();
    }
  }

  /**
   * Moves the reader with the given identifier from their class
   * into the corresponding group of former students.
   * 
   * @param id is the identifier to check and move.
   * @return if there has been a shift.
   */
  public boolean shiftToFormer(Identifier id) {
  	// Appends "_ehemalige" to the reader's class designation and moves the reader into that class,
  	// creating it if needed. Class "5a" becomes "5a_ehemalige".
  	boolean result = false;
  	doLeser.load(id);
  	// Readers without a class return false and are not saved.
  	if(doLeser.getInt(A.AUSLGRUNI) > 0) {
  		doAuslGru.load(doLeser.getInt(A.AUSLGRUNI));
  		String auslGruBz = doAuslGru.getText(A.AUSLGRUBZ);
  		// A reader already in a former-students class is left alone and false is returned, so the
  		// suffix is never doubled.
  		if(!auslGruBz.endsWith("_ehemalige")) {
    		auslGruBz += "_ehemalige";
    		if(!doAuslGru.loadByAuslGruBz(auslGruBz)) {
    			doAuslGru.newRowWithNextIdentifierAllocation();
    			doAuslGru.setText(A.AUSLGRUBZ, auslGruBz);
    			doAuslGru.save();
    		}
    		result = true;
    		// The identifier comes from whichever row doAuslGru holds now, either the loaded
    		// former-students class or the one just created.
    		doLeser.setInt(A.AUSLGRUNI, doAuslGru.getIdentifyValueInt());
    		doLeser.save();
    	}
  	}
  	return result;
  }

  public String getImportInformation() {
    // Message text is the import count followed by a localised resource string, and it is marked
    // when running in evaluation mode.
    String info = readerImportCounter + " " + sessionResources.getAppResStr("Schueler_importiert") + ".";
    if (Global.isEvaluation()) {
      info += " (Evaluation)";
    }
    return info;
  }

  /** Is used for comparison between comparison file and internal database
   *
   */
  public class BaseLeser {
    /**
     * One row of the comparison file. Strings default to "" and the birthday to null when their
     * columns are missing or, for the id and class, empty.
     */
    public String nachName = "";
    public String vorName = "";
    public Date gebDat = null;
    public String externalId = "";
    public String AusleihGruBz = "";
  }

  /**
   * Gets internal readers based on comparison file.
   * It's quite similar to importSchueler(String filePath)
   * to process the same data basis.
   * 
   * @param filePath is the path of the comparison file, usually same as import.
   * @return all base data of readers relevant for comparison.
   * @throws NoDataFoundException
   */
  public Vector<BaseLeser> getBaseLeser(String filePath) throws NoDataFoundException {

    // Uses the same delimiter guessing, header mapping and '#' cut as the import, but runs no
    // evaluation limit or cancel check and does not skip rows with blank names.
    Vector<BaseLeser> leser = new Vector<BaseLeser>();

    ColumnPointer cpInternal = null;
    DataTextObjectWithDelimiter inpInternal = null;

    Logger.getInstance().debug(getClass(), "begin comparison using file " + filePath);

    // Unlike the import, the delimiter line is read with TextFile's default encoding, not Cp1252.
    TextFile inputFile = new TextFile(filePath);
    String line = "";
    if (inputFile.nextLine()) {
      line = inputFile.getLine();
    }
    char delimiter = guessDelimiter(line);
    inputFile.close();

    Logger.getInstance().debug(getClass(), "using delimiter " + delimiter);

    // Reopens the file with the encoding stored by checkSchuelerFile. The header row is consumed
    // by getColumnPointer below.
    inpInternal = new DataTextObjectWithDelimiter(filePath, delimiter, schuelerEncoding, true);

    cpInternal = getColumnPointer(inpInternal);

    // Without a name column, the file is closed before the exception is thrown.
    if (cpInternal.colNachname == 0 && cpInternal.colVorname == 0) {
      cpInternal = null;
      inpInternal.close();
      inpInternal = null;
      throw new NoDataFoundException(this, getMessage(getSchuelerMandatory()));
    }

    int p;
    String klasse;

    while (inpInternal.nextRow()) {

      BaseLeser baseLeser = new BaseLeser();

      // The external id is only taken when it is non-empty, so blank ids keep the default "".
      if (cpInternal.colId > 0) {
        if(inpInternal.getText(cpInternal.colId).length() > 0) {
          baseLeser.externalId = inpInternal.getText(cpInternal.colId);
        }
      }
      if (cpInternal.colNachname > 0) {
        baseLeser.nachName = inpInternal.getText(cpInternal.colNachname);
        if(this instanceof SchildNRWImport  && (p = baseLeser.nachName.indexOf("#")) != -1) {
        	// this is special for SchildNRWImport 
        	baseLeser.nachName = baseLeser.nachName.substring(0, p);
        }
      }
      if (cpInternal.colVorname > 0) {
        baseLeser.vorName = inpInternal.getText(cpInternal.colVorname);
      }
      if (cpInternal.colGeburtsdatum > 0) {
        baseLeser.gebDat = inpInternal.getDate(cpInternal.colGeburtsdatum);
      }
      if (cpInternal.colKlasse > 0) {
        klasse = inpInternal.getText(cpInternal.colKlasse).trim();
        if (klasse.length() > 0) {
          baseLeser.AusleihGruBz = klasse;
        }
      }
      // One entry per data row, including rows whose names are blank.
      leser.add(baseLeser);
    }

    // Closed here after the last row has been read.
    inpInternal.close();

    return(leser);
  }
}
