/*
 * Collects overdue loans into per-reader ReminderData entries, which the LetterBuffer base reads
 * by index through getReaderSize and getReader. load picks one of two paths. The flat path reads
 * one query and starts a new entry whenever the reader changes. The invoice-module path walks
 * readers group by group, counts each loan's earlier reminders and splits a reader's media by that
 * count. A run counter lets a newer load end an older one's row loop, and both loaders rebuild
 * data while holding its monitor.
 */
package lib.data;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.util.Vector;

import lib.common.Global;
import lib.common.Parameter;

public class ReminderBuffer extends LetterBuffer {
    /**
     * Data objects bound to currentConnection; createDataObjects builds or replaces all six
     * together, so doAuslGru being null means none exist yet.
     */
    private DoAuslGru       doAuslGru;
    private DoLeser         doLeser;
    private DoAusl          doAusl;
    private DoMedien        doMedien;
    private DoKata          doKata;
    private DoMahnung       doMahnung;
    private Connection      currentConnection;
    /**
     * Loaders clear and refill this list while holding its monitor; each ReminderData is one
     * letter, that is, one reader at one dunning level.
     */
    public Vector<ReminderData> data = new Vector<>();
    /**
     * Number of the latest load run; volatile so a running loop sees a newer run's increment and
     * stops.
     */
    private volatile int    loadProcessNbr;

    public ReminderBuffer() {
    }

    /**
     * Synchronized because ++ on a volatile field is not atomic; returns the new number, e.g. 3 on
     * the third load.
     */
    private synchronized int nextLoadProcessNbr() {
        return ++loadProcessNbr;
    }

    /**
     * Either Global flag selects the grouped invoice-module path, otherwise the flat one; both
     * replace the whole contents of data.
     */
    public void load(Connection connection, int previewDays) {
        if (Global.areVersion61FunctionsToOffer() || Global.isInvoiceModuleOrCloud())
            loadInvoiceModule(connection, previewDays);
        else
            loadSimple(connection, previewDays);
    }

    /** without grouping */
    public void loadSimple(Connection connection, int previewDays) {
        DoAuslLeserKata doAuslLeserKata;
        ReminderData reminderData;
        LetterData.Media media;

        // The number is claimed before the lock is taken, so if a later load starts while this one
        // waits, this run still clears data but its loop ends at once.
        int methodProcessNbr = nextLoadProcessNbr();

        Logger.getInstance().debug(getClass(), "clearing data / variant without invoice module");

        synchronized (data) {
            data.clear();
            // Media are attached to reminderData, so the first row is expected to report
            // isNewReader and open an entry.
            reminderData = null;
            doAuslLeserKata = new DoAuslLeserKata(connection);

            Logger.getInstance().debug(getClass(), "select slow with " + previewDays + " preview days");
            doAuslLeserKata.selectSlow(previewDays);
            Logger.getInstance().debug(getClass(), "begin of reading");
            // Rows of one reader come in sequence; isNewReader opens a new entry and every row
            // adds one medium to the current entry.
            while (methodProcessNbr == loadProcessNbr && doAuslLeserKata.nextRow()) {
                if (doAuslLeserKata.isNewReader()) {
                    reminderData = new ReminderData();
                    data.add(reminderData);
                    reminderData.leserNi = doAuslLeserKata.getInt("LeserNi");
                    reminderData.leserGruNi = doAuslLeserKata.getInt("LeserGruNi");
                    reminderData.auslGruNi = doAuslLeserKata.getInt("AuslGruNi");
                }

                media = reminderData.new Media();
                reminderData.mediaVector.add(media);
                media.medienNi = doAuslLeserKata.getInt("MedienNi");
                media.katalogNi = doAuslLeserKata.getInt("KatalogNi");
                media.itemType = doAuslLeserKata.getText("MedArtKb");
                // Trimming removes the joining space when either part is blank.
                media.signature = (doAuslLeserKata.getText("SystemId")
                    + " " + doAuslLeserKata.getText("SignFort")).trim();
                media.rakzei = doAuslLeserKata.getText("RAKkurz");
                media.label = doAuslLeserKata.getText("MedienEtik");
                media.dueDate = doAuslLeserKata.getDate("Rueckgabe");
                media.dueDays = MustCalendar.getDiffDays(
                    media.dueDate,
                    new java.sql.Date(System.currentTimeMillis()));
                media.catalogPrice = doAuslLeserKata.getDouble("NormPreis");
                media.originalPrice = doAuslLeserKata.getDouble("Preis");
                // price starts equal to originalPrice, both read from Preis, while catalogPrice
                // comes from NormPreis.
                media.price = doAuslLeserKata.getDouble("Preis");
            } // while-end
            Logger.getInstance().debug(getClass(), "end of reading");
            // This data object is local to the run, so it is closed and freed here rather than
            // kept like the fields.
            doAuslLeserKata.closeQuery();
            doAuslLeserKata.free();
        } // synchronized on data-end

    }

    public void loadInvoiceModule(Connection connection, int previewDays) {
        int methodProcessNbr = nextLoadProcessNbr();

        Logger.getInstance().debug(getClass(), "clearing data / variant with invoice module");

        synchronized (data) {
            data.clear();
            // Reuses the existing data objects when the same Connection instance is passed again.
            createDataObjects(connection);

            Logger.getInstance().debug(getClass(), "loading user without group and " + previewDays + " preview days");
            // without group
            loadLeser(0, previewDays);

            // Groups are read in AuslGruBz order after the group-0 readers, so ungrouped readers
            // come first in data.
            doAuslGru.select("*", (WhereCondition) null, "AuslGruBz");
            while (methodProcessNbr == loadProcessNbr && doAuslGru.nextRow()) {
                Logger.getInstance().debug(getClass(), "loading user of group " + doAuslGru.getInt("AuslGruNi"));
                loadLeser(doAuslGru.getInt("AuslGruNi"), previewDays);
            }
            doAuslGru.closeQuery();
            // Prepared statements built for the where conditions in loadLeser are closed once,
            // after all groups are done.
            doMahnung.closePreparedStatementsForWhereCondition();
            doAusl.closePreparedStatementsForWhereCondition();
        } // synchronized-end
        Logger.getInstance().debug(getClass(), "loadInvoiceModule terminated");
    }

    /**
     * Appends one Media per identifier to an existing ReminderData without touching data, the lock
     * or the run counter.
     */
    public void load(Connection connection, ReminderData reminderData, Identifier[] mediaIds) {
        createDataObjects(connection);

        for (Identifier id : mediaIds) {
            // Positions the medium, loan and catalog objects that addMediaData reads; the catalog
            // is loaded by the medium's KATALOG_NI value.
            doMedien.load(id);
            doAusl.load(id);
            doKata.load(doMedien.getInt(A.KATALOG_NI));

            LetterData.Media media = reminderData.new Media();
            addMediaData(reminderData, media);

            reminderData.mediaVector.add(media);
        }
    }

    private void createDataObjects(Connection connection) {
        // Connections are compared by identity, so any other instance frees the old objects and
        // builds new ones.
        if (doAuslGru == null || connection != currentConnection) {
            Logger.getInstance().debug(getClass(), "building data objects");
            if (doAuslGru != null) {
                doAuslGru.free();
                doLeser.free();
                doAusl.free();
                doMedien.free();
                doKata.free();
                doMahnung.free();
            }
            doAuslGru = new DoAuslGru(connection);
            doLeser = new DoLeser(connection);
            doAusl = new DoAusl(connection);
            doMedien = new DoMedien(connection);
            doKata = new DoKata(connection);
            doMahnung = new DoMahnung(connection);
            currentConnection = connection;
        }
    }

    /**
     * For each reader of one group, sorted by last and first name, reads the loans due by the
     * margin and gives each loan a dunning level equal to its count of earlier reminders. Loans of
     * equal level share one ReminderData, so one reader can yield several entries.
     */
    private void loadLeser(int auslGruNi, int previewDays) {
        Logger.getInstance().debug(getClass(), "starting load leser");
        Date margin = MustCalendar.getTodaySqlDate();
        // margin is today plus previewDays minus the configured gap in days, at 86400000 ms per
        // day; e.g. preview 3 and gap 7 give today minus 4 days.
        margin = new Date(margin.getTime() + 86400000L * previewDays
            - 86400000L
                * Parameter.getInstance().getValueAsInt(Parameter.DAYS_BETWEEN_RETURN_DATE_AND_FIRST_REMINDER));

        synchronized (doLeser) {
            WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doLeser);
            // A group number of 0 selects the readers stored with AuslGruNi 0.
            wc.append(A.AUSLGRUNI, auslGruNi);
            doLeser.select("LeserNi, LeserGruNi, AuslGruNi", wc, "Nachname, Vorname");

            while (doLeser.nextRow()) {
                // Slot n collects the loans already reminded n times; the 100 slots bound the
                // levels this loop can hold.
                ReminderData[] rDs = new ReminderData[100];

                synchronized (doAusl) {
                    WhereConditionForPrepStmts wc2 = new WhereConditionForPrepStmts(doAusl);
                    wc2.append(A.LESER_NI, doLeser.getInt(A.LESER_NI));
                    wc2.appendLowerEqual("Rueckgabe", margin, doAusl);
                    doAusl.select("*",wc2);

                    while (doAusl.nextRow()) {
                        // Counts reminders matching this exact loan (medium, reader, loan date,
                        // due date); ordering by Mahndatum leaves lastReminder at the latest, e.g.
                        // two rows give level 2 and the second date.
                        int dunningLevel = 0;
                        Date lastReminder = null;

                        synchronized (doMahnung) {
                            WhereConditionForPrepStmts wc3 = new WhereConditionForPrepStmts(doMahnung);
                            wc3.append(A.MEDIEN_NI, doAusl.getInt(A.MEDIEN_NI));
                            wc3.append(A.LESER_NI, doAusl.getInt(A.LESER_NI));
                            wc3.append("AuslDatum", doAusl.getDate("AuslDatum"));
                            wc3.append("Rueckgabe", doAusl.getDate("Rueckgabe"));
                            doMahnung.select("Mahndatum", wc3, "Mahndatum");
                            while (doMahnung.nextRow()) {
                                dunningLevel++;
                                lastReminder = doMahnung.getDate("Mahndatum");
                            } // while-end
                            doMahnung.closeQuery();
                        } // synchronized-end

                        // bounds check prevents an exception on very high dunning levels
                        if (dunningLevel < rDs.length) {
                            if (rDs[dunningLevel] == null)
                                rDs[dunningLevel] = new ReminderData();
                            rDs[dunningLevel].dunningLevel = dunningLevel;
                            rDs[dunningLevel].lastReminder = lastReminder;
                            // True only when guardians are administered and the coming reminder,
                            // level + 1, reaches the configured start; e.g. start 2 sends a loan
                            // with one earlier reminder to the guardian.
                            rDs[dunningLevel].writeToGuardianIfAvailable =
                                Parameter.getInstance().getValueAsBoolean(Parameter.ADMINISTER_GUARDIAN) &&
                                (dunningLevel + 1) >= Parameter.getInstance().getValueAsInt(Parameter.DUE_MAIL_ADDRESS_GUARDIAN_BEGINNING_WITH);
                            rDs[dunningLevel].leserNi = doLeser.getInt("LeserNi");
                            rDs[dunningLevel].leserGruNi = doLeser.getInt("LeserGruNi");
                            rDs[dunningLevel].auslGruNi = doLeser.getInt("AuslGruNi");

                            // Positions the medium and its catalog entry so addMediaData can read
                            // them alongside the current loan row.
                            doMedien.load(doAusl.getInt("MedienNi"));
                            doKata.load(doMedien.getInt("KatalogNi"));
                            LetterData.Media media = rDs[dunningLevel].new Media();
                            rDs[dunningLevel].mediaVector.add(media);
                            // addMediaData leaves lastReminder unset, so it is copied onto the
                            // medium here.
                            media.lastReminder = lastReminder;

                            addMediaData(rDs[dunningLevel], media);
                        } else
                            Logger.getInstance().warn(
                                    getClass(),
                                    "Cannot handle dunning level " + dunningLevel
                            );
                    } // while-end
                    doAusl.closeQuery();
                } // synchronized-end

                // Adds the reader's entries in ascending level order; a reader with no qualifying
                // loan adds nothing.
                for(ReminderData reminderData : rDs)
                    if(reminderData != null)
                        data.add(reminderData);
            }

            doLeser.closeQuery();
            Logger.getInstance().debug(getClass(), "load leser terminated");
        } // synchronized-end
    }

    /**
     * Copies fields from whatever rows doAusl, doMedien and doKata hold at the moment of the call,
     * so callers must position all three first.
     */
    private void addMediaData(ReminderData reminderData, LetterData.Media media) {
        media.medienNi = doAusl.getInt("MedienNi");
        media.katalogNi = doMedien.getInt("KatalogNi");
        media.itemType = doKata.getText("MedArtKb");
        media.signature = (doKata.getText("SystemId") + " " + doKata.getText("SignFort")).trim();
        media.rakzei = doKata.getText("RAKkurz");
        media.label = doMedien.getText("MedienEtik");
        media.dueDate = doAusl.getDate("Rueckgabe");
        media.dueDays = MustCalendar.getDiffDays(
            media.dueDate,
            new java.sql.Date(System.currentTimeMillis())
        );
        media.catalogPrice = doKata.getDouble("NormPreis");
        media.originalPrice = doMedien.getDouble("Preis");
        media.price = doMedien.getDouble("Preis");
    }

    /**
     * Gives LetterBuffer indexed access to data; getReader casts each entry to LetterData.
     */
    @Override
    protected int getReaderSize() {
        return data.size();
    }

    @Override
    protected LetterData getReader(int index) {
        return (LetterData) data.elementAt(index);
    }

    @Override
    public void free() {
        Logger.getInstance().debug(getClass(), "freeing");
        if (doAuslGru != null)
            doAuslGru.free();
        if (doLeser != null)
            doLeser.free();
        if (doAusl != null)
            doAusl.free();
        if (doMedien != null)
            doMedien.free();
        if (doKata != null)
            doKata.free();
        if (doMahnung != null)
            doMahnung.free();
        super.free();
    }

}
