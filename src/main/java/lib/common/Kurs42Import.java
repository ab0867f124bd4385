/*
 * Imports course data and student-course assignments from semicolon-, pipe- or comma-separated
 * files for the one school year set through setJahrgang. Each file kind has a check method that
 * returns null or the error text of a missing-header exception. The path-based checks also store
 * the detected encoding, which the matching path-based import later reads. Each import reads the
 * header row to find 1-based columns, then walks the rows while the alive confirmer allows,
 * creating missing courses keyed by course name and year. The assignment import matches students
 * by name, first name and optional birth date, resets their courses once per run and links each
 * listed course.
 */
package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.io.TextFile;

import java.io.BufferedReader;
import java.sql.Date;
import java.util.HashSet;

import lib.data.A;
import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;

/**
 * Klasse nach Teil 4.2 des BASIS.web-WebUntis-Handbuchs
 */

public class Kurs42Import extends LeserImport {

    /**
     * Header names each file kind must contain; they are handed to checkFile and to
     * NoDataFoundException when a required column is missing.
     */
    private static String[] schuelerMandatory = { "Name", "Vorname" };
    private static String[] kurseMandatory = { "Name" };
    private static String[] kursZuordnungMandatory = { "Name", "Vorname", "Kursbezeichnung" };

    /**
     * School year used in every course key and written to each matched student; the imports read
     * it but never set it, so setJahrgang must be called before importing.
     */
    private String jahrgang;

    public Kurs42Import(DesktopExtendedSessionResources esd) {
        super(esd);
        setPreferredDelimiter(new char[] { ';', '|', ',' });
    }

    /**
     * Each getter wraps its single mandatory list in a one-element outer array.
     */
    public String[][] getSchuelerMandatory() {
        return new String[][] { schuelerMandatory };
    }

    public String[][] getKurseMandatory() {
        return new String[][] { kurseMandatory };
    }

    public String[][] getKursZuordnungMandatory() {
        return new String[][] { kursZuordnungMandatory };
    }

    public void setJahrgang(String jahrgang) {
        this.jahrgang = jahrgang;
    }

    /**
     * Datei-Check der WebUntis-spezifischen Schueler-Datei.
     */
    public String checkSchuelerFile(BufferedReader bure) {
        // Null means the header passed; otherwise the exception's message is returned instead of
        // being thrown.
        String result = null;
        try {
            checkFile(bure, schuelerMandatory);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der WebUntis-spezifischen Kurse-Datei.
     */
    public String checkKurseFile(BufferedReader bure) {
        String result = null;
        try {
            checkFile(bure, kurseMandatory);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der WebUntis-spezifischen Kurszuordnung-Datei.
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
     * Datei-Check der WebUntis-spezifischen Kurse-Datei.
     */
    public String checkKurseFile(String filePath, String charsetName) {
        String result = null;
        try {
            // Besides checking, this keeps the encoding returned by checkFile in kursEncoding,
            // which importKurse(String) uses to reopen the file.
            kursEncoding = checkFile(filePath, kurseMandatory, charsetName);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Datei-Check der WebUntis-spezifischen Kursbelegung-Datei.
     */
    public String checkKursZuordnungFile(String filePath, String charsetName) {
        String result = null;
        try {
            // The returned encoding is kept in kursZOEncoding for importKurszuordnung(String).
            kursZOEncoding = checkFile(filePath, kursZuordnungMandatory, charsetName);
        }
        catch (CSVImport.NoDataFoundException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Maps this format's surname, first-name and birth-date headers onto the column pointer
     * case-insensitively, and leaves every other header name to the inherited mapping.
     */
    protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
        if (columnName.equalsIgnoreCase("Nachname")) {
            cp.colNachname = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("Vorname")) {
            cp.colVorname = columnIndex;
        }
        else if (columnName.equalsIgnoreCase("GebDat")) {
            cp.colGeburtsdatum = columnIndex;
        }
        else {
            super.setColumnIndex(columnName, columnIndex, cp);
        }
    }

    /**
     * Import der WebUntis-spezifischen Kurse-Datei.
     */
    public void importKurse(BufferedReader bure) throws CSVImport.NoDataFoundException {
        char delimiter = guessDelimiter(bure);
        importKurse(new DataTextObjectWithDelimiter(bure, delimiter));
    }

    /**
     * Import der WebUntis-spezifischen Kurse-Datei aus Textdatei.
     */
    public void importKurse(String filePath) throws CSVImport.NoDataFoundException {
        // The first line is read through a separate TextFile only to guess the delimiter; for an
        // empty file the guess is made from an empty string, and that file is closed before the
        // data is reopened with kursEncoding.
        TextFile inputFile = new TextFile(filePath);
        String line = "";
        if (inputFile.nextLine()) line = inputFile.getLine();
        char delimiter = guessDelimiter(line);
        inputFile.close();
        DataTextObjectWithDelimiter inp = new DataTextObjectWithDelimiter(filePath, delimiter, kursEncoding);
        // The finally block closes the reader even when a missing header throws.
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
        String fach;
        int colKursKb = 0;
        int colFach = 0;

        DoKurse doKurse = new DoKurse();
        doKurse.setSilentUpdate(true);

        // The first row is the header row.
        inp.nextRow();
        // Columns are 1-based, so 0 means not found. The single | evaluates both sides, so getText
        // runs and the index advances on every test: at least columns 1 to maxColCheck are
        // scanned, blank headers included, and scanning goes on past them until a blank header.
        // Example with header Name;Fach: index 1 gives Name, index 2 gives Fach.
        for (int columnIndex = 0; columnIndex < maxColCheck | (headerField = inp.getText(++columnIndex)).length() > 0; ) {
            if (headerField.equalsIgnoreCase("Name")) {
                colKursKb = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Fach")) {
                colFach = columnIndex;
            }
        }

        // Only the course-name column is required; without a Fach column every course gets an
        // empty subject.
        if (colKursKb == 0) {
            throw new CSVImport.NoDataFoundException(this, kurseMandatory);
        }

        // The alive confirmer is polled before each row, so a stop request ends the import between
        // rows; without a confirmer all rows are read.
        while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && inp.nextRow()) {
            kursKb = inp.getText(colKursKb).trim();
            fach = "";
            if (colFach != 0) fach = inp.getText(colFach).trim();
            setStatusInformation("Kurs " + kursKb);
            // A course that already exists for this name and year is left unchanged, so its
            // subject is not updated from the file.
            createKursIfNotExists(doKurse, kursKb, fach);
        }
    }

    /**
     * Import der WebUntis-spezifischen Kursbelegung-Datei.
     */
    public void importKurszuordnung(BufferedReader bure) throws CSVImport.NoDataFoundException {
        char delimiter = guessDelimiter(bure);
        importKurszuordnung(new DataTextObjectWithDelimiter(bure, delimiter));
    }

    /**
     * Import der WebUntis-spezifischen Kursbelegung-Datei aus Textdatei.
     */
    public void importKurszuordnung(String filePath) throws CSVImport.NoDataFoundException {
        TextFile inputFile = new TextFile(filePath);
        String line = "";
        if (inputFile.nextLine()) line = inputFile.getLine();
        char delimiter = guessDelimiter(line);
        inputFile.close();
        // Reopens the file with kursZOEncoding, the encoding stored by
        // checkKursZuordnungFile(String, String).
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
        String name;
        String firstName;
        Date dateOfBirth;
        String kursKB;
        // Identifiers of students already handled in this run: the first row for a student resets
        // his courses, and later rows only add links.
        HashSet<Identifier> leserIDs = new HashSet<Identifier>();
        int colName = 0;
        int colFirstName = 0;
        int colDateOfBirth = 0;
        int colKursKb = 0;

        DoLeser doLeser = new DoLeser();
        DoLeserKurse doLeserKurse = new DoLeserKurse();
        doLeserKurse.setSilentUpdate(true);

        inp.nextRow();
        // Same header scan as the course import; GebDat is the only optional column here.
        for (int columnIndex = 0; columnIndex < maxColCheck | (headerField = inp.getText(++columnIndex)).length() > 0; ) {
            if (headerField.equalsIgnoreCase("Name")) {
                colName = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Vorname")) {
                colFirstName = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("GebDat")) {
                colDateOfBirth = columnIndex;
            }
            else if (headerField.equalsIgnoreCase("Kursbezeichnung")) {
                colKursKb = columnIndex;
            }
        }

        // The name, first-name and course designation columns are checked here; without a GebDat column,
        // dateOfBirth stays null for every row.
        if (colName == 0 || colFirstName == 0 || colKursKb == 0) {
            throw new CSVImport.NoDataFoundException(this, kursZuordnungMandatory);
        }

        while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && inp.nextRow()) {
            // Name and first name are taken untrimmed, while the course name is trimmed.
            name = inp.getText(colName);
            firstName = inp.getText(colFirstName);
            dateOfBirth = null;
            if (colDateOfBirth != 0) dateOfBirth = inp.getDate(colDateOfBirth);
            kursKB = inp.getText(colKursKb).trim();
            // getLeser
            if (!"".equals(name) && !"".equals(firstName) && doLeser.loadByNameWithOrWithoutBirthday(name, firstName, dateOfBirth)) {
                // Example: for rows Meier;Anna;D1 and Meier;Anna;M2, the first row sets the year
                // if it differs, removes all old courses and links D1; the second finds Anna in
                // leserIDs and only links M2.
                if (!leserIDs.contains(doLeser.getIdentifier())) {
                    if (!doLeser.getText(A.JAHRGANG).equals(jahrgang)) {
                        doLeser.setText(A.JAHRGANG, jahrgang);
                        doLeser.save();
                    }
                    // beim ersten Mal alle bisherigen Kurse des Schuelers entfernen
                    doLeserKurse.unlinkAllKurse(doLeser.getIdentifier());
                    leserIDs.add(doLeser.getIdentifier());
                }
                // A course missing for this year is created with its name as description and an
                // empty subject.
                createKursIfNotExists(doKurse, kursKB, "");
                setStatusInformation("Kurse von Sch\u00fcler " + name + ", " + firstName);
                // The link key is course name plus the imported year, the same key
                // createKursIfNotExists uses, so an existing link is not added twice.
                if (!doLeserKurse.isLinked(doLeser.getIdentifier(), new Identifier(new Object[] { kursKB, jahrgang }))) {
                    doLeserKurse.link(doLeser.getIdentifier(), new Identifier(new Object[] { kursKB, jahrgang }));
                }
            }
            else {
                Logger.getInstance().warn(getClass(), "Kursdaten ohne Sch\u00fclerstamm: " + name + ", " + firstName);
            }
        }
    }

    /**
     * Loads the course by name and year and saves a new row only when none exists, using the name
     * also as description. A null doKurse is replaced, within this call only, by a new one
     * registered with the session resources.
     */
    private void createKursIfNotExists(DoKurse doKurse, String kursKb, String fach) {
        if (doKurse == null) {
            register(doKurse = new DoKurse(sessionResources));
            doKurse.setSilentUpdate(true);
        }
        if (!doKurse.load(new Identifier(new Object[] { kursKb, jahrgang }))) {
            doKurse.newRow();
            doKurse.setText("KursKb", kursKb);
            doKurse.setText("Jahrgang", jahrgang);
            doKurse.setText("KursBez", kursKb);
            doKurse.setText("Fach", fach);
            doKurse.save();
        }
    }

}
