/*
 * Exports reader records to CSV, leaving out the password field. Three group and block number
 * columns are replaced with the description text loaded from their lookup tables. The three lookup
 * objects are created and registered in the constructor and reused for every exported value.
 */
package lib.common;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.middle.CsvExportAid;

import lib.data.A;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.DoSperrung;

public class LeserCsvExportAid extends CsvExportAid {

    private DoLeser doLeser;
    private DoSperrung doSperrung;
    private DoAuslGru doAuslGru;
    private DoLeserGru doLeserGru;

    public LeserCsvExportAid(DesktopExtendedSessionResources esr, DoLeser doLeser) {
        super(esr, doLeser);
        this.doLeser = doLeser;
        register(doSperrung = new DoSperrung(esr));
        register(doAuslGru = new DoAuslGru(esr));
        register(doLeserGru = new DoLeserGru(esr));
    }

    /**
     * The LsPasswort field is never exported; all other fields follow the inherited rule.
     */
    protected boolean isToExport(AbstractAttribute attribute) {
        if ("LsPasswort".equals(attribute.getFieldName())) {
            return false;
        }
        return super.isToExport(attribute);
    }

    /**
     * For SperrungNi, AuslGruNi and LeserGruNi, the number in the current reader row is looked up
     * and its description written; a failed lookup writes an empty value, so the column still
     * appears in the line.
     */
    protected void addColumnValue(String columnName, StringBuffer line) {
        if ("SperrungNi".equals(columnName)) {
            if (doSperrung.load(doLeser.getInt(columnName))) {
                addValue(doSperrung.getText("SperrungBz"), line);
            }
            else
                addValue("", line);
        }
        else if ("AuslGruNi".equals(columnName)) {
            if (doAuslGru.load(doLeser.getInt(columnName))) {
                addValue(doAuslGru.getText(A.AUSLGRUBZ), line);
            }
            else
                addValue("", line);
        }
        else if ("LeserGruNi".equals(columnName)) {
            if (doLeserGru.load(doLeser.getInt(columnName))) {
                addValue(doLeserGru.getText("LeserGruBz"), line);
            }
            else
                addValue("", line);
        }
        else {
            super.addColumnValue(columnName, line);
        }
    }

}
