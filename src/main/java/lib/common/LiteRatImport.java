/*
 * Imports library holdings from a delimited text file whose headers carry type and width suffixes,
 * as in TITEL,C,60. The header row is turned into a column pointer through setColumnIndex, which
 * maps these headers to catalogue fields and passes unknown ones to the inherited mapping.
 * importDetail then reads the rows. The path-based import guesses the delimiter from the first
 * line and reopens the file with the inherited encoding.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.io.TextFile;

import java.io.BufferedReader;

public class LiteRatImport extends KatalogCSVImport {

    /**
     * Author and title headers are the required columns for checkFile and for the missing-header
     * message.
     */
    private static String[] mandatory = { "AUTOR,C,60", "TITEL,C,60" };

    public LiteRatImport(DesktopExtendedSessionResources esd) {
        super(esd);
        setPreferredDelimiter(new char[] { ';', ',', '|' });
    }
    
    protected String[][] getMandatory() {
        return new String[][] { mandatory };
    }

    /**
     * Returns null when the header holds the required columns, otherwise the error message.
     */
    public String checkFile(BufferedReader bure) {
        String result = null;
        try {
            checkFile(bure, mandatory);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Import der LITERAT-spezifischen Bestandsdatei aus Textdatei.
     */
    public void importFromTextFile(String filePath, boolean useId) throws CSVImport.NoDataFoundException {
        // Delegates to the path-based import, passing useId on unchanged.
        importData(filePath, useId);
    }

    /**
     * Import der LITERAT-spezifischen Bestandsdatei.
     */
    public void importData(BufferedReader bure, boolean useId) throws CSVImport.NoDataFoundException {
        char delimiter = guessDelimiter(bure);
        importData(new DataTextObjectWithDelimiter(bure, delimiter), useId);
    }

    /**
     * Import der LITERAT-spezifischen Bestandsdatei aus Textdatei.
     */
    public void importData(String filePath, boolean useId) throws CSVImport.NoDataFoundException {
        Logger.getInstance().debug(getClass(), "begin main import using file " + filePath);
        TextFile inputFile = new TextFile(filePath);
        String line = "";
        // For an empty file the delimiter is guessed from an empty line; the first-line reader is
        // closed before the data is reopened.
        if (inputFile.nextLine()) line = inputFile.getLine();
        char delimiter = guessDelimiter(line);
        inputFile.close();
        Logger.getInstance().debug(getClass(), "using delimiter " + delimiter);
        DataTextObjectWithDelimiter inp = new DataTextObjectWithDelimiter(filePath, delimiter, encoding);
        try {
            importData(inp, useId);
        }
        finally {
            inp.close();
        }
    }

    protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
        if (columnName.equalsIgnoreCase("Inventarnr")) {
            cp.colMedienEtik = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("Medientyp")) {
            cp.colMedArtKb = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("Barcode")) {
            // Barcode and ISBN,C,13 both fill colISBN, so if both headers appear, the one assigned
            // last wins.
            cp.colISBN = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("AUTOR,C,60")) {
            cp.colAutor = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("TITEL,C,60")) {
            cp.colTitel = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("VERLAG,C,60")) {
            cp.colVerlag = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("Ort")) {
            cp.colVerlagsOrt = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("ISBN,C,13")) {
            cp.colISBN = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("REIHE,C,60")) {
            cp.colReihe = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("SACHGEBIET,C,60")) {
            // The SACHGEBIET header fills the system id column.
            cp.colSystemId = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("BAND,C,10")) {
            cp.colBand = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("JAHR,C,20")) {
            cp.colErscheinungsjahr = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("AUFLAGE,C,4")) {
            cp.colAuflage = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("SEITEN,C,20")) {
            cp.colUmfangsangabe = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("BEM,C,70")) {
            cp.colNotiz = columnIndex;
        }
        else {
            super.setColumnIndex(columnName, columnIndex, cp);
        }
    }

    private void importData(DataTextObjectWithDelimiter inp, boolean useId) throws CSVImport.NoDataFoundException {
        ColumnPointer cp = getColumnPointer(inp);
        // Only the title column is enforced here, so a file without an author column still
        // imports.
        if (cp.colTitel == 0) {
            throw new CSVImport.NoDataFoundException(this, getMessage(mandatory));
        }
        importDetail(inp, cp, useId);
    }

}
