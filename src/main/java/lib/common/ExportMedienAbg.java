/*
 * Writes DoMedienAbg rows to a semicolon-separated text file, one line per row, in SortFolge order
 * after the filter given to set. Each line holds the exported columns twice: first through
 * outputKatalogDate, which turns several id columns into text, then through the loop in perform,
 * which turns only NichtVfNi into text. The header repeats the column descriptions twice to match,
 * and can add an availability column whose data fields are empty. Unlike ExportKatalogData, no
 * column type is filtered out, and a value is quoted only when it contains ";" or a quote. Charset
 * and filter come from set; until it is called both are null and the platform encoding is used.
 */
package lib.common;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.StringFunctions;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import lib.data.DoFachber;
import lib.data.DoKlarSyst;
import lib.data.DoMandant;
import lib.data.DoMedienAbg;
import lib.data.DoNichtVf;
import lib.data.DoSperrKat;
import lib.data.DoSprache;

/*
Export der Medienabgänge als Textdatei mit Semikolon als
Attributtrennzeichen. Werte mit Semikolon oder Anführungsstrich
werden in Anführungsstriche gesetzt, enthaltene Anführungsstriche
verdoppelt. Zeilenumbrüche in Werten werden durch " - " ersetzt.
*/


public class ExportMedienAbg 
			extends ExemptibleManagerImplementation
			implements InterruptibleProcess2 {

    /**
     * Output path. It is opened anew in perform, so existing content is replaced.
     */
    private String fileName;
    private lib.common.ExtendedDataObjectConstructionDetails edocd;
    /**
     * Null means every column is exported. The name "Verfuegbarkeit" adds the availability column.
     */
    private Vector<String> columnsToExport;

    /**
     * Encoding name and row filter. Both are given through set and stay null until then.
     */
    private String charSet;
    private String whereCondition;

    private DoMedienAbg doMedienAbg;

    /**
     * Lookup objects are created and registered on first use and reused for every following row.
     */
    private DoKlarSyst doKlarSyst;
    private DoSperrKat doSperrKat;
    private DoFachber doFachber;
    private DoSprache doSprache;
    private DoMandant doMandant;
    private DoNichtVf doNichtVf;

    /**
     * Number of fields already appended to the current line. The separator is added only when this
     * is above zero, so it is reset whenever a line begins.
     */
    private int exportedColumns;


    public ExportMedienAbg(String fileName, lib.common.ExtendedDataObjectConstructionDetails edocd) {
        this(fileName, edocd, null);
    }

    public ExportMedienAbg(String fileName, lib.common.ExtendedDataObjectConstructionDetails edocd,
    		Vector<String> columnsToExport) {
        this.fileName = fileName;
        this.edocd = edocd;
        this.columnsToExport = columnsToExport;
    }

    public String getName() {
        return R.getString("Katalogdaten-Export");
    }

    /**
     * Must be called before perform to take effect. An empty or null charset selects the platform
     * default encoding.
     */
    public void set(String charSet, String whereCondition) {
        this.charSet = charSet;
        this.whereCondition = whereCondition;
    }

    /**
     * Errors while writing are logged, not thrown. The writer is closed in finally, and a failure
     * on close is logged as well.
     */
    public void perform(DataObjectConstructionDetails docd, AliveConfirmer ac, StatusInfoPresenter sip) {
        register(doMedienAbg = new DoMedienAbg(docd));

        int kataCount = 0;
        OutputStreamWriter writer = null;
        try {
            // With a charset name the file uses that encoding; otherwise FileWriter uses the
            // platform default.
            if (charSet != null && charSet.length() > 0) {
                writer = new OutputStreamWriter(new FileOutputStream(fileName), charSet);
            }
            else {
            	writer = new FileWriter(fileName);
            }
            doMedienAbg.newRow();
            StringBuffer line = new StringBuffer();
            exportedColumns = 0;
            // The first header pass matches the fields appended by outputKatalogDate.
            for (AbstractAttribute attribute : doMedienAbg.getAttributes()) {
                if (isToExport(attribute.getFieldName())) {
                    addField(line, attribute.getDescription());
                }
            }
            // The second pass over the same attributes matches the loop in the row handling, so
            // each column description appears twice.
            for (AbstractAttribute attribute : doMedienAbg.getAttributes()) {
                if (isToExport(attribute.getFieldName())) {
                    addField(line, attribute.getDescription());
                }
            }
            // The data lines write an empty value under this header.
            if (isToExport("Verfuegbarkeit")) {
                addField(line, "Verfuegbarkeit");
            }
            line.append("\r\n");
            writer.write(line.toString());

            // whereCondition is passed unchanged as the filter.
            doMedienAbg.select("*", whereCondition, "SortFolge");
            // isToRun() is checked before each row, so a cancellation leaves the lines already
            // written in the file.
            while (ac.isToRun() && doMedienAbg.nextRow()) {
                sip.setStatusInformation(R.getString("Bearbeite_Katalogisat") + " " + kataCount++);
                int medienCounter = 0;
                line = new StringBuffer();
                exportedColumns = 0;

                	medienCounter++;
                    
                	// The first copy of the columns, with KlarSystNi, SperrKatNi, FachberNi,
                	// SpracheNi and MandantNi written as lookup text.
                	outputKatalogDate(line);

                    // The second copy. Here only NichtVfNi is replaced by text; the other id
                    // columns are written as stored.
                    for (AbstractAttribute attribute : doMedienAbg.getAttributes()) {
                        String fieldName = attribute.getFieldName();
                        if (isToExport(fieldName)) {
                            if ("NichtVfNi".equals(fieldName)) {
                                if (doNichtVf == null) {
                                    register(doNichtVf = new DoNichtVf());
                                }
                                // When load fails an empty field is written, which keeps the
                                // column count equal to the header.
                                if (doNichtVf.load(doMedienAbg.getInt(fieldName))) {
                                    addField(line, doNichtVf.getText("NichtVfBz"));
                                }
                                else {
                                    addField(line, "");
                                }
                            }
                            else {
                            	addField(line, doMedienAbg, attribute.getFieldName());
                            }
                        }
                    }
                    // The empty placeholder keeps the line aligned with the availability header.
                    if (isToExport("Verfuegbarkeit")) {
                        addField(line, "");
                    }
	            	line.append("\r\n");
		            writer.write(line.toString());
		            // The buffer and counter are reset so that the next line starts without a
		            // separator.
		            line = new StringBuffer();
		            exportedColumns = 0;

                if (medienCounter == 0) {
                	// Noch ein Satz Dummyfelder!
	                outputKatalogDate(line);

	                for (AbstractAttribute attribute : doMedienAbg.getAttributes()) {
	                    String fieldName = attribute.getFieldName();
	                    if (isToExport(fieldName)) {
	                        addField(line, "");
	                    }
                    }
	            line.append("\r\n");
		            writer.write(line.toString());
		            line = new StringBuffer();
		            exportedColumns = 0;
	                }
            }
            // Closes the query once the loop ends.
            doMedienAbg.closeQuery();
        }
        catch (Exception e) {
            Logger.getInstance().error(getClass(), e);
        }
        finally {
            if (writer != null) 
                try {
                    writer.close();
                }
                catch (Exception e1){
                    Logger.getInstance().error(getClass(), e1);
                }
        }
    }

    /**
     * Appends one field for each exported column in attribute order, BLOB columns included. Every
     * branch adds exactly one field, either text from a lookup object, an empty field, or the
     * column text.
     */
    protected void outputKatalogDate(StringBuffer line) {
        for (AbstractAttribute attribute : doMedienAbg.getAttributes()) {
            String fieldName = attribute.getFieldName();
            if (isToExport(fieldName)) {
                if ("KlarSystNi".equals(fieldName)) {
                    String klarSyst = "";
                    int klarSystNi = doMedienAbg.getInt("KlarSystNi");
                    // A KlarSystNi of 0 or less gives an empty field without creating the lookup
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
                    // otherwise empty. The three branches that follow work the same way.
                    if (doSperrKat.load(doMedienAbg.getInt(fieldName))) {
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
                    if (doFachber.load(doMedienAbg.getInt(fieldName))) {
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
                    if (doSprache.load(doMedienAbg.getInt(fieldName))) {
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
                    if (doMandant.load(doMedienAbg.getInt(fieldName))) {
                        addField(line, doMandant.getText("MandantBz"));
                    }
                    else {
                        addField(line, "");
                    }
                }
                else {
                    // All other columns are written as text, whatever their SQL type.
                    addField(line, doMedienAbg, fieldName);
                }
            }
        }
	}

    /**
     * A null list exports everything; otherwise the name must equal an entry exactly.
     */
    private boolean isToExport(String columnName) {
    	return columnsToExport == null || columnsToExport.contains(columnName);
	}

	/**
	 * The parameter shadows the field of the same name; the callers pass the field.
	 */
	protected void addField(StringBuffer line, DoMedienAbg doMedienAbg, String columnName) {
        String value = doMedienAbg.getTextNoMatterWhatTypeOfColumn(columnName);
        addField(line, value);
    }
    

    /**
     * A null value becomes empty. CRLF is replaced before LF so that a Windows line break becomes
     * a single " - ".
     */
    protected void addField(StringBuffer line, String value) {
        if (value == null) {
            value = "";
        }
        value = StringFunctions.replaceAll(value, "\r\n", " - ");
        value = StringFunctions.replaceAll(value, "\n", " - ");
        // Examples: a;b is written as "a;b", 5 "x" as "5 ""x""", and Hamburg stays unquoted. Empty
        // values stay empty.
        if (value.indexOf(';') != -1 || value.indexOf('\"') != -1) {
            // quote values containing the separator or a quote
        	value = '\"' + value.replaceAll("\"", "\"\"") + '\"';
        }
        // The separator goes in front of every field except the first one of a line.
        if (exportedColumns > 0) {
            line.append(";");
        }
        line.append(value);
        exportedColumns++;
    }
}
