/*
 * Updates existing readers from two CSV files in the given directory, both read in Cp1252. The
 * comma-separated file supplies the mandate date and builds SEPAID. The semicolon-separated file
 * supplies IBAN, BIC and account holder and marks the reader for repeated debit. Readers are
 * matched by barcode, and rows with no match are only logged. Both loops share the inherited
 * importCount and maxImport, so the limit covers the two files together: once it is reached in the
 * first, the second reads nothing.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;

import java.io.File;

import lib.data.DoLeser;

public class ImportSpecialCusanus extends CSVImport {
	public ImportSpecialCusanus(DesktopExtendedSessionResources esr) {
		super(esr);
	}

	
    public void importFromTextFile(String statusInfoPresenterPath) {    	
    	
    	DoLeser doLeser = new DoLeser(sessionResources);
    	doLeser.setSilentUpdate(true);

    	DataTextObjectWithDelimiter inp = new DataTextObjectWithDelimiter(statusInfoPresenterPath+File.separator+"Signaturdatum-Mandatsanhang.csv", ',', "Cp1252");
    	// The first row is the header and is skipped.
    	inp.nextRow();	    	// headline
    	while(importCount<maxImport && aliveConfirmer.isToRun() && inp.nextRow()){
    		if(doLeser.loadByBarcode(inp.getText(1))){
    			importCount++;
    			setStatusInformation(inp.getText(1));
    			doLeser.setDate("DtMandat", inp.getDate(2));
    			// The mandate id is the barcode, a hyphen, then column 3. For barcode "1234567"
    			// and column 3 "01", it becomes "1234567-01".
    			doLeser.setText("SEPAID", inp.getText(1)+"-"+inp.getText(3));
    			doLeser.save();
    		} else {
    			Logger.getInstance().info(this.getClass(), inp.getText(1)+" not found");
    		}
    	}
    	
    	inp.close();
    	inp = new DataTextObjectWithDelimiter(statusInfoPresenterPath+File.separator+"Girokonten.csv", ';', "Cp1252");
    	inp.nextRow();	    	// headline
    	while(importCount<maxImport && aliveConfirmer.isToRun() && inp.nextRow()){
    		// The pupil number is read as a number and truncated to build the barcode, so "1234.0"
    		// in the file matches barcode "1234".
    		double schuelerNummer = inp.getDouble(7, true); 
    		String schuelerId = Integer.toString((int)schuelerNummer);
    		if(doLeser.loadByBarcode(schuelerId)){
    			importCount++;
    			setStatusInformation(inp.getText(6));
    			doLeser.setText("LastIBAN", inp.getText(2));
    			doLeser.setText("LastBIC", inp.getText(3));
    			doLeser.setText("KontoInhab", inp.getText(6));
    			doLeser.setRepeatedDebit();
    			doLeser.save();
    		} else {
    			Logger.getInstance().info(schuelerId+" not found");
    		}
    	}
    	inp.close();        				 		    		
    	doLeser.free();
    }
}
