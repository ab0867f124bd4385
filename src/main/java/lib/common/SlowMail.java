/*
 * Sends overdue and soon-due notices by mail and logs each attempt as a row of an HTML journal.
 * proceed opens the journal and walks the ReminderBuffer in order, skipping entries marked ignore.
 * For each other entry it loads the reader and sends one message per usable address: guardian,
 * private, then business. Each message has a top block (salutation, optional message, group
 * beginning text), a media list and a bottom block (group closing text). On the server path the
 * same text also becomes the description of attached calendar events. The print flags and counters
 * live on the instance and are read through the getters.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.HtmlFile;
import de.lorvatra.io.Logger;
import de.lorvatra.io.ics.EventObject;
import de.lorvatra.io.ics.ICalWriter;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.StatusInfoPresenter;
import de.lorvatra.util.DateString;
import de.lorvatra.util.Mail;
import de.lorvatra.util.MailviaAPI;
import de.lorvatra.util.MustDate;
import de.lorvatra.util.StringFunctions;
import de.lorvatra.wuic.GlobalInWuicStd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lib.data.DoAusl;
import lib.data.LetterData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;
import lib.dto.SlowMailReaderDto;
import lib.service.LeserService;

public class SlowMail implements SlowNotificationsInterface {
    private final ExtendedSessionResources esd;
    private final AliveConfirmer aliveConfirmer;
    /**
     * Optional; while it is null, status text goes to the debug log instead.
     */
    private StatusInfoPresenter statusInfoPresenter;
    /**
     * Created by initHtmlFile inside proceed and null until then, so finishHtmlFile and the
     * row-writing methods rely on proceed having opened it first.
     */
    private HtmlFile report = null;

    /**
     * Overwritten from proceed's arguments on every run and read by addMediaListToResult to decide
     * which details each media line carries.
     */
    protected boolean printSignature;
    protected boolean printLabel;
    protected boolean printDate;
    protected boolean printPrice;
    protected boolean printDays;

    /**
     * Read once from the Parameter singleton when the instance is built, so later parameter
     * changes do not reach this instance.
     */
    private final boolean useMailPrivate = Parameter.getInstance().isUseMailPrivate();
    private final boolean useMailBusiness = Parameter.getInstance().isUseMailBusiness();

    /**
     * Journal footer tallies. countSend grows per message handed off or delivered. countFailed
     * grows per server error or per reader with no usable address. countIgnore grows per skipped
     * buffer entry. None of them is reset between runs.
     */
    private int countSend = 0;
    protected int countFailed = 0;
    private int countIgnore = 0;

    private final LeserService leserService = new LeserService();

    public SlowMail(ExtendedSessionResources esd, AliveConfirmer aliveConfirmer) {
        this.esd = esd;
        this.aliveConfirmer = aliveConfirmer;
        // bodyLengthLimit is reached through the class name, so it is static and this setting
        // applies to every later Mail use, not only to this instance.
        Mail.bodyLengthLimit = Parameter.getInstance().getValueAsInt(Parameter.MAX_EMAIL_BODY_LENGTH);
    }

    public String getFileName() {
        return "MailJournal.html";
    }

    public void setStatusInfoPresenter(StatusInfoPresenter statusInfoPresenter) {
        this.statusInfoPresenter = statusInfoPresenter;
    }

    public void proceed(final String mailSendType, final ReminderBuffer buffer,
                        boolean printSignature, boolean printLabel, boolean printDate,
                        boolean printPrice, boolean printDays, String outputFolder) throws IOException {
        this.printSignature = printSignature;
        this.printLabel = printLabel;
        this.printDate = printDate;
        this.printPrice = printPrice;
        this.printDays = printDays;

        initHtmlFile(outputFolder);

        setStatusInformation(R.getString("Ermittle_saeumige_Leser"));

        // Starts at -1 and is incremented before use. For a buffer of three entries the index
        // takes 0, 1 and 2, and an empty buffer runs no iteration. When aliveConfirmer stops the
        // run, the remaining entries are neither sent nor counted.
        int readerIndex = -1;
        while (aliveConfirmer.isToRun() && readerIndex < buffer.data.size() - 1) {
            readerIndex++;
            ReminderData data = buffer.data.elementAt(readerIndex);
            if (data.ignore) {
                ++countIgnore;
                continue;
            }
            generateAndSendMail(mailSendType, data);
        }
        // Reached also after an early stop, so the journal still gets its table end and counters.
        finishHtmlFile();
    }

    private void initHtmlFile(String outputFolder) throws IOException {
        String fileName = outputFolder + File.separator + getFileName();
        // The file name is fixed, so every run writes to the same journal path inside
        // outputFolder.
        report = new HtmlFile(fileName, R.getString("Saeumnismail-Protokoll"),"Perpustakaan");

        /**
         * Initialize html page
         */
        report.outputHeader();
        report.writeln("<h1>" + R.getString("Saeumnismail-Protokoll") + "</h1>");
        report.writeln(R.getString("Gesendet_am") + ": " + new DateString().getEditableDateStringShort() + "<br>");
        report.writeln("<br>");

        /**
         * Initialize HTML table
         */
        report.writeln("<table>");
        // Three columns, matching the three-element rows written by sendMailAndWriteInDocument and
        // generateAndSendMail.
        report.writeTableHeader(new String[] {R.getString("Empfaenger"),
                R.getString("Email"),
                R.getString("Status")});
    }

    private void finishHtmlFile() {
        /**
         * Finish HTML table
         */
        report.writeln("</table>");
        report.writeln("<br>");

        /**
         * Finish html page - write statistic data
         */
        report.writeln(R.getString("Gesendete_mails") + ": " + countSend + "<br>");
        report.writeln(R.getString("Zurueckgewiesene_mails") + ": " + countFailed + "<br>");
        report.writeln(R.getString("Geschonte_Leser") + ": " + countIgnore + "<br>");

        report.outputFooter();
        report.close();
    }

    /**
     * Tries up to three addresses in a fixed order. The guardian is tried only when
     * ADMINISTER_GUARDIAN is set; private and business mail are each gated by their flag. Every
     * branch needs a non-empty address, and each one that fires sends its own message and writes
     * its own journal row.
     */
    private void generateAndSendMail(String mailSendType, ReminderData data) {
        SlowMailReaderDto readerDto = leserService.getSlowMailReaderDto(new Identifier(data.leserNi));

        setStatusInformation(readerDto.getTitledFullName());
        String recipient = null;

        // The guardian message uses the ErBe name form and passes true, so the salutation and
        // subject address the guardian.
        if (readerDto.getMailGuardian() != null && !readerDto.getMailGuardian().isEmpty()
            && Parameter.getInstance().getValueAsBoolean(Parameter.ADMINISTER_GUARDIAN))
        {
            recipient = readerDto.getMailGuardian();
            sendMailAndWriteInDocument(mailSendType, data, readerDto, readerDto.getTitledFullNameErBe(), true, recipient);
        }

        if (useMailPrivate && readerDto.getPrivateMail() != null
            && !readerDto.getPrivateMail().isEmpty())
        {
            recipient = readerDto.getPrivateMail();
            sendMailAndWriteInDocument(mailSendType, data, readerDto, readerDto.getTitledFullName(), false, recipient);
        }

        if (useMailBusiness && readerDto.getProfessionalMail() != null
            && !readerDto.getProfessionalMail().isEmpty())
        {
            recipient = readerDto.getProfessionalMail();
            sendMailAndWriteInDocument(mailSendType, data, readerDto, readerDto.getTitledFullName(), false, recipient);
        }
        
        // recipient stays null only when no branch fired; the reader then gets a placeholder row
        // and counts as one failure. Example: a reader with only a business address while
        // useMailBusiness is false ends up here.
        if (recipient == null) {
            report.writeTableRow(new String[] {readerDto.getTitledFullName(), R.getString("Ohne_Angabe"), R.getString("Senden_nicht_moeglich")});
            countFailed++;
        }
    }

    private void sendMailAndWriteInDocument(
            String mailSendType, ReminderData data, SlowMailReaderDto readerDto,
            String recipientFullName, boolean writeToGuardianIfAvailable, String recipient) {
        String status = sendMail(mailSendType, data, recipient, writeToGuardianIfAvailable, readerDto);
        report.writeTableRow(new String[] {recipientFullName, recipient, status});
    }

    private String sendMail(String mailSendType, ReminderData data, String recipient, boolean writeToGuardianIfAvailable, SlowMailReaderDto readerDto) {
        String result = "?";
        // For the guardian variant, the "fuer" text and the reader's last name are appended to the
        // configured subject.
        String subject = Parameter.getInstance().getMailSubject();
        if (writeToGuardianIfAvailable) {
            subject += " " + R.getString("fuer") + " " + readerDto.getLastName();
        }
        // For send type "C" the address string is split at commas and each trimmed part gets its
        // own client message. Two comma-separated addresses therefore yield two calls and two
        // counted sends, and the returned status is that of the last part. A string with no token
        // leaves the status "?". Any other type passes the whole string to one server call.
        if ("C".equals(mailSendType)) {
            StringTokenizer tok = new StringTokenizer(recipient, ",");
            while (tok.hasMoreTokens()) {
                result = sendMailViaClient(data, tok.nextToken().trim(), subject, writeToGuardianIfAvailable, readerDto);
            }
        } else {
            result = sendMailViaServer(data, recipient, subject, writeToGuardianIfAvailable, readerDto);
        }

        return result;
    }

    private String sendMailViaClient(ReminderData data, String recipient, String subject, boolean writeToGuardianIfAvailable, SlowMailReaderDto readerDto) {
        // No error is caught here; the message counts as sent as soon as editMail returns.
        Mail.editMail(recipient, subject,
                getBodyTop(writeToGuardianIfAvailable, readerDto),
                getBodyBody(data),
                getBodyBottom(readerDto));
        ++countSend;
        return R.getString("Email_verfasst");
    }

    private String sendMailViaServer(ReminderData data, String recipient, String subject, boolean writeToGuardianIfAvailable,
                                     SlowMailReaderDto leser) {
        // All server settings are read from the Parameter singleton again for every message.
        MailviaAPI mail = new MailviaAPI(recipient, Parameter.getInstance().getMailServer(),
                Parameter.getInstance().getValueAsInt(Parameter.MAIL_PORT), Parameter.getInstance().getMailSender(),
                subject, Parameter.getInstance().getMailUser(), Parameter.getInstance().getMailPassw(),
                Parameter.getInstance().getValue(Parameter.MAIL_SMTP_SSL_TRUST));

        mail.setProtocol(Parameter.getInstance().getValue(Parameter.MAIL_PROTOCOL));

        // Same top, media and bottom blocks as the client path, added line by line.
        getBodyTop(writeToGuardianIfAvailable, leser).forEach(mail::add);
        getBodyBody(data).forEach(mail::add);
        getBodyBottom(leser).forEach(mail::add);
        // Only a FileNotFoundException from writing the calendar file is caught; the mail then
        // goes out without an attachment.
        try {
            File event = generateIcsEventFile(data, leser);
            mail.setAttachement(event.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Logger.getInstance().error(getClass(), "Could not generate the ics events for the mail.");
        }
        String status = R.getString("Gesendet");
        // Any exception from sending becomes the journal status. The status is the exception's
        // message, or its simple class name when the message is null, and the message counts as a
        // failure instead of a send.
        try {
            mail.sendReturnExc();
            ++countSend;
        } catch (Exception e) {
            Logger.getInstance().error(getClass(), e);
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            status = message;
            ++countFailed;
        }
        return status;
    }

    /**
     * Groups the reader's media into one all-day event per calendar day. Media already past due
     * are moved to midnight of new DoAusl().getTargetDate(1); the others keep their due date.
     * Example: two overdue items and one item due on a later day give two events, one for the
     * target date and one for that later day.
     */
    private File generateIcsEventFile(ReminderData reminderData, SlowMailReaderDto readerDto) throws FileNotFoundException {
        List<DueMediasByDate> dueMediasByDateList = new ArrayList<>();
        for (LetterData.Media media : reminderData.mediaVector) {
            Date returnDate;
            if (media.dueDate.before(new Date())) {
                returnDate = MustDate.toMidnightTime(new DoAusl().getTargetDate(1));
            } else {
                returnDate = media.dueDate;
            }
            int indexOfEvent = -1;
            // The linear search stops at the first group on the same day, ignoring the time of
            // day; a day not yet seen starts a new group.
            for (int i = 0; i < dueMediasByDateList.size() && indexOfEvent == -1; i++) {
                if (MustDate.isEqualDayRegardlessTime(dueMediasByDateList.get(i).returnDate, returnDate)) {
                    indexOfEvent = i;
                }
            }
            if (indexOfEvent < 0) {
                dueMediasByDateList.add(new DueMediasByDate(returnDate, media));
            } else {
                dueMediasByDateList.get(indexOfEvent).dueMedias.add(media);
            }
        }
        List<EventObject> eventList = new ArrayList<>();
        for (DueMediasByDate dueMediasByDate: dueMediasByDateList) {
            EventObject event = dueMediasByDate.toEventObject();
            event.setTitle(esd.getAppResStr("SlowMail_Event_title"));
            // Every event gets the same title and the full message text as its description, built
            // with the non-guardian salutation.
            event.setDescription(getDescription(reminderData, readerDto));
            eventList.add(event);
        }
        // The same file path in the user data directory is used for every reader, so each call
        // writes icsEvent.ics anew before it is attached.
        File icsFile = new File(Global.getPerpustakaanUserDataDir() + File.separator + "icsEvent.ics");
        ICalWriter iCalWriter = new ICalWriter(icsFile);
        return iCalWriter.generateIcsFile(eventList);
    }

    /**
     * Joins all message lines into one string with escaped line breaks, as iCalendar text values
     * need. In a line that already contains newlines, each one is replaced by a literal
     * backslash-n and no extra separator is added. Any other line gets one literal backslash-n
     * appended, so "Hello" becomes Hello\n.
     */
    private String getDescription(ReminderData reminderData, SlowMailReaderDto readerDto) {
        StringBuilder description = new StringBuilder();

        Vector<String> descriptionVector = getBodyTop(false, readerDto);
        descriptionVector.addAll(getBodyBody(reminderData));
        descriptionVector.addAll(getBodyBottom(readerDto));

        for(String line : descriptionVector) {
            if (line.contains("\n")) {
                description.append(line.replaceAll("\n", "\\\\n"));
                continue;
            }
            description.append(line);
            description.append("\\n");
        }
        return description.toString();
    }

    /**
     * Builds the salutation, an optional report message, then the reader group's beginning text
     * split into lines, with blank lines between the parts.
     */
    private Vector<String> getBodyTop(boolean writeToGuardianIfAvailable, SlowMailReaderDto readerDto) {
        Vector<String> result = new Vector<>();
        // The DTO returned by leserService replaces the parameter, so getSalutation reads the
        // salutation that was just set for the guardian or the reader.
        readerDto = leserService.setSalutationForSlowMailReaderDto(readerDto, writeToGuardianIfAvailable);
        result.add(readerDto.getSalutation());
        String reportMessage = readerDto.getReportMsg();
        // getReportMsg must not be null here; an empty message skips both the blank line and the
        // message line.
        if (!reportMessage.isEmpty()) {
            result.add("");
            result.add(GlobalInWuicStd.getInstanceStd().getAppResStr("Nachricht") + ": " + reportMessage);
        }
        result.add("");
        String[] beginLines = StringFunctions.getStringLines(getReaderGroupBeginningText(readerDto.getLeserGruNi()));
        Collections.addAll(result, beginLines);
        result.add("");
        return result;
    }

    /**
     * Splits the media into overdue (due before now) and upcoming (due after now) lists and lists
     * the overdue ones first. A blank line separates the sections only when both exist. A due date
     * equal to the compared instant falls in neither list.
     */
    public Vector<String> getBodyBody(ReminderData data) {
        Vector<String> result = new Vector<>();
        List<LetterData.Media> reminderList = new ArrayList<>();
        List<LetterData.Media> warningList = new ArrayList<>();
        for (LetterData.Media due : data.mediaVector) {
            if (due.dueDate.after(new Date())) {
                reminderList.add(due);
            }
            if (due.dueDate.before(new Date())) {
                warningList.add(due);
            }
        }
        if (!warningList.isEmpty()) {
            result.add(R.getString("Overdue_medias") + " :\n");
            addMediaListToResult(result, warningList);
        }
        if (!reminderList.isEmpty()) {
            if (!warningList.isEmpty()) {
                result.add("\n");
            }
            result.add(R.getString("Nearly_late_medias") + " :\n");
            addMediaListToResult(result, reminderList);
        }
        return result;
    }

    /**
     * Writes one entry per media, each ending in a newline, with details chosen by the print
     * flags. Whether the whole list counts as reminders is taken from its first element, which
     * fits the one-sided lists that getBodyBody passes.
     */
    public void addMediaListToResult(Vector<String> result, List<LetterData.Media> mediaList) {
        if (mediaList.isEmpty()) {
            Logger.getInstance().warn(getClass(), "mediaList is empty");
            return;
        }
        boolean isReminder = mediaList.get(0).dueDate.after(new Date());
        for (LetterData.Media due : mediaList) {
            String line = "";
            // Whole days between now and the due date, with the remainder dropped. The value is
            // positive for overdue items and negated for upcoming ones, so both read as positive.
            // Example: a due date exactly three days ago gives 3.
            long daysLate = Duration.ofMillis(new Date().getTime() - due.dueDate.getTime()).toDays();
            if (isReminder) {
                daysLate *= -1;
            }
            line += due.rakzei;
            // Label and signature appear only when their flag is set and their text is non-empty.
            // They go in parentheses, comma-separated when both appear, as in "Title (Label,
            // Sig)".
            boolean isLabelValidForPrinting = printLabel && !due.label.isEmpty();
            boolean isSignatureValidForPrinting = printSignature && !due.signature.isEmpty();
            if (isLabelValidForPrinting || isSignatureValidForPrinting) {
                line += " (";
                if (isLabelValidForPrinting) {
                    line += due.label;
                    if (isSignatureValidForPrinting) {
                        line += ", ";
                    }
                }
                if (isSignatureValidForPrinting) {
                    line += due.signature;
                }
                line += ")";
            }
            // The colon is added only when a date or a day count follows.
            if (printDate || printDays) {
                line += ":";
            }
            if (printDate) {
                line += "\n\t- " + R.getString("Rueckgabe-Datum") + ": " + due.dueDate;
            }
            if (printDays) {
                // With the date printed, the day count goes in parentheses after it; otherwise it
                // goes on its own line with a days-left or days-late caption, the latter with a
                // minus sign before the number. The plural unit is used only for counts above 1,
                // so 0 and 1 take the singular.
                if (printDate) {
                    line += " (" + daysLate + " " + (daysLate > 1 ? R.getString("Days") : R.getString("Tag")) + ")";
                } else {
                    if (isReminder) {
                        line += "\n\t- " + R.getString("Days_left") + ": ";
                    } else {
                        line += "\n\t- " + R.getString("Days_late") + ": -";
                    }
                    line += daysLate + (daysLate > 1?R.getString("Days"):R.getString("Tag"));
                }
            }
            if (printPrice) {
                line += "\n\t- " + R.getString("Preis") + ": " + due.price + " EUR";
            }
            line += "\n";
            result.add(line);
        }
    }

    /**
     * A blank line, then the reader group's closing text line by line.
     */
    private Vector<String> getBodyBottom(SlowMailReaderDto readerDto) {
        Vector<String> result = new Vector<>();
        result.add("");
        String[] closingLines = StringFunctions.getStringLines(getReaderGroupClosingText(readerDto.getLeserGruNi()));
        Collections.addAll(result, closingLines);
        return result;
    }

    private void setStatusInformation(String info) {
        if (statusInfoPresenter != null) {
            statusInfoPresenter.setStatusInformation(info);
        } else {
            Logger.getInstance().debug(getClass(), info);
        }
    }

    public HtmlFile getReport() {
        return report;
    }

    public int getCountSend() {
        return countSend;
    }

    public int getCountIgnore() {
        return countIgnore;
    }

    public int getCountFailed() {
        return countFailed;
    }


    /**
     * Media sharing one calendar day. returnDate comes from the first media added, and later media
     * join only through the same-day check in generateIcsEventFile.
     */
    public static class DueMediasByDate {
        public final Date returnDate;
        public final List<LetterData.Media> dueMedias = new ArrayList<>();

        private DueMediasByDate(Date returnDate, LetterData.Media dueMedia) {
            this.returnDate = returnDate;
            this.dueMedias.add(dueMedia);
        }

        /**
         * Sets only the start date and the all-day flag; generateIcsEventFile adds the title and
         * description.
         */
        public EventObject toEventObject() {
            EventObject event = new EventObject();
            event.setBeginDate(this.returnDate);
            event.setAnAllDayEvent(true);
            return event;
        }
    }
}
