/*
 * Imports a school textbook inventory from two semicolon-separated CSV files. The pupil file, when
 * one is set, is read first: each row becomes a new reader, and the reader is linked to a class
 * group that is created on first use. The book file is read second and is read on every call: each
 * row can create a catalog entry, always adds a copy when it has a barcode, and can record a loan
 * for a pupil imported earlier. Both loops check the AliveConfirmer before each row. The excel
 * flag picks which form of column label is used for every lookup. main runs the whole import once
 * against an embedded Derby database and prints status to the console.
 */
package lib.common;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DataTextObjectWithDelimiterAndLabels;
import de.lorvatra.dataobj.IdManager;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedArt;
import lib.data.DoMedien;
import lib.wui.GlobalInWui;

public class ImportFromSkBuch extends CSVImport implements InterruptibleProcess2 {
	public static void main(String [] args) {
		Logger.setLoggingFilePath(Global.getPerpustakaanUserDataDir()+File.separatorChar+"application.log", true, "Launching Version 6.4.004 using Java "+System.getProperty("java.version")+" by user "+System.getProperty("user.name")+" on "+System.getProperty("os.name")+" - "+System.getProperty("os.arch"));
		// Sets the table and column names IdManager uses for identifiers, before any data object
		// is created.
		IdManager.setIdTableNames("IdentCnt", "Entity", "IdentNr");		
		
		Global.getInstance().connectionSpecification = new ConnectionSpecification("jdbc:derby:C:\\Users\\Public\\databases\\perpustakaan",
				"org.apache.derby.jdbc.EmbeddedDriver", "default", "default");
		Global.getInstance().createOrCheckConnections();
		ImportFromSkBuch ifsb = new ImportFromSkBuch(GlobalInWui.getInstance());
		ifsb.setSchuelerCsvFile("C:\\Temp\\SK-Buch_Example\\SCHUELER.csv");		
		ifsb.setBuecherCsvFile("C:\\Temp\\SK-Buch_Example\\BUECHERsortiert.csv");

		// The AliveConfirmer always answers true, so this standalone run is never interrupted.
		ifsb.perform(GlobalInWui.getInstance(), 
				new AliveConfirmer() {
			@Override
			public boolean isToRun() {
				return true;
			}
		},
		new StatusInfoPresenter() {
			
			@Override
			public void setStatusInformation(String statusMessage) {
				System.out.println(statusMessage);				
			}
		});
		// The main connection is closed before the process exits explicitly.
		Global.getInstance().closeMainConnection();
		Runtime.getRuntime().exit(0);
	}
	     
    /**
     * The same delimiter is used for both the pupil file and the book file.
     */
    private char delimiter = ';';
    
    private String          buecherCsvFile;
    private String          schuelerCsvFile; 

    /**
     * When true, columns are looked up by their bare header label, such as "BARCODE". When false,
     * the label carries type and width suffixes, such as "BARCODE,C,7", so it matches headers
     * written in that form.
     */
    private boolean			excel = true;

    /**
     * Counts only newly created catalog entries, not copies or loans. It is never reset, so it
     * accumulates over repeated perform calls on one instance.
     */
    private int				buecherCount;
    
	public ImportFromSkBuch(DesktopExtendedSessionResources esr) {
		super(esr);
	}
	public void setExcel(boolean b) {
		excel = b;
	}

	public void setSchuelerCsvFile(String schuelerCsvFile) {
		this.schuelerCsvFile = schuelerCsvFile;
	}

	public void setBuecherCsvFile(String buecherCsvFile) {
		this.buecherCsvFile = buecherCsvFile;
	}
	
	public String getName() {
		return "SK-Buch-Import";
	}

    public void perform(DataObjectConstructionDetails docd, AliveConfirmer aliveConfirmer, StatusInfoPresenter statusInfoPresenter) {
    	setStatusInfoPresenter(statusInfoPresenter);

    	// The pupil pass is skipped for a null or empty path, but the book pass below still runs.
    	if(schuelerCsvFile!=null && !"".equals(schuelerCsvFile)) {
    		try (
    				InputStreamReader in = new InputStreamReader(new FileInputStream(schuelerCsvFile));
    				) {
    			DataTextObjectWithDelimiterAndLabels inputFile = new DataTextObjectWithDelimiterAndLabels(
    					new BufferedReader(in), delimiter);

    			DoLeser doLeser = new DoLeser();
    			doLeser.setSilentUpdate(true);
    			DoAuslGru doAuslGru = new DoAuslGru();
    			doAuslGru.setSilentUpdate(true);
    			while(aliveConfirmer.isToRun() && inputFile.nextRow()) {
    				// Once the reader limit is hit, each remaining row is only logged. The loop
    				// keeps reading to the end, so every left-out barcode appears in the log.
    				if(Global.getInstance().isExceededEvaluationForReader()) {
    					Logger.getInstance().info(this.getClass(), inputFile.getText(excel?"BARCODE":"BARCODE,C,7")+" left out: evaluation limit reached");
    					continue;
    				}
    				// No lookup by barcode comes first, so importing the same pupil file twice
    				// adds each pupil again.
    				doLeser.newRowWithNextIdentifierAllocation();
    				doLeser.setText(A.AUSWEIS_ID, inputFile.getText(excel?"BARCODE":"BARCODE,C,7"));
    				doLeser.setText("Nachname", inputFile.getText(excel?"ZUNAME_S":"ZUNAME_S,C,20"));
    				doLeser.setText("Vorname", inputFile.getText(excel?"VORNAME_S":"VORNAME_S,C,20"));
    				setStatusInformation(inputFile.getText(excel?"BARCODE":"BARCODE,C,7")+" / "+inputFile.getText(excel?"ZUNAME_S":"ZUNAME_S,C,20")+" / "+inputFile.getText(excel?"VORNAME_S":"VORNAME_S,C,20"));

    				// A blank class leaves AuslGruNi unset on the reader.
    				String klasse = inputFile.getText(excel?"KLASSE":"KLASSE,C,14").trim();
    				if(klasse.length()>0) {
    					// Either branch leaves doAuslGru on the group named klasse. For two pupils
    					// in the same class, the first row creates the group and the second only
    					// loads it, so both get the same id.
    					if(!doAuslGru.loadByAuslGruBz(klasse)) {
    						doAuslGru.newRowWithNextIdentifierAllocation();
    						doAuslGru.setText("AuslGruBz", klasse);
    						doAuslGru.save();
    					}
    					doLeser.setInt("AuslGruNi", doAuslGru.getIdentifyValueInt());
    				}
    				doLeser.save();
    			}
    			inputFile.close();
    			doLeser.free(); 
    			doAuslGru.free(); 
    		} catch (FileNotFoundException e) {
    			Logger.getInstance().error(this.getClass(), e);
    		} catch (IOException e) {
    			Logger.getInstance().error(this.getClass(), e);
    		}
    	}
    	
    	
    	try (
    			InputStreamReader in = new InputStreamReader(new FileInputStream(buecherCsvFile));
    			) {
    		DataTextObjectWithDelimiterAndLabels inputFile = new DataTextObjectWithDelimiterAndLabels(
    				new BufferedReader(in), delimiter);

    		DoKata doKata = new DoKata();
    		doKata.setSilentUpdate(true);
    		DoMedien doMedien = new DoMedien();
    		doMedien.setSilentUpdate(true);
    		DoLeser doLeser = new DoLeser();
    		doLeser.setSilentUpdate(true);
    		DoAusl doAusl = new DoAusl();
    		doAusl.setSilentUpdate(true);

    		// Holds the previous row's title. A row with the same title keeps using the catalog
    		// entry already loaded in doKata, with no ISBN lookup.
    		String lastTitel = null;
    		while(aliveConfirmer.isToRun() && inputFile.nextRow()) {
    			String medienEtik = inputFile.getText(excel?"BBARCODE":"BBARCODE,C,7");
    			String isbn = inputFile.getText(excel?"ISBN":"ISBN,C,17");
    			String titel = inputFile.getText(excel?"TITEL":"TITEL,C,30");
    			String schueler = "";
    			int schuelerIndex = -1;
    			// Scans SCHUELER9 down to SCHUELER1 and keeps the highest-numbered column with at
    			// least 7 characters. For example, if only SCHUELER3 is long enough, schuelerIndex
    			// is 3 and the loan date later comes from RAUS3. If none qualify, schueler stays
    			// "" and no loan is made.
    			for(int i=9;i>0;i--) {
    				String schuelerI = inputFile.getText(excel?"SCHUELER"+i:"SCHUELER"+i+",C,45");
    				if(schuelerI.length()>=7) {
    					schuelerIndex = i;
    					schueler = schuelerI;
    					break;
    				}
    			}
    			// Only the exact text "WAHR" counts as lent.
    			boolean entliehen = "WAHR".equals(inputFile.getText(excel?"ENTLIEHEN":"ENTLIEHEN,L"));
    			setStatusInformation(medienEtik+" / "+titel+" / "+isbn+" / "+schueler);
    			// A new catalog entry is made only when the title differs from the previous row
    			// and either the ISBN is blank or no entry has it. When loadByISBN succeeds,
    			// doKata already holds that entry and it is reused.
    			if(!titel.equals(lastTitel) &&
    					("".equals(isbn) ||
    							!doKata.loadByISBN(isbn))) {
    				// Skipping here also skips the copy and the loan, and lastTitel is not updated
    				// for this row.
    				if(Global.getInstance().isExceededEvaluationForCatalog()) {
    					Logger.getInstance().info(this.getClass(), medienEtik+" / "+titel+" left out: evaluation limit reached");
    					continue;
    				}
    				buecherCount++;
    				doKata.newRowWithNextIdentifierAllocation();
    				doKata.setText("ISBN", isbn);
    				// New catalog entries always get the first short description of the media
    				// types.
    				doKata.setText("MedArtKb", DoMedArt.StaticShortDescriptions[0]);
    				doKata.setText("Titel", titel);
    				doKata.setText("Verlag", inputFile.getText(excel?"VERLAG":"VERLAG,C,30"));
    				doKata.save();
    			}
    			lastTitel = titel;
    			if(medienEtik!=null && medienEtik.length()>0) {
    				doMedien.newRowWithNextIdentifierAllocation();
    				// The copy is linked to whatever entry doKata currently holds: new, found by
    				// ISBN, or carried over from the previous title.
    				doMedien.setInt("KatalogNi", doKata.getIdentifyValueInt());
    				doMedien.setText("MedienEtik", medienEtik);
    				// An unparsable price or condition only leaves that field unset; the copy is
    				// still inserted.
    				try {
    					doMedien.setDouble("Preis", inputFile.getDouble(excel?"PREIS_EURO":"PREIS_EURO,N,6,2", true));
    				} catch (NumberFormatException e) {				
    				}
    				try {
    					doMedien.setInt(A.ZUSTAND, inputFile.getInt(excel?"ZUSTAND":"ZUSTAND,N,2,0"));
    				} catch (NumberFormatException e) {				
    				}
    				doMedien.insert();
    			}
    			// A loan needs the lent flag, a pupil column and a copy created in this row, so
    			// doMedien's id is this row's copy.
    			if(entliehen && schueler.length()>=7 && medienEtik!=null && medienEtik.length()>0) {
    				// The first 7 characters are the pupil barcode, the same width as BARCODE in
    				// the pupil file.
    				String barcode = schueler.substring(0, 7); 
    				if(doLeser.loadByBarcode(barcode)) {
    					doAusl.newRow();
    					doAusl.setInt(A.MEDIEN_NI, doMedien.getIdentifyValueInt());
    					doAusl.setInt(A.LESER_NI, doLeser.getIdentifyValueInt());
    					doAusl.setDate("AuslDatum", inputFile.getDate(excel?"RAUS"+schuelerIndex:"RAUS"+schuelerIndex+",C,10"));
    					// due back in 31 days
						doAusl.setDate("Rueckgabe", new Date(System.currentTimeMillis()+((long)31*24*60*60*1000)));
						doAusl.save();
    				} else {
    					// When the barcode is unknown, the copy stays but no loan is recorded.
    					Logger.getInstance().info(this.getClass(), barcode+" not found");
    				}
    			}
    		}
    		inputFile.close();
    		doKata.free(); 
    		doMedien.free(); 
    		doAusl.free(); 
    		doLeser.free(); 
    	} catch (FileNotFoundException e) {
    		Logger.getInstance().error(this.getClass(), e);
    	} catch (IOException e) {
    		Logger.getInstance().error(this.getClass(), e);
    	}
	}
    /**
     * Number of catalog entries created, read after perform.
     */
    public int getBuecherCount() {
		return buecherCount;
	}
}
