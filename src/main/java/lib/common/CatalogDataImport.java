/*
 * Reads library catalog records from a text or XML file and stores titles through a single DoKata
 * row object and copies (barcode, access number, purchase date) through a lazily created DoMedien
 * row. importData marks the reader, lets checkData pick the format from the file name or the first
 * 50 lines, resets the reader and passes it to the XML, MAB or Bond-2 importer. All per-record
 * parsing state lives in instance fields: current ISBN, source id, record-type letter, the record
 * being built and a parent record for merging. setMode should be called before importing, because
 * without it neither ISBN nor external-id matching is switched on and every record counts as a new
 * title.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.io.MustFile;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.StringFunctions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.data.DoKata;
import lib.data.DoMedien;

/**
 * Fields carry over between calls, and importCount and uebWerke are never reset, so one instance
 * accumulates state across every import it runs.
 */
public class CatalogDataImport
{
	/**
	 * Format codes set by checkData; importData has importers only for MAB2_EKZ, MAB_BOND,
	 * XML_MARC_EKZ and MAB_BOND_2, and the other codes end in the bad-format log message.
	 */
	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_MAB2_EKZ = 1;
	public static final int FORMAT_MAB2_EHB = 2;
	public static final int FORMAT_MAB_BOND = 3;
	public static final int FORMAT_MARC_EKZ = 4;
	public static final int FORMAT_XML_MARC_EKZ = 5;
	public static final int FORMAT_MAB_BOND_2 = 6;
	
	/**
	 * Parses ZUDAT values written as two-digit day, two-digit month and four-digit year, separated
	 * by dots.
	 */
	private static final DateFormat dateFormatddMMyyyy = new SimpleDateFormat( "dd.MM.yyyy" );
	
	private AliveConfirmer aliveConfirmer;
	private StatusInfoPresenter statusInfoPresenter;
	private int importFileFormat;
	private boolean asciiEncoded = true;
	
	/**
	 * Set by evaluate from a MAB line: the three-character field tag, the fourth character as
	 * indicator and the rest of the line from the fifth character on.
	 */
	private String indicator;
	private String mabId;
	private String actualAttributeValue; 
	
	/**
	 * One row object reused for every title; each record either loads an existing row into it or
	 * allocates a new one, and copies are linked to whatever row it holds at that moment.
	 */
	private DoKata doKata = new DoKata();
	private DoMedien doMedien;  // created on demand only
	
	private SelfImportingCatalogData selfImportingCatalogData = new SelfImportingCatalogData();
	/**
	 * currentSourceId holds the 001 value of the current MAB title, currentISBN the ISBN used for
	 * matching, and currentHYU the record-type letter read from the title header line.
	 */
	private String currentSourceId;
	private String currentISBN;
	private String currentHYU;
	/**
	 * Parent-work ids collected by checkData from lines starting with "010"; a title whose 001
	 * value appears here is kept as a parent instead of being saved.
	 */
	private Vector<String>uebWerke = new Vector<String>();
	/**
	 * kataData is the MAB record being filled by evaluate; uebKataData is a parent record merged
	 * into the following child records.
	 */
	private CatalogData kataData;
	private CatalogData uebKataData;
	
	// Import Modes
	public static final int MODE_LEAVE_EXISTENT = 0;  // import only new data
	public static final int MODE_COMPLETE_EXISTENT = 1;  // import all data and override only empty fields in existent table
	public static final int MODE_OVERRIDE_EXISTENT = 2;  // import all data into existent table
	/**
	 * MODE_LEAVE_EXISTENT skips writing titles that matched an existing row; the other two modes
	 * rewrite them and differ only in the override flag passed to doKata.
	 */
	private int mode = MODE_OVERRIDE_EXISTENT;
	/**
	 * Both default to false, so without setMode no existing row is ever looked up.
	 */
	private boolean identifyByISBN;
	private boolean identifyByMAB001;

	/**
	 * Caps new titles; when the count is reached the import loop breaks before allocating another
	 * row, which also ends processing of any later existing titles.
	 */
	private int maxImport = 999999999;
	private int importCount = 0;

	private boolean newTitle;
	/**
	 * Mark a title or copy row that has been started but not yet saved; the Bond-2 importer
	 * flushes them at record boundaries and at end of input.
	 */
	private boolean openTitle;
	private boolean openMedia;
	
	/**
	 * Set by saveKata when a Bond-2 title is skipped, so its copies are dropped too; catchwords
	 * and annotation collect that record's repeated fields.
	 */
	private boolean ignoreExemplare;
	private String catchwords = "";
	private String annotation = "";

	public CatalogDataImport() {
		this( true );
	}
	
	public CatalogDataImport( boolean asciiEncoded ) {
		this.asciiEncoded = asciiEncoded;
	}

	/**
	 * Keeps asciiEncoded at its default of true; the import loops poll the confirmer before each
	 * line, so isToRun returning false stops the import between lines.
	 */
	public CatalogDataImport( AliveConfirmer aliveConfirmer ) {
		this();
		this.aliveConfirmer = aliveConfirmer;
	}

	public void setAliveConfirmer( AliveConfirmer aliveConfirmer ) {
		this.aliveConfirmer = aliveConfirmer;
	}

	public void setAsciiEncoded( boolean asciiEncoded ) {
		this.asciiEncoded = asciiEncoded;
	}

	public void setStatusInfoPresenter( StatusInfoPresenter statusInfoPresenter ) {
		this.statusInfoPresenter = statusInfoPresenter;
	}

	/**
	 * Only MODE_OVERRIDE_EXISTENT turns on doKata's override flag; for example mode 1 (complete)
	 * still rewrites matched titles, but with the flag off.
	 */
	public void setMode( int mode, boolean identifyByISBN, boolean identifyByMAB001 ) {
		this.mode = mode;
		this.identifyByISBN = identifyByISBN;
		this.identifyByMAB001 = identifyByMAB001;
		doKata.setOverrideExistent( mode == MODE_OVERRIDE_EXISTENT );
	}

	public void setMaxImport( int maxImport ) {
		this.maxImport = maxImport;
	}

	/**
	 * Opens and always closes its own reader; besides returning the format, checkData adds "010"
	 * values to uebWerke and may switch doKata to silent update.
	 */
	public int detectType( MustFile file )
	throws FileNotFoundException, IOException {
		BufferedReader bure = new BufferedReader( getReader( file ) );
		try {
			return detectType( bure, file.getName() );
		} finally {
			bure.close();
		}
	}

	/**
	 * checkData reads to the end of the input, so reset works only while the whole stream fits in
	 * the 10,000,000-character mark limit; beyond it BufferedReader's reset throws IOException.
	 * importFileFormat is not cleared first, so it keeps its earlier value when no line matches.
	 */
	public int detectType( BufferedReader bure, String fileName )
	throws FileNotFoundException, IOException {
		bure.mark( 10000000 );
		checkData( bure, fileName );
		bure.reset();
		return importFileFormat;
	}

	public void importData( MustFile file )
	throws FileNotFoundException, IOException {
		importData( new BufferedReader( getReader( file ) ), file.getName() );
	}

	/**
	 * Same mark, detect and reset sequence as detectType, then dispatch; MAB2_EKZ and MAB_BOND
	 * share one importer that branches on importFileFormat itself, and the reader is closed in
	 * every case.
	 */
	public void importData( BufferedReader bure, String fileName )
	throws FileNotFoundException, IOException {
		try {
			bure.mark( 10000000 );
			checkData( bure, fileName );
			bure.reset();
			switch ( importFileFormat ) {
				case FORMAT_MAB2_EKZ: importCheckedData( bure );
					break;
				case FORMAT_MAB_BOND: importCheckedData( bure );
					break;
				case FORMAT_XML_MARC_EKZ: importCheckedXMLData( bure );
					break;
				case FORMAT_MAB_BOND_2: importCheckedDataBond2( bure );
					break;
				default: logInfo( "Bad catalog data import format" );
			}
		} finally {
			bure.close();
		}
	}

	private void checkData( BufferedReader bure, String fileName )
	throws FileNotFoundException, IOException {
		// The ".xml" suffix alone, in any letter case, decides the XML format without reading any
		// content.
		if ( fileName.toLowerCase().endsWith( ".xml" ) ) {
			importFileFormat = FORMAT_XML_MARC_EKZ;
			doKata.setSilentUpdate( true );
			return;
		}
		String line = null;
		int numberOfCheckedLines = 0;
		mabId = "";
		// The loop reads every line until end of input or a stop request; the 50-line limit
		// applies only to the format tests, while "010" lines are collected from the whole file.
		while ( aliveConfirmer == null || aliveConfirmer.isToRun() ) {
			line = bure.readLine();
			if ( line == null ) break;
			// The tests run in order on every early line, so the pattern matched last within the
			// first 50 lines wins; a line whose characters 6 to 9 are "pam " marks MARC, a leading
			// "### " MAB2, " 1mt" at 30 to 33 Bond, and "*I MEDNR " Bond-2.
			if (
				( numberOfCheckedLines < 50 )
				&& ( line.length() >= 10 ) 
				&& (
					line.substring( 6, 10 ).equals( "pam " )
				)
			) {
				importFileFormat = FORMAT_MARC_EKZ;
			}
			if (
				( numberOfCheckedLines < 50 )
				&& ( line.length() >= 4 ) 
				&& (
					line.substring( 0, 4 ).equals( "### " )
				)
			) {
				importFileFormat = FORMAT_MAB2_EKZ;
			}
			if ( 
				( numberOfCheckedLines < 50 )
				&& ( line.length() >= 34 ) 
				&& (
					line.substring( 30, 34 ).equals( " 1mt" )
				)
			) {
				importFileFormat = FORMAT_MAB_BOND;
			}
			if ( 
				( numberOfCheckedLines < 50 )
				&& ( line.length() >= 9 ) 
				&& (
					line.substring( 0, 9 ).equals( "*I MEDNR " )
				)
			) {
				importFileFormat = FORMAT_MAB_BOND_2;
			}
			if ( line.length() >= 3 ) {
				if ( line.substring( 0, 3 ).equals( "010" ) ) {
					actualAttributeValue = line.length() > 4 ? line.substring( 4, line.length() ) : "";
					logDebug( actualAttributeValue );
					uebWerke.add( actualAttributeValue );
				}
			}
			numberOfCheckedLines++;
		}
		// Counts all lines read, so any file with 50 or more lines turns on silent update; a
		// 49-line file leaves the flag unchanged.
		if ( numberOfCheckedLines >= 50 ) {
			doKata.setSilentUpdate( true );
		}
	}

	private InputStreamReader getReader( MustFile file )
	throws FileNotFoundException, IOException
	{
		InputStream inputStream = new FileInputStream( file );
		// MustFile chooses the charset from these four candidate names before the stream is
		// wrapped.
		return new InputStreamReader( inputStream, file.chooseSuitableCharset( new String[] { "UTF8", "Cp1252", "Cp850", "Unicode" } ) );
	}
	
	// import xml catalog data
	private void importCheckedXMLData( BufferedReader reader )
	throws FileNotFoundException, IOException
	{
		// The source is fed one line at a time; a non-null result is handled as one finished
		// record.
		XMLMARC21CatalogDataSource query = new XMLMARC21CatalogDataSource();
		String line = null;
		CatalogData catalogData;
		int counter = 0;
		while ( ( line = reader.readLine() ) != null ) {
			// Replaces two character codes with a third on every line before it reaches the
			// parser.
			line = line.replace( ( char )152, ( char )172 ).replace( ( char )156, ( char )172 );
			catalogData = query.getDataUseLine( line );
			if ( catalogData != null ) {
				counter++;

				currentISBN = catalogData.ISBN;
				newTitle = false;
				
				// Matching tries the ISBN first, if enabled, then the external id; loadByISBN
				// leaves the found row loaded in doKata, and only when neither succeeds is the
				// record new.
				if (
					!(
						( identifyByISBN )
						&& loadByISBN()
					) &&
					!(
						( identifyByMAB001 )
						&& doKata.loadByExtKatID( catalogData.id )
					)
				) {
					newTitle = true;
					// Checked before counting: with maxImport 2 the third new title stops the
					// whole import.
					if ( importCount >= maxImport ) break;
					importCount++;
					doKata.newRowWithNextIdentifierAllocation();
				}
				// In MODE_LEAVE_EXISTENT a matched title is left untouched; otherwise the record
				// is copied into doKata and saved.
				if ( newTitle || mode != MODE_LEAVE_EXISTENT ) {
					doKata.set( catalogData );
					doKata.save();
					if ( statusInfoPresenter != null ) statusInfoPresenter.setStatusInformation( catalogData.titel );
				}

				// Copies are created only for new titles; a barcode that already exists is left as
				// it is and only logged, and new copies are linked through KatalogNi to the row
				// just saved.
				if ( newTitle && ( catalogData.medienEtik.length() > 0 ) ) {
					if ( doMedien == null ) doMedien = new DoMedien();
					if ( !doMedien.loadByBarcode( catalogData.medienEtik ) ) {
						doMedien.newRowWithNextIdentifierAllocation();
						doMedien.setInt( "KatalogNi", doKata.getIdentifyValueInt() );
						doMedien.setText( "MedienEtik", catalogData.medienEtik );
						doMedien.setText( "ZugangsNr", catalogData.zugangsNr );
						doMedien.save();
					} else {
						Logger.getInstance().warn( getClass(), "already existent media label: " + catalogData.medienEtik );
					}
				}
			}
		}
		// counter counts parsed records, whether or not they were saved.
		if ( counter == 0 ) logInfo( "Keine XML-Katalogdaten gefunden." );
	}

	// import catalog data
	private void importCheckedData( BufferedReader reader )
	throws FileNotFoundException, IOException
	{
		boolean specialNextLineInE100 = false; // due to MAB problems
		if ( specialNextLineInE100 ) Logger.getInstance().info( getClass(), "Warning: e 100 will only be divided of \\n is available" );
		String line = null;
		mabId = "";
		while ( aliveConfirmer == null || aliveConfirmer.isToRun() )
		{
			line = reader.readLine();
			if ( line == null ) break;
			logDebug( "Importing " + line );

			// A "### " header starts a title: per-title ids are reset and the record-type letter
			// is taken from position 34 on lines of 36 or more characters, or from position 27 on
			// lines of exactly 28 characters holding h, y, u, e or l; otherwise it stays "".
			if ( line.startsWith( "### " ) ) {
				logDebug( "new title" );
				currentSourceId = null;
				currentISBN = null;
				currentHYU = "";
				if ( line.length() >= 36 ) {
					currentHYU = line.substring( 34, 35 );
				} else if (
					line.length() == 28
					&& (
						line.substring( 27, 28 ).equals( "h" )
						|| line.substring( 27, 28 ).equals( "y" )
						|| line.substring( 27, 28 ).equals( "u" )
						|| line.substring( 27, 28 ).equals( "e" )
						|| line.substring( 27, 28 ).equals( "l" )
					)
				) {
					currentHYU = line.substring( 27, 28 );
				}
				// For an "e" record kataData is not replaced, so the copy fields evaluate reads
				// land in the previous title's object, and doKata.load() is called instead.
				if ( !"e".equals( currentHYU ) ) {  // e is exemplar of previously existent data
					kataData = new CatalogData();
				} else {
					doKata.load();
				}
				mabId = "";
				openTitle = true;
			} else if ( line.length() < 3 ) { // end of title
				logDebug( "end of title" );
				if ( !openTitle ) continue;
				openTitle = false;
				// A title listed in uebWerke, or any "h" record in Bond format, becomes the parent
				// for the following records and is not saved on its own.
				if ( ( uebWerke.contains( currentSourceId ) ) || ( ( importFileFormat == FORMAT_MAB_BOND ) && currentHYU.equals( "h" ) ) ) {
					uebKataData = kataData;
					continue;
				}
				if ( kataData != null ) {
					newTitle = false;
					
					// "l" records are skipped entirely: no title and no copy is written.
					if ( "l".equals( currentHYU ) ) continue;
					
					// "e" records bypass matching and never count as new; they work on the row
					// doKata already holds.
					if (
						!"e".equals( currentHYU )
						&& !(
							( identifyByISBN )
							&& loadByISBN()
						) &&
						!(
							( identifyByMAB001 )
							&& doKata.loadByExtKatID( kataData.id )
						)
					) {
						newTitle = true;
						if ( importCount >= maxImport ) break;
						importCount++;
						doKata.newRowWithNextIdentifierAllocation();
					}
					if ( newTitle || mode != MODE_LEAVE_EXISTENT ) {
						doKata.set( kataData );
						// The merge runs after set, so the parent's values overwrite or fill the
						// fields just copied from the child before the single save.
						if ( uebKataData != null ) mergeUebKataData();
						doKata.save();
						if ( statusInfoPresenter != null ) statusInfoPresenter.setStatusInformation( kataData.titel );
					}

					// Copies are written for "e" records and for new titles, never for matched
					// existing titles.
					if ( ( "e".equals( currentHYU ) ) || newTitle ) {
						if ( kataData.medienEtik.length() > 0 ) {
							if ( doMedien == null ) doMedien = new DoMedien();
							if ( !doMedien.loadByBarcode( kataData.medienEtik ) ) {
								doMedien.newRowWithNextIdentifierAllocation();
								doMedien.setInt( "KatalogNi", doKata.getIdentifyValueInt() );
								doMedien.setText( "MedienEtik", kataData.medienEtik );
								doMedien.setText( "ZugangsNr", kataData.zugangsNr );
								doMedien.save();
							} else {
								Logger.getInstance().warn( getClass(), "already existent media label: " + kataData.medienEtik );
							}
						}
					}
					// Outside Bond format a parent is used by one child only; in Bond format it
					// stays until the next parent replaces it, so in an h, u, u sequence both u
					// records merge the same h.
					if ( importFileFormat != FORMAT_MAB_BOND ) uebKataData = null;
				}
			} else { // normal data line
				// workaround for MAB problems
				if ( ( "e".equals( currentHYU ) ) && line.startsWith( "100" ) ) {
					if ( specialNextLineInE100 ) line += reader.readLine();
				}
				// evaluate can rely on at least three characters here, because shorter lines were
				// handled as title ends above.
				evaluate( line );
			}
		}
	}
	
	// import catalog data bondstandard 2
	private void importCheckedDataBond2( BufferedReader reader )
	throws FileNotFoundException, IOException {
		// Lines of nine or more characters split into a trimmed nine-character field id and the
		// value after it; "*I HST   Der Titel" gives id "*I HST" and value "Der Titel". Shorter
		// lines are ignored.
		int nbrOfMedia = 0;
		String line = null;

		String fieldId;
		String attributeValue;
		mabId = "";
		while ( aliveConfirmer == null || aliveConfirmer.isToRun() )
		{
			line = reader.readLine();
			if ( line == null ) break;
			logDebug( "Importing " + line );

			if ( line.length() > 8 ) {
				fieldId = line.substring( 0, 9 ).trim();
				attributeValue = line.substring( 9, line.length() );
				if ( "001".equals( fieldId ) ) {  // datensatznummer
					continue;
				} else if ( "*I HST".equals( fieldId ) ) {  // hauptsachtitel
					doKata.setText( "Titel", attributeValue );
				} else if ( "*I HSTK".equals( fieldId ) ) {  // hauptsachtitel klassisch
					// Fills the title only while it is still empty, so HST wins whichever of the
					// two comes first.
					if ( doKata.getWorkedOnText( "Titel" ).length() == 0 ) doKata.setText( "Titel", attributeValue );
				} else if ( "*I ISBN".equals( fieldId ) ) {  // isbn
					doKata.setText( "ISBN", attributeValue );
				} else if ( "*I ISBNZ".equals( fieldId ) ) {  // zusatz zu isbn
					continue;
				} else if ( "*I ART".equals( fieldId ) ) {  // art
				 	// S and Z map to "Zei", V to "Vi", A and P to "CD"; E, G, M and U keep "Buc",
				 	// and any other code is printed.
				 	if ( "E".equals( attributeValue ) ) {
				 		// keep the media type set at the record start
				 	} else if ( "S".equals( attributeValue ) ) {
				 		doKata.setText( "MedArtKb", "Zei" );
				 	} else if ( "G".equals( attributeValue ) ) {
				 		// keep the media type set at the record start
				 	} else if ( "V".equals( attributeValue ) ) {
				 		doKata.setText( "MedArtKb", "Vi" );
				 	} else if ( "A".equals( attributeValue ) ) {
				 		doKata.setText( "MedArtKb", "CD" );
				 	} else if ( "P".equals( attributeValue ) ) {
				 		doKata.setText( "MedArtKb", "CD" );
				 	} else if ( "Z".equals( attributeValue ) ) {
				 		doKata.setText( "MedArtKb", "Zei" );
				 	} else if ( "M".equals( attributeValue ) ) {
				 		// keep the media type set at the record start
				 	} else if ( "U".equals( attributeValue ) ) {
				 		// keep the media type set at the record start
					} else {
				 		System.out.println( "ART = " + attributeValue );						
					}
				} else if ( "*I AUFL".equals( fieldId ) ) {  // auflage
					doKata.setText( "Auflage", attributeValue );
				} else if ( "*I BEARB".equals( fieldId ) ) {  // bearbeiter
					continue;
				} else if ( "*I VERF1".equals( fieldId ) ) {  // verfasser
					doKata.setText( "Autor", attributeValue );
					doKata.setBoolean( "VerfWerk", true );
				} else if ( "*I VERF2".equals( fieldId ) ) {  // nebeneintragung
					doKata.setText( "NebenEintr", attributeValue );
				} else if ( "*I VERF3".equals( fieldId ) ) {  // nebeneintragung
					// Each further person is appended after " ; " to the current NebenEintr text.
					doKata.setText( "NebenEintr", doKata.getWorkedOnText( "NebenEintr" ) + " ; " + attributeValue );
				} else if ( "*I PERS1".equals( fieldId ) ) {  // nebeneintragung
					doKata.setText( "NebenEintr", doKata.getWorkedOnText( "NebenEintr" ) + " ; " + attributeValue );
				} else if ( "*I PERS2".equals( fieldId ) ) {  // nebeneintragung
					doKata.setText( "NebenEintr", doKata.getWorkedOnText( "NebenEintr" ) + " ; " + attributeValue );
				} else if ( "*I PERS3".equals( fieldId ) ) {  // nebeneintragung
					doKata.setText( "NebenEintr", doKata.getWorkedOnText( "NebenEintr" ) + " ; " + attributeValue );
				} else if ( "*I PERS4".equals( fieldId ) ) {  // nebeneintragung
					doKata.setText( "NebenEintr", doKata.getWorkedOnText( "NebenEintr" ) + " ; " + attributeValue );
				} else if ( "*I HSTZU".equals( fieldId ) ) {  // zusatz zum hauptsachtitel
					doKata.setText( "UntTitel", attributeValue );
				} else if ( "*I VERFA".equals( fieldId ) ) {  // verfasserangabe
					continue;
				} else if ( "*I VERL".equals( fieldId ) ) {  // verlag
					doKata.setText( "Verlag", attributeValue );
				} else if ( "*I VORT".equals( fieldId ) ) {  // verlagsort
					doKata.setText( "Verlagsort", attributeValue );
				} else if ( "*I UMF".equals( fieldId ) ) {  // umfang
					doKata.setText( "Umfang", attributeValue );
				} else if ( "*I JAHR".equals( fieldId ) ) {  // jahr
					try {
						// The digit part found by extractDigitPart becomes ErschJahr and any text
						// before it ErschBem; if it returns "1998" for "ca. 1998", ErschBem is
						// "ca. " and ErschJahr 1998. A digit part too large for an int is only
						// logged.
						String jahrString = StringFunctions.extractDigitPart( attributeValue );
						if ( jahrString.length() > 0 ) {
							int pos = attributeValue.indexOf( jahrString );
							if ( pos > 0 ) doKata.setText( "ErschBem", attributeValue.substring( 0, pos ) );
							doKata.setInt( "ErschJahr", Integer.parseInt( jahrString ) );
						} else if ( attributeValue.length() > 0 ) {
							doKata.setText( "ErschBem", attributeValue );
						}
					} catch ( NumberFormatException e ) {
						Logger.getInstance().error( getClass(), e );
					}
				} else if ( "*I ESDAT".equals( fieldId ) ) {  // esdat (?)
					continue;
				} else if ( "*I EXEMP".equals( fieldId ) ) {  // anzahl exemplare
					continue;
				} else if ( "*I IKA".equals( fieldId ) ) {  // anmerkungen
					addAnnotation( attributeValue );
				} else if ( "*I MEDGR".equals( fieldId ) ) {  // mediengruppe
					doKata.setText( "StatGruppe", attributeValue );
				} else if ( "*I MESTA".equals( fieldId ) ) {  // arbeitsgang
					if ( !"E".equals( attributeValue ) ) {
				 		System.out.println( "MESTA = " + attributeValue );						
					}
				} else if ( "*I SW0".equals( fieldId ) ) {  // Schlagwort
					addCatchword( attributeValue );
				} else if ( "*I SW1".equals( fieldId ) ) {  // Schlagwort
					addCatchword( attributeValue );
				} else if ( "*I SYST".equals( fieldId ) ) {  // systematik
					// Up to three classification ids separated by "|"; StringTokenizer skips empty
					// tokens, so "A||B" sets SystemId A and System2Id B, and a fourth token is
					// ignored.
					StringTokenizer tokenizer = new StringTokenizer( attributeValue, "|" );
					if ( tokenizer.hasMoreTokens() ) doKata.setText( "SystemId", tokenizer.nextToken() );
					if ( tokenizer.hasMoreTokens() ) doKata.setText( "System2Id", tokenizer.nextToken() );
					if ( tokenizer.hasMoreTokens() ) doKata.setText( "System3Id", tokenizer.nextToken() );
				} else if ( "*I BARCO".equals( fieldId ) ) {  // barcode
					// BARCO and ZUDAT write into the copy row opened by the most recent
					// "*********E" line.
					doMedien.setText( "MedienEtik", attributeValue );
				} else if ( "*I ZUDAT".equals( fieldId ) ) {  // kaufdatum
					try {
						// An unparseable purchase date is printed and KaufDat is left unset.
						doMedien.setDate( "KaufDat", new Date( dateFormatddMMyyyy.parse( attributeValue ).getTime() ) );
					} catch ( ParseException e ) {
						System.out.println( attributeValue + " = date?" );
					}
				} else if ( line.startsWith( "*********M" ) ) { // satzgrenze
					if ( openMedia ) saveMedia();
					if ( openTitle ) saveKata();
					if ( importCount >= maxImport ) break;
					ignoreExemplare = false;
					doKata.newRowWithNextIdentifierAllocation();
					doKata.setText( "MedArtKb", "Buc" );
					catchwords = "";
					annotation = "";
					openTitle = true;
					// Counts every started record, including ones saveKata later skips for lacking
					// title, author and ISBN.
					importCount++;
				} else if ( line.startsWith( "*********E" ) ) { // satzgrenze
					if ( doMedien == null ) doMedien = new DoMedien();
					if ( openMedia ) saveMedia();
					doMedien.newRowWithNextIdentifierAllocation();
					openMedia = true;
					nbrOfMedia++;
					if ( statusInfoPresenter != null ) statusInfoPresenter.setStatusInformation( nbrOfMedia + " Medien importiert" );
				}
			}
		}
		// Flushes the record still open when input ends or a stop is requested.
		if ( openTitle ) saveKata();
		if ( openMedia ) saveMedia();
	}
	
	/**
	 * Separators go only between entries: "A" then "B" gives "A ; B", and the same for annotations
	 * with ", ".
	 */
	private void addCatchword( String catchword ) {
		if ( catchwords.length() > 0 ) catchwords += " ; "; 
		catchwords += catchword;
	}
	
	private void addAnnotation( String annoFragment ) {
		if ( annotation.length() > 0 ) annotation += ", "; 
		annotation += annoFragment;
	}
	
	/**
	 * Writes the collected catchwords and annotation, then saves only if title, author or ISBN is
	 * set; otherwise the record is dropped and ignoreExemplare stops its copies from being saved.
	 * openTitle is cleared either way.
	 */
	private void saveKata() {
		doKata.setText( "Schlagwort", catchwords );
		doKata.setText( "Annotation", annotation );
		if (
			"".equals( doKata.getWorkedOnText( "Titel" ) )
			&& "".equals( doKata.getWorkedOnText( "Autor" ) )
			&& "".equals( doKata.getWorkedOnText( "ISBN" ) )
		) {
			ignoreExemplare = true;
		} else {
			doKata.save();
		}
		openTitle = false;
	}
	
	private boolean hasNoTitleData() {
		return "".equals( doKata.getWorkedOnText( "Titel" ) )
			&& "".equals( doKata.getWorkedOnText( "Autor" ) )
			&& "".equals( doKata.getWorkedOnText( "ISBN" ) );
	}
	
	/**
	 * A copy is linked to the current title row and saved only when that title was kept; openMedia
	 * is cleared regardless, so a skipped copy is discarded.
	 */
	private void saveMedia() {
		if ( !ignoreExemplare && !hasNoTitleData() ) {
			doMedien.setInt( "KatalogNi", doKata.getIdentifyValueInt() );
			doMedien.save();
		}
		openMedia = false;
	}

	/**
	 * Returns false without a query for a null or empty ISBN; otherwise takes the id of the first
	 * matching row, closes the query and loads that row into doKata. The boolean decides whether
	 * the caller treats the record as new.
	 */
	private boolean loadByISBN()
	{
		if ( currentISBN == null || currentISBN.equals( "" ) ) {
			return false;
		} else {
			// quotes doubled to keep the ISBN a plain SQL literal
			doKata.select( "*",
				"ISBN = '" + currentISBN.replace( "'", "''" ) + "'"
			);
			
			boolean loaded = doKata.nextRow();
			int id = doKata.getIdentifyValueInt();
			doKata.closeQuery();
			doKata.load( id );
			return loaded;
		}
	}

	private void evaluate( String line )
	{
		// The tag comes from the first three characters and the indicator is "" when the line has
		// exactly three; "e" records go to the copy variant of the assignment.
		mabId = line.substring( 0, 3 ) ;
		try {
			indicator = line.substring( 3, 4 );
		} catch ( Exception e ) {
			indicator = "";
		}		
		if ( line.length() > 4 )
			actualAttributeValue = line.substring( 4, line.length() );
		else
			actualAttributeValue = "";
		if ( "e".equals( currentHYU ) ) {
			selfImportingCatalogData.assignAttributeMAB2Exmplar( mabId, indicator, actualAttributeValue, kataData );
		} else {
			selfImportingCatalogData.assignAttributeMAB2( mabId, indicator, actualAttributeValue, kataData );
		}

		// The 001 value is the source id checked against uebWerke when the title closes.
		if ( mabId.equals( "001" ) ) {
			currentSourceId = actualAttributeValue;
		}
		
		String foundISBN = null;
		// ISBNs come from field 540 with indicator " " or "a" and a value of at least ten
		// characters; thirteen-digit forms starting 978 or 979 get a wider window. For "ISBN
		// 3-12-345678-9 kart." the prefix case without 978 takes characters 5 to 17, giving
		// "3-12-345678-9".
		if (
			( mabId.equals( "540" ) )
			&& ( indicator.equals( " " ) || indicator.equals( "a" ) )
			&& ( actualAttributeValue.length() >= 10 )
		) {
			try {
				if ( "ISBN ".equals( actualAttributeValue.substring( 0, 5 ) ) ) {
					String isbnBegin = actualAttributeValue.substring( 5, 8 );
					if  ( "978".equals( isbnBegin ) || "979".equals( isbnBegin ) ) {
						int endOfIsbn = 22;
						if ( actualAttributeValue.length() < 22 ) {
							endOfIsbn = actualAttributeValue.length();
						}
						foundISBN = actualAttributeValue.substring( 5, endOfIsbn ).trim();
					} else {
						int endOfIsbn = 18; 
						if ( actualAttributeValue.length() < 18 ) {
							endOfIsbn = actualAttributeValue.length();
						}
						foundISBN = actualAttributeValue.substring( 5, endOfIsbn ).trim();
					}
				} else {
					String isbnBegin = actualAttributeValue.substring( 0, 3 );
					if  ( "978".equals( isbnBegin ) || "979".equals( isbnBegin ) ) {
						int endOfIsbn = 17;
						if ( actualAttributeValue.length() < 17 ) {
							endOfIsbn = actualAttributeValue.length();
						}
						foundISBN = actualAttributeValue.substring( 0, endOfIsbn ).trim();
					} else {
						int endOfIsbn = 13;
						if ( actualAttributeValue.length() < 13 ) {
							endOfIsbn = actualAttributeValue.length();
						}
						foundISBN = actualAttributeValue.substring( 0, endOfIsbn ).trim();
					}
				}
				// The first ISBN found in a title wins; later 540 lines do not replace it, and any
				// exception leaves currentISBN unchanged.
				if ( currentISBN == null || currentISBN.length() == 0 ) currentISBN = foundISBN;
			} catch ( Exception e ) {
				return;
			}
		}
	}
	
	// combines the data of the former cataloge data record with the actual one
	private void mergeUebKataData() {
		logDebug( kataData.autor + " / " + uebKataData.autor );
		if ( ( kataData.autor.length() == 0 ) && ( uebKataData.autor.length() > 0 ) )
			doKata.setText( "Autor", uebKataData.autor );
		if ( uebKataData.titel.length() > 0 )
			doKata.setText( "Titel", uebKataData.titel );
		String bandangabe = "";
		if ( kataData.bandangabe.length() > 0 ) bandangabe += kataData.bandangabe;
		if ( ( kataData.bandangabe.length() > 0 ) && ( kataData.titel.length() > 0 ) )
			bandangabe += ( ": " );
		if ( kataData.titel.length() > 0 ) bandangabe += kataData.titel;
		doKata.setText( "Bandangabe", bandangabe );
		if ( ( kataData.reihe.length() == 0 ) && ( uebKataData.reihe.length() > 0 ) )
			doKata.setText( "Reihe", uebKataData.reihe );
		if ( ( kataData.koerpers.length() == 0 ) && ( uebKataData.koerpers.length() > 0 ) )
			doKata.setText( "Koerpers", uebKataData.koerpers );
		if ( ( kataData.abwTitel1.length() == 0 ) && ( uebKataData.abwTitel1.length() > 0 ) )
			doKata.setText( "AbwTitel1", uebKataData.abwTitel1 );
		if ( ( kataData.abwTitel2.length() == 0 ) && ( uebKataData.abwTitel2.length() > 0 ) )
			doKata.setText( "AbwTitel2", uebKataData.abwTitel2 );
		if ( ( kataData.einhSaTit.length() == 0 ) && ( uebKataData.einhSaTit.length() > 0 ) )
			doKata.setText( "EinhSaTit", uebKataData.einhSaTit );
		if ( ( kataData.untTitel.length() == 0 ) && ( uebKataData.untTitel.length() > 0 ) )
			doKata.setText( "UntTitel", uebKataData.untTitel );
		if ( ( uebKataData.nebenEintr.length() > 0 )
			 && ( uebKataData.nebenEintr.length() > 0 )
		) {
			String allNebenEintr = "";
			if ( ( kataData.nebenEintr.length() > 0 ) && ( kataData.nebenEintr.length() > 0 ) )
				allNebenEintr += ( kataData.nebenEintr + " ; " );
			allNebenEintr += uebKataData.nebenEintr;
			doKata.setText( "nebenEintr", allNebenEintr );
		}
		if ( ( kataData.herausgeb.length() == 0 ) && ( uebKataData.herausgeb.length() > 0 ) )
			doKata.setText( "Herausgeb", uebKataData.herausgeb );
		if ( ( kataData.uebersetzt.length() == 0 ) && ( uebKataData.uebersetzt.length() > 0 ) )
			doKata.setText( "Uebersetzt", uebKataData.uebersetzt );
		if ( ( kataData.verlag.length() == 0 ) && ( uebKataData.verlag.length() > 0 ) )
			doKata.setText( "Verlag", uebKataData.verlag );
		if ( ( kataData.verlagsort.length() == 0 ) && ( uebKataData.verlagsort.length() > 0 ) )
			doKata.setText( "Verlagsort", uebKataData.verlagsort );
		if ( ( kataData.reihe.length() == 0 ) && ( uebKataData.reihe.length() > 0 ) )
			doKata.setText( "Reihe", uebKataData.reihe );
		if ( ( kataData.systemId.length() == 0 ) && ( uebKataData.systemId.length() > 0 ) )
			doKata.setText( "SystemId", uebKataData.systemId );
		if ( ( kataData.signFort.length() == 0 ) && ( uebKataData.signFort.length() > 0 ) )
			doKata.setText( "SignFort", uebKataData.signFort );
		if ( ( kataData.signTeil3.length() == 0 ) && ( uebKataData.signTeil3.length() > 0 ) )
			doKata.setText( "SignTeil3", uebKataData.signTeil3 );
		if ( ( kataData.auflage.length() == 0 ) && ( uebKataData.auflage.length() > 0 ) )
			doKata.setText( "Auflage", uebKataData.auflage );
		if ( ( kataData.erschBem.length() == 0 ) && ( uebKataData.erschBem.length() > 0 ) )
			doKata.setText( "ErschBem", uebKataData.erschBem );
		if ( ( kataData.umfang.length() == 0 ) && ( uebKataData.umfang.length() > 0 ) )
			doKata.setText( "Umfang", uebKataData.umfang );
		if ( ( kataData.illust.length() == 0 ) && ( uebKataData.illust.length() > 0 ) )
			doKata.setText( "Illust", uebKataData.illust );
		if ( ( kataData.beilagen.length() == 0 ) && ( uebKataData.beilagen.length() > 0 ) )
			doKata.setText( "Beilagen", uebKataData.beilagen );
		if ( ( kataData.fussnote.length() == 0 ) && ( uebKataData.fussnote.length() > 0 ) )
			doKata.setText( "Fussnote", uebKataData.fussnote );
		if ( ( uebKataData.schlagwort.length() > 0 )
			 && ( uebKataData.schlagwort.length() > 0 )
		) {
			String allCatchwords = "";
			if ( ( kataData.schlagwort.length() > 0 )
				 && ( kataData.schlagwort.length() > 0 )
			)
				allCatchwords += ( kataData.schlagwort + " ; " );
			allCatchwords += uebKataData.schlagwort;
			doKata.setText( "Schlagwort", allCatchwords );
		}
	}

	/**
	 * All log output goes through the Logger singleton, tagged with the runtime class.
	 */
	protected void logDebug( String text ) {
		Logger.getInstance().debug( getClass(), text );
	}
	protected void logInfo( String text ) {
		Logger.getInstance().info( getClass(), text );
	}
	protected void logError( Throwable throwable ) {
		Logger.getInstance().error( getClass(), throwable );
	}
	protected void logError( String text, Throwable throwable ) {
		Logger.getInstance().error( getClass(), text, throwable );
	}

	/**
	 * New titles for MAB and XML, started records for Bond-2, summed over all imports run on this
	 * instance.
	 */
	public int getImportAmount() {
		return importCount;
	}
	
}
