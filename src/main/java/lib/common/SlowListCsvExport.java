/*
 * Writes a CSV file of loans whose return date lies before today plus previewDays: one row per
 * loan, with reader, catalogue and media columns followed by the loan and return date. set
 * supplies the filters before perform runs. perform registers the data objects and export aids and
 * writes the header. It then calls outputAuslGru for each selected loan group in name order, and
 * finally for readers with group 0. For each matching reader, outputAuslGru writes media loans and
 * then catalogue loans; the aids read the data objects' current rows, so each row is loaded before
 * its values are added.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.CsvExportAid;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.MustCalendar;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoAuslK;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedien;
import lib.data.KursChoices;
import lib.wui.GlobalInWui;

public class SlowListCsvExport extends ExemptibleManagerImplementation implements InterruptibleProcess2 {

    private final DesktopExtendedSessionResources esr;
    private final String fileName;

    /**
     * Passed by name to OutputStreamWriter; UTF8 is Java's alias for UTF-8.
     */
    private String charSet = "UTF8";

    /**
     * Filter fields set by set; zero or null leaves a filter out, and previewDays 0 puts the
     * margin at today.
     */
    private int auslGruNi;
    private KursChoices kursChoices;
    private int leserGruNi;
    private int previewDays;

    /**
     * Shared between perform and outputAuslGru; the aids are built on doLeser, doKata and doMedien
     * and read their current rows.
     */
    private DoLeser doLeser;
    private DoAusl doAusl;
    private DoMedien doMedien;
    private DoKata doKata;
    private DoAuslK doAuslK;

    private LeserCsvExportAid leserAid;
    private KatalogCsvExportAid katalogAid;
    private MedienCsvExportAid medienAid;

    public SlowListCsvExport(DesktopExtendedSessionResources esr, String fn) {
        super();
        this.esr = esr;
        fileName = fn;
    }

    public String getName() {
        return "Slow List CSV Export";
    }

    /**
     * Must be called before perform for the filters to apply.
     */
    public void set(int auslGruNi, KursChoices kursChoices, int leserGruNi, int previewDays) {
        this.auslGruNi = auslGruNi;
        this.kursChoices = kursChoices;
        this.leserGruNi = leserGruNi;
        this.previewDays = previewDays;
    }

    public void perform(DataObjectConstructionDetails docd, AliveConfirmer aliveConfirmer, StatusInfoPresenter statusInfoPresenter) {
        //++ =======================
        //++ ensure up to date data
        //++ =======================

        if (Global.getInstance().getDataManager().isDynamicReturnDateComputing())
            Global.getInstance().getDataManager().actualizeReturnDate(GlobalInWui.getInstance());

        //++ ==============
        //++ initialize io
        //++ ==============

        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(fileName)), charSet)) {
            // Holds the header; outputAuslGru builds a fresh buffer for each data row.
            StringBuffer line;

            // ++ ==========================
            // ++ initialize business logic
            // ++ ==========================

            DoAuslGru doAuslGru;
            // Every data object and aid is registered with the exemptible manager this class
            // extends.
            register(doAuslGru = new DoAuslGru(esr));
            register(doLeser = new DoLeser(esr));
            register(doAusl = new DoAusl(esr));
            register(doMedien = new DoMedien(esr));
            register(doKata = new DoKata(esr));
            register(doAuslK = new DoAuslK(esr));

            // ++ ===============================
            // ++ initialize participating aids
            // ++ ===============================

            register(leserAid = new LeserCsvExportAid(esr, doLeser));
            register(katalogAid = new KatalogCsvExportAid(esr, doKata));
            register(medienAid = new MedienCsvExportAid(esr, doMedien));

            //++ ==================
            //++ create file parts
            //++ ==================

            // file header
            line = new StringBuffer();
            // The header order must match the value order in outputAuslGru: reader, catalogue,
            // media, then AuslDatum and Ruecknahme.
            leserAid.addHeaders(line);
            katalogAid.addHeaders(line);
            medienAid.addHeaders(line);
            CsvExportAid.addValue("AuslDatum", line);
            CsvExportAid.addValue("Ruecknahme", line);
            // Rows end with CR LF.
            line.append("\r\n");
            writer.write(line.toString());

            //++ ===============================
            //++ output data for each loan group
            //++ ===============================

            WhereCondition wc = new WhereCondition();
            // With a positive auslGruNi only that group is read; otherwise all groups are read,
            // sorted by AuslGruBz.
            if (auslGruNi > 0) wc.append("AuslGruNi", auslGruNi);
            doAuslGru.select(wc, "AuslGruBz");
            while (doAuslGru.nextRow()) {
                Logger.getInstance().debug(getClass(), doAuslGru.getText(A.AUSLGRUBZ));
                statusInfoPresenter.setStatusInformation(doAuslGru.getText(A.AUSLGRUBZ));
                outputAuslGru(doAuslGru.getInt(A.AUSLGRUNI), writer, line);
            }
            doAuslGru.closeQuery();

            //++ =====================================
            //++ output data for readers without group
            //++ =====================================

            Logger.getInstance().debug(getClass(), esr.getFrameworkResourceString("TEXT_NO_STATEMENT"));
            // Readers with loan group 0 are written after the selected groups, even when a single
            // group was chosen.
            outputAuslGru(0, writer, line);

            //++ ==========================================
            //++ cleanup prepared statements of the loans
            //++ ==========================================

            doAusl.closePreparedStatementsForWhereCondition();
            doAuslK.closePreparedStatementsForWhereCondition();

        } catch (Exception e) {
            // Any exception, including a write failure, is logged and rethrown, since the file
            // may be left incomplete.
            Logger.getInstance().error(getClass(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper to process one auslGru.
     */
    private void outputAuslGru(int auslGruNi, OutputStreamWriter writer, StringBuffer line) throws
      IOException {
        // Reader filter: the loan group always, the reader group only when positive, then course
        // and year from kursChoices.
        WhereConditionForPrepStmts wcL = new WhereConditionForPrepStmts(doLeser);
        wcL.append(A.AUSLGRUNI, auslGruNi);
        if (leserGruNi > 0) wcL.append("LeserGruNi", leserGruNi);

        String kursKb = "";
        String jahrgang = "";
        if (kursChoices != null) {
            jahrgang = kursChoices.getJahrgang();
            String[] kurskbs = kursChoices.getKursKbs();
            // Only the first course code is used.
            if (kurskbs.length > 0) kursKb = kurskbs[0];
        }
        // Single quotes in the code are doubled before it goes into the subselect text.
        if (kursKb != null && !kursKb.isEmpty())
            wcL.append("LeserNi in (select LeserNi from LeserKurse where KursKb = '" + kursKb.replace("'", "''") + "')");
        if (jahrgang != null && !jahrgang.isEmpty()) wcL.append("Jahrgang", jahrgang);
        java.sql.Date defaultMargin = MustCalendar.getTodaySqlDate();
        java.sql.Date margin = defaultMargin;
        // previewDays moves the margin forward in whole days of 86,400,000 ms, so 3 days gives
        // 259,200,000 ms after today; zero or negative keeps today. A loan counts only when
        // Rueckgabe is strictly before the margin.
        if (previewDays > 0) margin = new Date(defaultMargin.getTime() + (86400000L * previewDays));

        // Readers are read in last-name, first-name order.
        doLeser.select(wcL, "Nachname, Vorname");
        while (doLeser.nextRow()) {
            leserAid.addValues(line);

            //++ loans of media
            //++ ==============

            String joinedTables = "(Ausleihe left join Medien on Medien.MedienNi = Ausleihe.MedienNi) "
              + "left join Katalog on Katalog.KatalogNi = Medien.KatalogNi";
            WhereConditionForPrepStmts wcA = new WhereConditionForPrepStmts(doAusl);
            wcA.append(A.LESER_NI, doLeser.getInt(A.LESER_NI));
            wcA.append("Rueckgabe", "<", margin);

            // Media loans are joined to their media and catalogue rows, in SortFolge order.
            doAusl.select("*", joinedTables, wcA, "SortFolge");
            while (doAusl.nextRow()) {
                // load medien & kata
                doMedien.load(doAusl.getInt(A.MEDIEN_NI));
                doKata.load(doMedien.getInt(A.KATALOG_NI));

                // start new line
                line = new StringBuffer();

                // add leser
                leserAid.addValues(line);

                // add kata & medien
                katalogAid.addValues(line);
                medienAid.addValues(line);

                // add ausleihe
                CsvExportAid.addValue(doAusl.getDate("AuslDatum"), line);
                CsvExportAid.addValue(doAusl.getDate("Rueckgabe"), line);

                // end line
                line.append("\r\n");

                // write line
                writer.write(line.toString());
            }
            doAusl.closeQuery();

            //++ loans of catalogue entries
            //++ ==========================

            doMedien.newRow();

            joinedTables = "AuslK left join Katalog on Katalog.KatalogNi = AuslK.KatalogNi";
            WhereConditionForPrepStmts wcK = new WhereConditionForPrepStmts(doAuslK);
            wcK.append(A.LESER_NI, doLeser.getInt(A.LESER_NI));
            wcK.append(A.LESER_NI, doLeser.getInt(A.LESER_NI));
            wcK.append("Rueckgabe", "<", margin);

            // Catalogue loans are joined to their catalogue rows, with the same margin and order
            // as the media loans.
            doAuslK.select("*", joinedTables, wcK, "SortFolge");
            while (doAuslK.nextRow()) {
                // Only the catalogue row is loaded for a catalogue loan.
                doKata.load(doAuslK.getInt(A.KATALOG_NI));

                // start new line
                line = new StringBuffer();

                // add leser
                leserAid.addValues(line);

                // add kata & medien
                katalogAid.addValues(line);
                medienAid.addValues(line);

                // add auslk
                CsvExportAid.addValue(doAuslK.getDate("AuslDatum"), line);
                CsvExportAid.addValue(doAuslK.getDate("Rueckgabe"), line);

                // end line
                line.append("\r\n");

                // write line
                writer.write(line.toString());
            }
            doAuslK.closeQuery();
        }
        // Each reader's two loan queries are closed inside the loop; the reader query closes after
        // the last reader.
        doLeser.closeQuery();
    }
}
