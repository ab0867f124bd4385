/*
 * Imports course master data and student-course assignments in a format that identifies students
 * by an external ID. Course rows are keyed by their abbreviation and the year given in each row.
 * Assignment rows are matched to students through loadByExternalId and linked to the course with
 * that abbreviation in the student's own year. The path-based check methods store the detected
 * encodings that the private path-based imports use, and importKurse(String, String) runs the
 * course file before the assignment file.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.io.TextFile;

import java.io.BufferedReader;

import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;

/**
 * Klasse für den Import von Kursdaten bei Format Allgemein_BeiID.
 */

public class KursImportAllgemeinBeiID extends LeserImport {

    /**
     * Header names the course file and the assignment file must contain; they are also passed to
     * NoDataFoundException.
     */
    private static String[] kurseMandatory = { "Kuerzel", "Jahrgang" };
    private static String[] kursZuordnungMandatory = { "SchuelerID", "Kuerzel" };

    public KursImportAllgemeinBeiID(DesktopExtendedSessionResources esd) {
        super(esd);
        setPreferredDelimiter(new char[] { ';', '|', ',' });
    }

    /**
     * Datei-Check der Format-spezifischen Kurse-Datei.
     */
    public String checkKurseFile(BufferedReader bure) {
        String result = null;
        try {
            // Null means the header passed; otherwise the exception's message is returned.
            checkFile(bure, kurseMandatory);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der Format-spezifischen Kursbelegung-Datei.
     */
    public String checkKursZuordnungFile(BufferedReader bure) {
        String result = null;
        try {
            checkFile(bure, kursZuordnungMandatory);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der Format-spezifischen Kurse-Datei.
     */
    public String checkKurseFile(String filePath, String charsetName) {
        String result = null;
        try {
            // The returned encoding is kept in kursEncoding, which the private importKurse(String)
            // uses to reopen the file.
            kursEncoding = checkFile(filePath, kurseMandatory, charsetName);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der Format-spezifischen Kursbelegung-Datei.
     */
    public String checkKursZuordnungFile(String filePath, String charsetName) {
        String result = null;
        try {
            // The returned encoding is kept in kursZOEncoding for the private
            // importKurszuordnung(String).
            kursZOEncoding = checkFile(filePath, kursZuordnungMandatory, charsetName);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Courses are imported first so they exist before students are linked to them; a missing
     * header in the course file throws before the assignment file is opened.
     */
    public void importKurse(String kurseFilePath, String kurszuordnungFilePath) throws CSVImport.NoDataFoundException {
        importKurse(kurseFilePath);
        importKurszuordnung(kurszuordnungFilePath);
    }

    /**
     * Only the surname and first-name headers are mapped here; all others go to the inherited
     * mapping.
     */
    protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
        if (columnName.equalsIgnoreCase("Nachname")) {
            cp.colNachname = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("Vorname")) {
            cp.colVorname = columnIndex;
        }
        else {
            super.setColumnIndex(columnName, columnIndex, cp);
        }
    }

    /**
     * Import der Format-spezifischen Kurse-Datei.
     */
    public void importKurse(BufferedReader bure) throws CSVImport.NoDataFoundException {
        char delimiter = guessDelimiter(bure);
        importKurse(new DataTextObjectWithDelimiter(bure, delimiter));
    }

    /**
     * Import der Format-spezifischen Kurse-Datei aus Textdatei.
     */
    private void importKurse(String filePath) throws CSVImport.NoDataFoundException {
        // The first line is read only to guess the delimiter, and the file is then reopened with
        // kursEncoding and closed in the finally block.
        TextFile inputFile = new TextFile(filePath);
        String line = "";
        if (inputFile.nextLine()) line = inputFile.getLine();
        char delimiter = guessDelimiter(line);
        inputFile.close();
        DataTextObjectWithDelimiter inp = new DataTextObjectWithDelimiter(filePath, delimiter, kursEncoding);
        try {
            importKurse(inp);
        }
        finally {
            inp.close();
        }
    }

    private void importKurse(DataTextObjectWithDelimiter inp) throws CSVImport.NoDataFoundException {
        String headerField = null;
        String kursKb;
        String kursBez;
        String jahrgang;
        String fach;
        int colKursKb = 0;
        int colKursBez = 0;
        int colJahrgang = 0;
        int colFach = 0;

        DoKurse doKurse = new DoKurse();
        doKurse.setSilentUpdate(true);

        inp.nextRow();
        // Header scan over 1-based columns: the single | evaluates getText on every test, so at
        // least maxColCheck columns are read and scanning stops at the first blank header after
        // them.
        for (int columnIndex = 0; columnIndex < maxColCheck | (headerField = inp.getText(++columnIndex)).length() > 0; ) {
            if (headerField.equalsIgnoreCase("Kuerzel")) {
                colKursKb = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Bezeichnung")) {
                colKursBez = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Jahrgang")) {
                colJahrgang = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Fach")) {
                colFach = columnIndex;
            }
        }

        // Kuerzel and Jahrgang are required; Bezeichnung and Fach are optional.
        if (colKursKb == 0 || colJahrgang == 0) {
            throw new CSVImport.NoDataFoundException(this, kurseMandatory);
        }

        while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && inp.nextRow()) {
            kursKb = inp.getText(colKursKb).trim();
            setStatusInformation("Kurs " + kursKb);
            // The year is taken untrimmed while the abbreviation is trimmed, and the pair forms
            // the course key.
            jahrgang = inp.getText(colJahrgang);
            // Abbreviation, year and description are set only for a new course, and an existing
            // course keeps them. Example: if course E1 of year 7 already exists, its row in the
            // file only overwrites Fach, when that column is present.
            if (!doKurse.load(new Identifier(new Object[] { kursKb, jahrgang }))) {
                doKurse.newRow();
                doKurse.setText("KursKb", kursKb);
                doKurse.setText("Jahrgang", jahrgang);
                kursBez = inp.getText(colKursBez).trim();
                doKurse.setText("KursBez", kursBez);
            }
            if (colFach > 0) {
                fach = inp.getText(colFach).trim();
                doKurse.setText("Fach", fach);
            }
            // Save runs for every row, whether the course was new or only loaded.
            doKurse.save();
        }

    }

    /**
     * Import der Format-spezifischen Kursbelegung-Datei.
     */
    public void importKurszuordnung(BufferedReader bure) throws CSVImport.NoDataFoundException {
        char delimiter = guessDelimiter(bure);
        importKurszuordnung(new DataTextObjectWithDelimiter(bure, delimiter));
    }

    /**
     * Import der Format-spezifischen Kursbelegung-Datei aus Textdatei.
     */
    private void importKurszuordnung(String filePath) throws CSVImport.NoDataFoundException {
        TextFile inputFile = new TextFile(filePath);
        String line = "";
        if (inputFile.nextLine()) line = inputFile.getLine();
        char delimiter = guessDelimiter(line);
        inputFile.close();
        DataTextObjectWithDelimiter inp = new DataTextObjectWithDelimiter(filePath, delimiter, kursZOEncoding);
        try {
            importKurszuordnung(inp);
        }
        finally {
            inp.close();
        }
    }

    private void importKurszuordnung(DataTextObjectWithDelimiter inp) throws CSVImport.NoDataFoundException {
        String headerField = null;
        String id;

        int colId = 0;
        int colKursKb = 0;

        DoLeser doLeser = new DoLeser();
        DoLeserKurse doLeserKurse = new DoLeserKurse();
        doLeserKurse.setSilentUpdate(true);

        inp.nextRow();
        // Same header scan as the course import.
        for (int columnIndex = 0; columnIndex < maxColCheck | (headerField = inp.getText(++columnIndex)).length() > 0; ) {
            if (headerField.equalsIgnoreCase("SchuelerID")) {
                colId = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Kuerzel")) {
                colKursKb = columnIndex;
            }
        }

        // SchuelerID and Kuerzel are both required.
        if (colId == 0 || colKursKb == 0) {
            throw new CSVImport.NoDataFoundException(this, kursZuordnungMandatory);
        }

        // Every student–course link is removed once the header is valid, so this file
        // replaces all assignments.
        doLeserKurse.unlinkAllCompletely();

        while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && inp.nextRow()) {
            id = inp.getText(colId);
            // Rows with an empty ID, or an ID no student has, are logged and skipped.
            if (id.length() > 0 && doLeser.loadByExternalId(id)) {
                setStatusInformation("Kurse von Sch\u00fcler mit externer ID " + id);
                // The course key uses the student's stored Jahrgang, not a value from the file: a
                // student in year 7 with Kuerzel " E1 " is linked to (E1, 7). Whether that course
                // exists is not checked here.
                if (!doLeserKurse.isLinked(doLeser.getIdentifier(), new Identifier(new Object[] { inp.getText(colKursKb).trim(), doLeser.getText("Jahrgang") }))) {
                    doLeserKurse.link(doLeser.getIdentifier(), new Identifier(new Object[] { inp.getText(colKursKb).trim(), doLeser.getText("Jahrgang") }));
                }
            }
            else {
                Logger.getInstance().warn(getClass(), "Kursdaten ohne Sch\u00fclerstamm: " + id);
            }
        }
    }

}
