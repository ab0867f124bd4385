/*
 * Prints one overdue-and-reminder letter per page through the Java printing API, taking each
 * page's reader data from a ReminderBuffer that is either passed in or loaded in beforePrinting.
 * For each page, print looks up the reader's address and texts via LeserService. It then draws the
 * loan group, the address block, the date, the subject, the salutation, an optional boxed message
 * and the group's opening text. After that it lists overdue and soon-due media and ends with the
 * group's closing text. All drawing advances the shared curY position, so the helpers must run in
 * the order print calls them; when the list is cut short, hasReachedPageEnd switches the sum line
 * to a summary.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.StandardDecimalFormat;
import de.lorvatra.print.SimplePrinting;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.StringFunctions;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.stream.Collectors;

import lib.data.LetterData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;
import lib.dto.SlowLetterReaderDto;
import lib.service.AuslGruService;
import lib.service.LeserService;

public class SlowLetter extends SimplePrinting implements SlowNotificationsInterface {

    private final int DEFAULT_EMPTY_BOTTOM_LINES_COUNT = 2;
    private final int EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES = 4;
    /**
     * REMINDER and WARNING are passed as mediaListType; only REMINDER is tested, so any other
     * value is treated as the overdue list.
     */
    public static final String REMINDER = "REMINDER";
    public static final String WARNING = "WARNING";
    public static final int FONT_SIZE = 11;
    private final Connection connection;
    private final int previewDays;
    private final boolean printSignature;
    private final boolean printLabel;
    private final boolean printDate;
    private final boolean printPrice;
    private final boolean printDays;
    /**
     * Set by printMediaList when a medium no longer fits above the bottom limit, reset before each
     * page's lists and read by print to choose the sum line.
     */
    private boolean hasReachedPageEnd;
    private final boolean writeToGuardianIfAvailable;
    /**
     * Margins in points, refreshed from parameters on every page by setPageMarginFromParameters.
     */
    private int topMargin;
    private int rightMargin;
    private int leftMargin;
    private int bottomMargin;
    private final LeserService leserService = new LeserService();
    private final AuslGruService auslGruService = new AuslGruService();
    private ReminderBuffer slowBuffer;
    /**
     * Wrap width in points for a medium's first line (rakzei plus any labels and signature).
     */
    private static final int WIDTH_RAKZEI = 450;
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY);
    /**
     * Letter date, today plus previewDays, fixed at construction so every page carries the same
     * date.
     */
    private final String dateString;
    private Font boldFont;
    private Font plainFont;

    /**
     * Stand-alone entry: sets up parameters and the global connection, prints with the default
     * settings and exits the JVM.
     */
    public static void main(String[] args) {
        ParamLoc.create(null);
        Global.getInstance().connectionSpecification = ParamLoc.getConnectionSpecification();
        Global.getInstance().createOrCheckConnections();
        SlowLetter sl = new SlowLetter(Global.getInstance().getConnection());
        sl.print();
        System.exit(0);
    }

    /**
     * Default settings: no preview days and a lazily loaded buffer. Signature, label, date and
     * days are printed, price is omitted, and letters go to a guardian where one is available.
     */
    public SlowLetter(Connection con) {
        this(con, 0, null, true, true, true, false, true, true);
        setPrinterDialog(3);
    }

    public SlowLetter(Connection con,
                      int previewDays,
                      ReminderBuffer slowBuffer,
                      boolean printSignature,
                      boolean printLabel,
                      boolean printDate,
                      boolean printPrice,
                      boolean printDays,
                      boolean writeToGuardianIfAvailable) {
        super();
        connection = con;
        this.previewDays = previewDays;
        this.slowBuffer = slowBuffer;
        this.printSignature = printSignature;
        this.printLabel = printLabel;
        this.printDate = printDate;
        this.printPrice = printPrice;
        this.printDays = printDays;
        this.writeToGuardianIfAvailable = writeToGuardianIfAvailable;

        // Adds previewDays to today; the dots of the German medium date format are then replaced
        // by slashes.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, previewDays);
        dateString = dateFormat.format(new java.util.Date(cal.getTimeInMillis())).replace(".", "/");
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    protected void beforePrinting() {
        // The buffer is loaded only when none was passed in, so a caller-supplied buffer is
        // printed as it is; loading needs the connection.
        if (slowBuffer == null) {
            slowBuffer = new ReminderBuffer();
            slowBuffer.load(this.getConnection(), previewDays);
        }
        super.beforePrinting();
    }
    /**
     * Called by the print system for each page index; pgnum selects the reader, and a null entry
     * from the buffer means the index lies past the last letter.
     */
    public int print(Graphics g, PageFormat pf, int pgnum) throws PrinterException {
        Logger.getInstance().debug(getClass(), "printing slow letter page " + (pgnum + 1) + " if exists");
        ReminderData data = (ReminderData) slowBuffer.getApplicableReader(pgnum);
        setPageMarginFromParameters();

        boolean isRightAlignForAddressesLinesActive =
                Parameter.getInstance().getValueAsBoolean("SlowLRAU");
        // Mirrors the left start onto the right side, so the message box and the sum line share a
        // band symmetric about the page centre.
        setRightPrintEnding((int) (pf.getWidth() - getLeftPrintStart()));

        if (data == null) {
            return Printable.NO_SUCH_PAGE;
        }
        // Fonts are derived once, from the first Graphics seen, at FONT_SIZE, and reused on later
        // pages.
        if (plainFont == null) {
            initFonts(g, pf);
        }
        SlowLetterReaderDto readerDto = leserService.getSlowLetterReaderDto(new Identifier(data.leserNi), writeToGuardianIfAvailable);
        // The loan group line is printed only for a positive group key; it is placed from the
        // imageable area, independent of curY.
        if (readerDto.getAuslGruNi().getIntIdentifier() > 0) {
            printLoanGroup(g, pf, readerDto);
        }

        // curY restarts at the top margin on every page; each later step moves it down by
        // multiples of lineFeed.
        curY = topMargin;
        int furthestImaginableOnRight = (int) (pf.getImageableX() + pf.getImageableWidth() - rightMargin);
        int addressesLineXPos = printAddressLines(g, isRightAlignForAddressesLinesActive, furthestImaginableOnRight, readerDto);
        curY += (lineFeed * 5);
        // With right alignment, the date uses the address block's left edge returned by
        // printAddressLines; otherwise it is right-aligned on its own.
        g.drawString(dateString,
                isRightAlignForAddressesLinesActive ? addressesLineXPos : getRightAlignStartPoint(g,
                        dateString,
                        furthestImaginableOnRight),
                (int) curY);
        curY += lineFeed;
        printSubject(g, readerDto);
        curY += (lineFeed * 2);
        this.printSalutation(g, readerDto.getSalutation());
        if (!readerDto.getReportMsg().isEmpty()) {
            this.printReaderMessage(g, pf, readerDto.getReportMsg());
        }
        curY += lineFeed;
        this.printAndWrapLines(g, pf, StringFunctions.getStringLines(this.getReaderGroupBeginningText(readerDto.getLeserGruNi())));
        curY += (lineFeed * 2);

        double priceSum = 0;

        // Media due before now form the overdue (warning) list, and media due after now form the
        // nearly-late (reminder) list; the current time is read per element.
        List<LetterData.Media> warningList = data.mediaVector
                .stream()
                .filter(m -> m.dueDate.before(new java.util.Date()))
                .collect(Collectors.toList());

        List<LetterData.Media> reminderList = data.mediaVector
                .stream()
                .filter(m -> m.dueDate.after(new java.util.Date()))
                .collect(Collectors.toList());

        // When neither list has media, the page is reported as NO_SUCH_PAGE, although its header
        // has already been drawn on g.
        if (warningList.isEmpty() && reminderList.isEmpty()) {
            return Printable.NO_SUCH_PAGE;
        }

        hasReachedPageEnd = false;
        String[] closingLines = StringFunctions.getStringLines(this.getReaderGroupClosingText(readerDto.getLeserGruNi()));
        // The limit is computed from the closing text so that the closing lines still fit below
        // the list.
        int mediaListYBottomLimit = getMediaListYBottomLimit(pf, bottomMargin, closingLines);
        if (!warningList.isEmpty()) {
            this.printMediaList(g, warningList, mediaListYBottomLimit, getPpkTranslation("Overdue_medias"), WARNING);
            // Only overdue media enter priceSum; the reminder list adds nothing to the printed
            // sum.
            priceSum = warningList.stream().mapToDouble(value -> value.price).sum();
        }
        if (!reminderList.isEmpty()) {
            if (!warningList.isEmpty()) {
                curY += lineFeed;
            }
            this.printMediaList(g, reminderList, mediaListYBottomLimit, getPpkTranslation("Nearly_late_medias"), REMINDER);
        }

        String sumText = getPpkTranslation("Summe") + ": " + StandardDecimalFormat.getInstance().format(priceSum);
        // When the list was cut, one line names the total media count and, with printPrice, the
        // sum. Otherwise the sum stands alone, right-aligned, and only when printPrice is set.
        if (hasReachedPageEnd) {
            curY += lineFeed;
            String sumInfo = getPpkTranslation("..._und_weitere_Medien_(insgesamt_") + data.mediaVector.size() + ")";
            if (printPrice) sumInfo += " - " + sumText;

            g.drawString(sumInfo, getLeftPrintStart(), (int) curY);
        } else if (printPrice) {
            curY += lineFeed;
            g.drawString(sumText, getRightAlignStartPoint(g, sumText, getRightPrintEnding()), (int) curY);
        }

        resetFont(g);
        curY += (lineFeed * 2);
        printAndWrapLines(g, pf, closingLines);
        return Printable.PAGE_EXISTS;
    }

    /**
     * Each source line is wrapped to the width from the left start to the imageable right edge.
     * curY advances before each drawn line, so the first line sits one lineFeed below the previous
     * position.
     */
    private void printAndWrapLines(Graphics g, PageFormat pf, String[] lines) {
        for (String line : lines) {
            Vector<String> wrappedLines = this.wrap(
                    line,
                    g,
                    (int) pf.getImageableWidth() - getLeftPrintStart() + (int) pf.getImageableX());

            for (String wrappedLine : wrappedLines) {
                curY += this.lineFeed;
                g.drawString(wrappedLine, getLeftPrintStart(), (int) curY);
            }
        }
    }

    /**
     * Prints the reader message in a visually distinct box.
     *
     * @param g        Graphics object for drawing
     * @param pf       PageFormat for determining page dimensions
     * @param reportMsg The message text to print
     */
    private void printReaderMessage(Graphics g, PageFormat pf, String reportMsg) {
        // Adjust for spacing before the message header
        curY += lineFeed * 2;
        // The starting baseline is kept so the top border can be placed one lineFeed above the
        // header.
        final double CUR_Y_MESSAGE_START = curY;

        // Prepare for header
        final String reportMessageHeader = getPpkTranslation("Nachricht");
        g.setFont(boldFont);
        final int HEADER_WIDTH = g.getFontMetrics().stringWidth(reportMessageHeader);

        // Draw header
        g.drawString(reportMessageHeader, getLeftPrintStart(), (int) curY);
        g.setFont(plainFont);

        // Wrap the report message into lines
        final int BORDER_RECT_WIDTH = (int) (pf.getWidth() - getLeftPrintStart() * 2);
        // The header is wrapped together with the message so the first line's width already allows
        // for it; the header itself is drawn bold separately and then cut out of the first wrapped
        // line.
        Vector<String> wrapped = wrap(reportMessageHeader + ": " + reportMsg, g, BORDER_RECT_WIDTH);

        // Print each wrapped line
        for (int i = 0; i < wrapped.size(); i++) {
            if (i == 0) {
                // First line includes the header: only draw the reportMsg part
                final String messageContent = wrapped.get(0).replace(reportMessageHeader, "");
                // Drawn after the header's measured bold width so the plain text continues where
                // the header ends.
                g.drawString(messageContent, getLeftPrintStart() + HEADER_WIDTH, (int) curY);
            } else {
                g.drawString(wrapped.get(i), getLeftPrintStart(), (int) curY);
            }
            curY += lineFeed;
        }

        // Draw border around the message
        final int PADDING = 5;
        // The box is drawn as four lines: the two verticals, then the top and bottom. The edges
        // stand PADDING points outside the text band, and the bottom lies PADDING below the last
        // baseline, since the loop leaves curY one lineFeed past it.
        g.drawLine(
                getLeftPrintStart() - PADDING,
                (int) CUR_Y_MESSAGE_START - lineFeed,
                getLeftPrintStart() - PADDING,
                (int) curY - lineFeed + PADDING);
        g.drawLine(
                getRightPrintEnding() + PADDING,
                (int) CUR_Y_MESSAGE_START - lineFeed,
                getRightPrintEnding() + PADDING,
                (int) curY - lineFeed + PADDING);
        g.drawLine(
                getLeftPrintStart() - PADDING,
                (int) CUR_Y_MESSAGE_START - lineFeed,
                getRightPrintEnding() + PADDING,
                (int) CUR_Y_MESSAGE_START - lineFeed);
        g.drawLine(
                getLeftPrintStart() - PADDING,
                (int) curY - lineFeed + PADDING,
                getRightPrintEnding() + PADDING,
                (int) curY - lineFeed + PADDING);
    }

    private void printSalutation(Graphics g, String salutation) {
        g.drawString(salutation, getLeftPrintStart(), (int) curY);
    }

    private void printSubject(Graphics g, SlowLetterReaderDto readerDto) {
        String subject = getPpkTranslation("Erinnerung");
        if (readerDto.isToWriteToGuardian()) subject += " " + R.getString("fuer") + " " + readerDto.getLastName();
        setOnBold(g);
        g.drawString(subject, getLeftPrintStart(), (int) curY);
        resetFont(g);
    }

    /**
     * Returns the x position used for the address lines, which print reuses for the date; without
     * right alignment this is leftMargin.
     */
    private int printAddressLines(Graphics g, boolean isRightAlignActive, int maxXPos, SlowLetterReaderDto readerDto) {
        int addressLineXPos;
        if (isRightAlignActive) {
            addressLineXPos = maxXPos;
            for (String line : readerDto.getAddressLines()) {
                int posX = getRightAlignStartPoint(g, line, maxXPos);
                // Keeps the smallest start position among the address lines and the date, so all of
                // them share one left edge.
                addressLineXPos = Math.min(addressLineXPos, posX);
            }
            // The date is included in the minimum so it lines up with the address block when print
            // draws it.
            int datePosX = getRightAlignStartPoint(g, dateString, maxXPos);
            addressLineXPos = Math.min(addressLineXPos, datePosX);
        } else {
            addressLineXPos = leftMargin;
        }

        for (int i = 0; i < readerDto.getAddressLines().length; i++) {
            g.drawString(readerDto.getAddressLines()[i], addressLineXPos, (int) curY);
            curY += lineFeed;
        }
        return addressLineXPos;
    }

    /**
     * The baseline lies one font height below the top of the imageable area, and the text is
     * right-aligned to its right edge.
     */
    private void printLoanGroup(Graphics g, PageFormat pf, SlowLetterReaderDto readerDto) {
        String groupName = getPpkTranslation("Ausleihgruppe") + " " + auslGruService.getGroupName(readerDto.getAuslGruNi());
        g.drawString(groupName,
                getRightAlignStartPoint(g,
                        groupName,
                        (int) (pf.getImageableX() + pf.getImageableWidth())),
                (int) pf.getImageableY() + g.getFontMetrics().getHeight());
    }

    private void initFonts(Graphics g, PageFormat pf) {
        originalFont = g.getFont();
        boldFont = new Font(g.getFont().getFontName(), Font.BOLD, FONT_SIZE);
        plainFont = new Font(g.getFont().getFontName(), Font.PLAIN, FONT_SIZE);
    }

    /**
     * Parameters are given in millimetres and are read anew for each page.
     */
    private void setPageMarginFromParameters() {
        topMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLTopM"));
        bottomMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLBotM"));
        leftMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLRLM"));
        rightMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLRRM"));
    }

    /**
     * Lowest y the media list may reach: page height minus bottom margin minus room for the
     * closing lines plus EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES blank lines. Example:
     * height 842, bottom margin 28, three closing lines and lineFeed 14 give 842 - 28 - 7 * 14 =
     * 716.
     */
    private int getMediaListYBottomLimit(PageFormat pf, int bottomMargin, String[] closingLines) {
        return (int) (pf.getHeight() - bottomMargin - ((closingLines.length + EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES) * lineFeed));
    }

    /**
     * Looks up the resource text and passes it through Miscellaneous.getReplacement before use.
     */
    private String getPpkTranslation(String text) {
        return Miscellaneous.getReplacement(R.getString(text));
    }

    /**
     * Draws the bold title, then for each medium a first line, an optional date line, an optional
     * price line and a blank separator, stopping before any medium that would pass tableYLimit.
     */
    private void printMediaList(Graphics g, List<LetterData.Media> mediaList, int tableYLimit, String title, String mediaListType) {
        g.setFont(boldFont);
        g.drawString(title + ":", getLeftPrintStart(), (int) curY);
        curY += lineFeed;
        g.setFont(plainFont);

        // An empty list still leaves the title printed and curY advanced.
        if (mediaList.isEmpty()) {
            Logger.getInstance().warn(getClass(), "mediaList is empty");
            return;
        }

        boolean isReminder = mediaListType.equals(REMINDER);
        String firstLine, dueDate, price;
        for (LetterData.Media due : mediaList) {
            // Starts at two, for the first line and the blank separator; the steps below add one
            // for each optional line.
            int printedLinesCount = 2;

            // Whole days between now and the due date, truncated: a medium due 3.5 days ago gives
            // 3. For a reminder the due date lies ahead, so the value is negative and gets
            // flipped: due in 2.5 days gives -2, then 2.
            long daysLate = Duration.ofMillis(new java.util.Date().getTime() -
                            due.dueDate.getTime())
                    .toDays();
            if (isReminder) daysLate *= -1;

            firstLine = due.rakzei;

            // Start of labels + signature
            List<String> dues = new ArrayList<>();
            if (printLabel && !due.label.isEmpty()) {
                dues.add(due.label);
            }
            if (printSignature && !due.signature.isEmpty()) {
                dues.add(due.signature);
            }
            if (!dues.isEmpty()) {
                // Label and signature are joined into one parenthesised suffix, so a rakzei with
                // both becomes rakzei(label, signature).
                firstLine += String.format("(%s)", String.join(", ", dues));
                printedLinesCount++;
            }
            // End of labels + signature

            // incrementing printedLinesCount by 1 if date or days is to be printed
            if (printDate || printDays) printedLinesCount++;
            if (printPrice) printedLinesCount++;

            // if there is no space for current media, return immediately
            if (curY + printedLinesCount * lineFeed > tableYLimit) {
                // The flag makes print write the summary with the total media count instead of the
                // plain sum.
                hasReachedPageEnd = true;
                return;
            }

            // Append ":" to rakzei if a date, days or price line follows
            if (printDate || printDays || printPrice) firstLine += ":";

            // Wrap the "firstLine" string
            List<String> lines = wrap(firstLine, g, WIDTH_RAKZEI);

            // Create date line
            dueDate = processDateLine(due.dueDate, daysLate, isReminder);

            // Create price line
            price = String.format("    - %s: %.2f EUR", R.getString("Preis"), due.price);

            // Print all the wrapped lines of "firstLine" string
            for (String line : lines) {
                g.drawString(line, getLeftPrintStart(), (int) curY);
                curY += lineFeed;
            }

            // Print date line only if date or days are to be printed
            if (printDate || printDays) {
                g.drawString(dueDate, getLeftPrintStart(), (int) curY);
                curY += lineFeed;
            }

            // Print price line only if printPrice is true
            if (printPrice) {
                g.drawString(price, getLeftPrintStart(), (int) curY);
                curY += lineFeed;
            }

            // Add an empty line to the separate media
            curY += lineFeed;
        }
    }

    /**
     * Builds the indented due line. With both flags it shows the date plus a bracketed day count;
     * with days only, it shows Days_left or Days_late and the count. Counts above 1 use the plural
     * text, while 0 and 1 use the singular Tag. With neither flag it returns an empty string,
     * which printMediaList does not draw.
     */
    private String processDateLine(java.sql.Date dueDate, long daysLate, boolean isReminder) {
        String date = "";
        if (printDate) {
            // The dots of the German date are replaced by slashes, as for the letter date.
            date += String.format("    - %s: %s",
                    R.getString("Rueckgabe-Datum"),
                    dateFormat.format(dueDate).replace(".", "/"));
        }
        if (printDays) {
            if (printDate) {
                date += String.format(" (%d %s)",
                        daysLate,
                        (daysLate > 1 ? R.getString("Tage") : R.getString("Tag")));
            } else {
                date += "    - ";
                if (isReminder) {
                    date += String.format("%s: ", R.getString("Days_left"));
                } else {
                    date += String.format("%s: ", R.getString("Days_late"));
                }
                date += String.format("%d %s",
                        daysLate,
                        (daysLate > 1 ? R.getString("Days") : R.getString("Tag")));
            }
        }

        return date;
    }

    /**
     * Millimetres to points at 72 points per inch (7.2 / 2.54 equals 72 / 25.4), truncated: 10 mm
     * gives 28.35, then 28.
     */
    private int convertMmToPoints(int mm) {
        return (int) ((double) mm * 7.2 / 2.54);
    }
}
