/*
 * Writes every catalogue record to a text file as MAB-style lines, each made of a three-digit tag,
 * an indicator character and a value. runCore opens its own database connection, streams all
 * catalogue rows, and writes the field lines of each row followed by an empty line that ends the
 * record. Most lines go through outColumn and outValue, which skip empty values, while keyword
 * lines are written directly. A row with a non-empty Bandangabe is preceded by a separate head
 * record that carries its title, subtitle, place and publisher. The query, the connection and the
 * output are closed in finally.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.Protocol;
import de.lorvatra.middle.InterruptibleBatchThread;
import de.lorvatra.util.StringFunctions;

import java.sql.Connection;
import java.sql.SQLException;

import lib.data.DoKata;
import lib.data.DoMedArt;

/**
 * Exports the catalogue records in MAB format.
 */
public class ExportMabThread extends InterruptibleBatchThread {

    /**
     * Path of the file handed to Protocol.
     */
    private String outputFileName;

    /**
     * doKata and out are set in runCore and read by the helper methods, so the helpers only work
     * during a run.
     */
    private DoKata doKata;
    private Protocol out;


    public ExportMabThread(DesktopExtendedSessionResources sessionResources,
    		String outputFileName) {
        super(sessionResources);
        this.outputFileName = outputFileName;
    }

    /**
     * Only ClassNotFoundException and SQLException are caught and logged. Any other exception
     * propagates once finally has closed the query, the connection and the output.
     */
    public void runCore(DataObjectConstructionDetails docd) throws Exception {
        Connection tempConn = null;
        try {
        	// A separate connection, closed in finally, is used instead of docd.
        	tempConn = Global.getInstance().connectionSpecification.getConnection();

            doKata = new DoKata(tempConn);
            out = new Protocol(outputFileName);
            int lastMab = 0;
            // Rows are read one at a time for as long as isToRun() stays true.
            doKata.selectForStreaming("*");
            while (isToRun() && doKata.nextRow()) {
                setStatusInformation(doKata.getText("Titel"));
                // records with a volume statement get an additional head record
                // with the id suffix ".1", referenced by field 010
                String katalogNiString = String.valueOf(doKata.getIdentifyValueInt());
                String band = doKata.getText("Bandangabe");
                String band2 = band;
                // When this is true, title, subtitle, place and publisher go into the head record
                // and are left out of the record below.
                boolean isBand = band.length() > 0; 
                if (isBand) {
                    outValue("###", " ", katalogNiString + ".1");
                    outValue("001", " ", katalogNiString + ".1");
                    outColumn("331", " ", "Titel");
                    outColumn("335", " ", "UntTitel");
                    outColumn("410", " ", "Verlagsort");
                    outColumn("412", " ", "Verlag");
                    // An empty line ends the head record.
                    out.addEntry("");
                }
                //
                outValue("###", " ", katalogNiString);
                outValue("001", " ", katalogNiString);
                if (isBand) {
                    // Field 010 links this record to its head record.
                    outValue("010", " ", katalogNiString + ".1");
                }
                //
                if (band.indexOf(": ") > 0) {
                    String[] bandParts = StringFunctions.getElements(band, ": ");
                    outValue("089", " ", bandParts[0]);
                    band2 = bandParts[1];
                }
                outColumn("091", " ", "Heft");
                outColumn("100", " ", "Autor");
                // Each element of NebenEintr, split at " ; ", gets the tag 104 + 4·i (104, 108,
                // 112, …) with indicator "b".
                String[] autors = StringFunctions.getElements(doKata.getText("NebenEintr"), " ; ");
                lastMab = 100;
                for (int i = 0; i < autors.length; i++) {
                    outValue(String.valueOf(lastMab = 104 + i * 4), 
                            "b", autors[i]);
                }
                // The editor tag is the last co-author tag plus 3: 103 with no elements, 107 with
                // one, 111 with two. The suffix is appended to the column value.
                outColumn(String.valueOf(lastMab += 3), 
                        "b", "Herausgeb", " ¬[Hrsg.]¬");
                outColumn("200", " ", "Koerpers");
                outColumn("304", " ", "EinhSaTit");
                // Same test as isBand. band2 is the whole Bandangabe unless it was split above.
                if (band.length() > 0) {
                    outValue("331", " ", band2);
                }
                else {
                    outColumn("331", " ", "Titel");
                }
                if (!isBand) {
                    outColumn("335", " ", "UntTitel");
                }
                outColumn("403", " ", "Auflage");
                if (!isBand) {
                    outColumn("410", " ", "Verlagsort");
                    outColumn("412", " ", "Verlag");
                }
                // The year is written only when it is positive.
                int erschJahr = doKata.getInt("ErschJahr");
                if (erschJahr > 0) {
                    outValue("425", " ", String.valueOf(erschJahr));
                }
                String medArtKb = doKata.getText("MedArtKb");
                String umfang = doKata.getText("Umfang");
                // Umfang is used when present. Otherwise MedArtKb decides: nothing for
                // DoMedArt.StaticShortDescriptions[0] or "BU", fixed texts for "Vi" and "Kt", and
                // the code itself with indicator "p" for any other value.
                if (umfang.length() > 0) {
                    outColumn("433", " ", "Umfang");
                }
                else {
                    if (medArtKb.equals(
                    		DoMedArt.StaticShortDescriptions[0])
                    		|| medArtKb.equals("BU")) {
                        ; // no extent entry for these media types
                    }
                    else {
                        if (medArtKb.equals("Vi")) {
                            outValue("433", " ", "Videokassette");
                        }
                        else if (medArtKb.equals("Kt")) {
                            outValue("433", " ", "Kt.");
                        }
                        else {
                            outColumn("433", "p", "MedArtKb");                            
                        }
                    }
                }
                outColumn("434", " ", "Illust");
                outColumn("437", " ", "Beilagen");
                outColumn("451", " ", "Reihe");
                outColumn("501", " ", "Fussnote");
                outColumn("523", " ", "ErschWeis");
                String value = doKata.getText("ISBN");
                // "ISBN " is prefixed only to non-empty values, and outValue then drops the empty
                // string.
                outValue("540", "a", value.length() > 0 ? "ISBN " + value : "");
                outColumn("551", " ", "BestNr");
                outColumn("700", "o", "SystemId");
                outColumn("701", "p", "SignFort");
                outColumn("750", " ", "Annotation");
                // Keywords get the tag 902 + 5·i (902, 907, 912, …) with "   |" between tag and
                // value. They are written with out.addEntry directly, so the empty-value check in
                // outValue does not apply.
                String[] schlagworts = StringFunctions.getElements(doKata.getText("Schlagwort"), " ; ");
                for (int i = 0; i < schlagworts.length; i++) {
                    out.addEntry(String.valueOf(902 + i * 5) + "   |" + schlagworts[i]);
                }

                out.addEntry(""); // empty line ends the record
            }
        }
        catch (ClassNotFoundException cnfe) {
            logError(cnfe);
        }
        catch (SQLException sqle) {
            logError(sqle);
        }
        finally {
            // Null checks are needed because setup may fail before doKata or out is assigned.
            if (doKata != null) {
                doKata.closeQuery();
            }
            try {
                if (tempConn != null) {
                	tempConn.close();
                }
            }
            catch (SQLException sqle) {
                logError(sqle);
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes the current row's text for the column under the given tag.
     */
    private void outColumn(String mab, String indicator, String columnName) {
        outColumn(mab, indicator, columnName, "");
    }

    private void outColumn(String mab, String indicator, String columnName, String additionalInfo) {
        String value = doKata.getText(columnName);
        outValue(mab, indicator, value, additionalInfo);
    }

    private void outValue(String mab, String indicator, String value) {
        outValue(mab, indicator, value, "");
    }

    /**
     * The line is tag + indicator + value + suffix; for example "331", " ", "Faust" gives "331
     * Faust". Nothing is written for an empty value, even when a suffix is given.
     */
    private void outValue(String mab, String indicator, String value, String additionalInfo) {
        if (value.length() > 0) {
            out.addEntry(mab + indicator + value + additionalInfo);
        }
    }

}
