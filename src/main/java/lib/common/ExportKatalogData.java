/*
 * Writes catalogue records and their media to a semicolon-separated text file, with one line per
 * media item. perform first writes a header of column descriptions. It then selects catalogue rows
 * in SortFolge order and, for each one, selects its media by KatalogNi. Each line holds the
 * catalogue fields from outputKatalogDate, then the media fields, then an optional availability
 * value; a catalogue record without media still gets one line whose media fields are empty. Every
 * field passes through addField(StringBuffer, String), which escapes the value and uses
 * exportedColumns to decide on a leading separator, so each line must start with that counter at
 * zero.
 */
package lib.common;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.ExportData;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.StringFunctions;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import lib.data.DoFachber;
import lib.data.DoKata;
import lib.data.DoKlarSyst;
import lib.data.DoMandant;
import lib.data.DoMedien;
import lib.data.DoNichtVf;
import lib.data.DoSperrKat;
import lib.data.DoSprache;

/*
Export der Katalog- und Mediendaten als Textdatei mit Semikolon
als Attributtrennzeichen. Werte, die keine reine Zahl sind, werden
in Anführungsstriche gesetzt, enthaltene Anführungsstriche verdoppelt.
Zeilenumbrüche in Werten werden durch " - " ersetzt.
*/


public class ExportKatalogData extends ExportData {

    /**
     * Output path. It is opened anew on each perform, and both writer constructors truncate an
     * existing file.
     */
    private String fileName;
    private ExtendedSessionResources extendedSessionResources;
    /**
     * Field names to include; null means every column. The name "Verfuegbarkeit" switches on the
     * extra availability column.
     */
    private Vector<String> columnsToExport;

    private DoKata doKata;
    private DoMedien doMedien;

    /**
     * Lookup objects for id columns that are written as text. Each is created and registered on
     * first use and then reused for every following row.
     */
    private DoKlarSyst doKlarSyst;
    private DoSperrKat doSperrKat;
    private DoFachber doFachber;
    private DoSprache doSprache;
    private DoMandant doMandant;
    private DoNichtVf doNichtVf;

    /**
     * Number of fields already appended to the current line. addField puts ";" in front of a field
     * only when this is above zero, so it is reset to 0 whenever a new line begins.
     */
    private int exportedColumns;


    /**
     * Passes a null column list, so every column is exported.
     */
    public ExportKatalogData(String fileName, ExtendedSessionResources extendedSessionResources) {
        this(fileName, extendedSessionResources, null);
    }

    public ExportKatalogData(String fileName, ExtendedSessionResources extendedSessionResources,
    		Vector<String> columnsToExport) {
        this.fileName = fileName;
        this.extendedSessionResources = extendedSessionResources;
        this.columnsToExport = columnsToExport;
    }

    public String getName() {
        return R.getString("Katalogdaten-Export");
    }

    /**
     * Any exception is logged rather than propagated. Because the writer is closed in finally, the
     * lines written before a failure stay in the file.
     */
    public void perform(DataObjectConstructionDetails docd, AliveConfirmer ac, StatusInfoPresenter sip) {
        register(doKata = new DoKata(docd));
        register(doMedien = new DoMedien(docd));

        int kataCount = 0;
        OutputStreamWriter writer = null;
        try {
            // With a charset name the file is encoded in it; otherwise FileWriter uses the
            // platform default encoding. An unknown charset name throws, and the catch below ends
            // the export.
            if (charSet != null && charSet.length() > 0) {
                writer = new OutputStreamWriter(new FileOutputStream(fileName), charSet);
            }
            else {
            	writer = new FileWriter(fileName);
            }
            doKata.newRow();
            doMedien.newRow();
            StringBuffer line = new StringBuffer();
            exportedColumns = 0;
            // BLOB catalogue columns are left out here, just as in outputKatalogDate, so the
            // header and the data columns line up.
            for (AbstractAttribute attribute : doKata.getAttributes()) {
                if (attribute.getType() != java.sql.Types.BLOB && isToExport(attribute.getFieldName())) {
                    addField(line, attribute.getDescription());
                }
            }
            for (AbstractAttribute attribute : doMedien.getAttributes()) {
                if (isToExport(attribute.getFieldName())) {
                    addField(line, attribute.getDescription());
                }
            }
            if (isToExport("Verfuegbarkeit")) {
                addField(line, "Verfuegbarkeit");
            }
            // Lines end with CRLF whatever the platform.
            line.append("\r\n");
            writer.write(line.toString());

            // whereCondition is passed unchanged as the filter for catalogue rows.
            doKata.select("*", whereCondition, "SortFolge");
            // ac.isToRun() is checked before each row, so a cancellation stops the export between
            // lines and the file keeps what was already written.
            while (ac.isToRun() && doKata.nextRow()) {
                // The counter is post-incremented, so the first record is shown as 0.
                sip.setStatusInformation(R.getString("Bearbeite_Katalogisat") + " " + kataCount++);
                int medienCounter = 0;
                line = new StringBuffer();
                exportedColumns = 0;

                // select data
                doMedien.select("*", "KatalogNi = " + doKata.getIdentifyValueInt());
                // Each media row yields one complete output line, which repeats the catalogue
                // fields in front of the media fields.
                while (ac.isToRun() && doMedien.nextRow()) {
                    medienCounter++;
                    
                	outputKatalogDate(line);

                    for (AbstractAttribute attribute : doMedien.getAttributes()) {
                        String fieldName = attribute.getFieldName();
                        if (isToExport(fieldName)) {
                            // NichtVfNi holds an id. It is written as the NichtVfBz text of the
                            // loaded record, or as an empty field when load fails, so the column
                            // count stays the same.
                            if ("NichtVfNi".equals(fieldName)) {
                                if (doNichtVf == null) {
                                    register(doNichtVf = new DoNichtVf());
                                }
                                if (doNichtVf.load(doMedien.getInt(fieldName))) {
                                    addField(line, doNichtVf.getText("NichtVfBz"));
                                }
                                else {
                                    addField(line, "");
                                }
                            }
                            else {
                            	addField(line, doMedien, attribute.getFieldName());
                            }
                        }
                    }
                	if (isToExport("Verfuegbarkeit")) {
                		// The value depends only on the catalogue row and the current user's group
                		// id, so every media line of the same record carries the same
                		// availability.
                		addField(line, doKata.getLendStateCumulated(
                				extendedSessionResources.getCurrentUser().getGroupId(), 
                				extendedSessionResources));
            		}
	            	line.append("\r\n");
		            writer.write(line.toString());
		            // A fresh buffer and counter let the next media row, or the empty-media line
		            // below, start without a separator.
		            line = new StringBuffer();
		            exportedColumns = 0;

                }
                // Closes the media query before the next catalogue row issues a new select on the
                // same object.
                doMedien.closeQuery();
                // No media matched, so the catalogue fields are written once, followed by one
                // empty field for each exported non-BLOB media column.
                if (medienCounter == 0) {
                	// Noch ein Satz Dummyfelder!
	                outputKatalogDate(line);

	                for (AbstractAttribute attribute : doMedien.getAttributes()) {
	                    String fieldName = attribute.getFieldName();
	                    if (attribute.getType() != java.sql.Types.BLOB && isToExport(fieldName)) {
	                        addField(line, "");
	                    }
                    }
	            	if (isToExport("Verfuegbarkeit")) {
	            		addField(line, doKata.getLendStateCumulated(
	            				extendedSessionResources.getCurrentUser().getGroupId(), 
	            				extendedSessionResources));
	        		}
	            line.append("\r\n");
		            writer.write(line.toString());
		            line = new StringBuffer();
		            exportedColumns = 0;
	                }
            }
        }
        catch (Exception e) {
            // perform returns normally after logging, whether or not the whole file was written.
            Logger.getInstance().error(getClass(), e);
        }
        finally {
            if (writer != null) 
                try {
                    writer.close();
                }
                catch (Exception e1){}
        }
        // Runs after the try statement, so the catalogue query is also closed when an exception
        // was caught.
        doKata.closeQuery();
    }

    /**
     * Appends one field for each exported non-BLOB catalogue column, in attribute order.
     * KlarSystNi, SperrKatNi, FachberNi, SpracheNi and MandantNi are written as text from their
     * lookup objects. Every branch appends exactly one field, which keeps the line aligned with
     * the header.
     */
    protected void outputKatalogDate(StringBuffer line) {
        for (AbstractAttribute attribute : doKata.getAttributes()) {
            String fieldName = attribute.getFieldName();
            if (attribute.getType() != java.sql.Types.BLOB && isToExport(fieldName)) {
                if ("KlarSystNi".equals(fieldName)) {
                    String klarSyst = "";
                    int klarSystNi = doKata.getInt("KlarSystNi");
                    // A KlarSystNi of 0 or less writes an empty field without creating the lookup
                    // object.
                    if (klarSystNi > 0) {
                        if (doKlarSyst == null) {
                            register(doKlarSyst = new DoKlarSyst());
                        }
                        klarSyst = doKlarSyst.getAll(klarSystNi);
                    }
                    addField(line, klarSyst);
                }
                else if ("SperrKatNi".equals(fieldName)) {
                    if (doSperrKat == null) {
                        register(doSperrKat = new DoSperrKat());
                    }
                    // The outcome of load decides the field: the SperrKatBz text on success,
                    // otherwise an empty field. The FachberNi, SpracheNi and MandantNi branches
                    // follow the same pattern.
                    if (doSperrKat.load(doKata.getInt(fieldName))) {
                        addField(line, doSperrKat.getText("SperrKatBz"));
                    }
                    else {
                        addField(line, "");
                    }
                }
                else if ("FachberNi".equals(fieldName)) {
                    if (doFachber == null) {
                        register(doFachber = new DoFachber());
                    }
                    if (doFachber.load(doKata.getInt(fieldName))) {
                        addField(line, doFachber.getText("FachberBz"));
                    }
                    else {
                        addField(line, "");
                    }
                }
                else if ("SpracheNi".equals(fieldName)) {
                    if (doSprache == null) {
                        register(doSprache = new DoSprache());
                    }
                    if (doSprache.load(doKata.getInt(fieldName))) {
                        addField(line, doSprache.getText("SpracheBz"));
                    }
                    else {
                        addField(line, "");
                    }
                }
                else if ("MandantNi".equals(fieldName)) {
                    if (doMandant == null) {
                        register(doMandant = new DoMandant());
                    }
                    if (doMandant.load(doKata.getInt(fieldName))) {
                        addField(line, doMandant.getText("MandantBz"));
                    }
                    else {
                        addField(line, "");
                    }
                }
                else {
                    // All other columns are written as text, whatever their SQL type.
                    addField(line, doKata, fieldName);
                }
            }
        }
	}

    /**
     * A null list exports everything; otherwise the name must equal an entry exactly, since
     * Vector.contains uses equals.
     */
    private boolean isToExport(String columnName) {
    	return columnsToExport == null || columnsToExport.contains(columnName);
	}

	/**
	 * The parameter shadows the field of the same name; outputKatalogDate passes the field.
	 */
	protected void addField(StringBuffer line, DoKata doKata, String columnName) {
        String value = doKata.getTextNoMatterWhatTypeOfColumn(columnName);
        addField(line, value);
    }
    
    protected void addField(StringBuffer line, DoMedien doMedien, String columnName) {
        String value = doMedien.getTextNoMatterWhatTypeOfColumn(columnName);
        addField(line, value);
    }

    /**
     * A null value becomes empty. CRLF is replaced before LF so that a Windows line break turns
     * into a single " - " and not into a CR followed by " - "; a lone CR is left as it is.
     */
    protected void addField(StringBuffer line, String value) {
        if (value == null) {
            value = "";
        }
        value = StringFunctions.replaceAll(value, "\r\n", " - ");
        value = StringFunctions.replaceAll(value, "\n", " - ");
        // Example: "12,50" becomes "12.50" for the test, matches, and is written unquoted as
        // 12,50. "1.234,5" becomes "1.234.5", fails the test, and is written as "1.234,5". He said
        // "x" is written as "He said ""x""". Empty values stay unquoted.
        if (!value.isEmpty() &&
        		!value.trim().replace(',', '.').matches("-?\\d+(\\.\\d+)?")) {
        	// quote everything that is not a plain number
        	value = '"' + value.replaceAll("\"", "\"\"") + '"';
        }
        // The separator goes in front of every field except the first one of a line.
        if (exportedColumns > 0) {
            line.append(";");
        }
        line.append(value);
        exportedColumns++;
    }
}
