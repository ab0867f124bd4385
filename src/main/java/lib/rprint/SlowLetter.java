/*
 * Prints reminder letters for library readers, one letter per reader taken from a ReminderBuffer,
 * using the SimplePrinting page engine, whose curY cursor and add* methods lay out the lines. The
 * constructor fixes which table columns appear and widens the title column to fill the page.
 * beforePrinting loads the buffer when none was supplied, and printIndividualStuff then calls
 * print for every applicable reader. Each letter stacks the address block, date, subject,
 * salutation, opening text, overdue and nearly due media, a price total and the closing text.
 * Media lines stop at a Y limit that keeps room for the closing text, and hasReachedPageEnd
 * carries that cutoff from addMediaListToResult back to print.
 */
package lib.rprint;

import de.lorvatra.appletserver.SimplePrinting;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.StandardDecimalFormat;
import de.lorvatra.util.DateString;
import de.lorvatra.util.Miscellaneous;
import de.lorvatra.util.StringFunctions;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lib.common.Parameter;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.data.LetterData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;
import lib.ouic.ExtendedSessionData;

public class SlowLetter extends SimplePrinting {
  private final int DEFAULT_EMPTY_BOTTOM_LINES_COUNT = 2;
  private final int EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES = 4;
  /**
   * Column switches are set once in the constructor. They decide both the width left for the title
   * column and which detail lines each media item gets.
   */
  private boolean printSignature, printLabel, printDate, printPrice, printDays;
  private boolean isRightAlignActive;
  private DoLeser doLeser;
  private DoAuslGru doAuslGru;
  private ReminderBuffer slowBuffer;
  private String dateString;

  /**
   * Column widths are only summed in getFreeTableWidth, and widthTitle is enlarged by whatever
   * page width the enabled columns leave free.
   */
  private int widthItemType = 20, widthTitle = 232, widthSignature = 67, widthLabel = 67, widthDueDate = 45, widthPrice = 35, widthOverdueDays = 35;
  private int columnSpace = 3;
  /**
   * One line feed equals the default font size, and every height estimate for the media table is a
   * multiple of it.
   */
  private int lineFeed = defaultFont.getFont().getSize();
  private int priceEndPoint;
  /**
   * Set by addMediaListToResult when the next item would cross the table limit. print resets it
   * for each letter and uses it to skip the second list and print a summary line instead.
   */
  private boolean hasReachedPageEnd;

  private String beginText, closingText;
  private boolean writeToGuardianIfAvailable;

  public SlowLetter(ExtendedSessionData sessionData) {
    // Default letter: no buffer yet (it is loaded in beforePrinting), every column except price,
    // and a preview offset of zero days.
    this(sessionData, null, true, true, true, false, true, 0);
    setPrinterDialog(3);
  }

  public SlowLetter(ExtendedSessionData sessionData, ReminderBuffer slowBuffer, boolean printSignature, boolean printLabel,
                       boolean printDate, boolean printPrice, boolean printDays, int previewDays) {
    super(sessionData);
    this.beginText = Parameter.getInstance().getDueText1();
    this.closingText = Parameter.getInstance().getDueText2();
    this.writeToGuardianIfAvailable = true;
    this.slowBuffer = slowBuffer;
    this.printSignature = printSignature;
    this.printLabel = printLabel;
    this.printDate = printDate;
    this.printPrice = printPrice;
    this.printDays = printDays;
    this.doLeser = new DoLeser(sessionData);
    // Must follow the flag assignments, because getFreeTableWidth reads them to decide which
    // columns take space.
    this.widthTitle += getFreeTableWidth();

    // The dateString field is today plus previewDays. It is used only to measure the right-aligned
    // address block, while print writes its own local date.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, previewDays);
    this.dateString = new DateString(new Date(cal.getTimeInMillis())).getEditableDateStringShort();
  }

  @Override
  protected void beforePrinting() {
    // Only a buffer that was not passed to the constructor is loaded here, before the superclass
    // starts printing.
    if (slowBuffer == null) {
      slowBuffer = new ReminderBuffer();
      slowBuffer.load(sessionData.getConnection(), 0);
    }
    super.beforePrinting();
  }

  protected void printIndividualStuff() {
    int i = -1;
    ReminderData data = null;
    // Indices run from 0 upward until the buffer returns null for the next reader.
    while ((data = (ReminderData) slowBuffer.getApplicableReader(++i)) != null) {
      print(data);
      // Pushing curY to the largest int puts the cursor past any page limit before the next
      // reader's letter is laid out.
      curY = Integer.MAX_VALUE;
    }
  }

  public void print(ReminderData data) {
    // using data related to individual reader only
    int topMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLTopM")); // top margin
    int bottomMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLBotM")); // bottom margin
    int leftMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLRLM")); // left margin
    int rightMargin = convertMmToPoints(Parameter.getInstance().getValueAsInt("SlowLRRM")); // right margin
    isRightAlignActive = Parameter.getInstance().getValueAsBoolean("SlowLRAU"); // right align

    // The reader is loaded into the shared DoLeser, which is freed again at the end of this
    // method.
    doLeser.load(data.leserNi);
    Logger.getInstance().debug(this.getClass(), "printing reader " + doLeser.getText("Nachname"));

    // group name on top right side
    if (doLeser.getInt("AuslGruNi") > 0) {
      // The group object is created on first use and reused for later letters.
      if (doAuslGru == null) {
        doAuslGru = new DoAuslGru(sessionData);
      }
      doAuslGru.load(doLeser.getInt("AuslGruNi"));

      String gru = getPpkTranslation("Ausleihgruppe") + " " + doAuslGru.getText("AuslGruBz");
      // The group label is right-aligned against the full printable width, before the cursor is
      // moved down to the top margin.
      addSingleLine(gru, getRightAlignStartPoint(gru, (int)imaAreaWidth));
    }

    lineFeedAndPageCheck(0);
    // After the page check, the cursor is placed two points below the configured top margin for
    // the address block.
    curY = topMargin + 2; // top margin

    // redefine the point where to wrap (right margin)
    int furthestImmageableOnRight = (int) (paperWidth - rightMargin);

    // address lines
    String[] addresslines = doLeser.getAdresslines(writeToGuardianIfAvailable);
    // With right align off, every address line starts at the left margin. With it on, all lines
    // share one x so that the longest one fits against the right margin.
    int addressesLineXPos = getAddressesLineXPos(addresslines, furthestImmageableOnRight, leftMargin);
    for (int i = 0; i < addresslines.length; i++) {
      addSingleLineWithoutImaAreaX(addresslines[i], addressesLineXPos); // redefine the point where to wrap and/or define x-position explicitly (left margin, right margin)
    }

    // date
    addEmptyLine(EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES);
    // Today's date with dots replaced by slashes; this local variable hides the dateString field.
    String dateString = (new DateString()).getEditableDateStringShort().replace(".", "/");
    // With right align on, the date starts at the address block's x; otherwise it ends at the
    // right margin.
    addSingleLineWithoutImaAreaX(dateString, isRightAlignActive ? addressesLineXPos : getRightAlignStartPoint(dateString, furthestImmageableOnRight)); // right-align or left-align date string
    addEmptyLine();

    // title
    setOnBold();
    String subject = getPpkTranslation("Erinnerung");
    // When the letter goes to a guardian, the subject names the reader by first name.
    if (doLeser.isToWriteToGuardian(writeToGuardianIfAvailable)) {
      subject += " " + sessionData.getAppResStr("fuer") + " " + doLeser.getText("Vorname");
    }
    addSingleLine(subject);
    resetFont();
    addEmptyLine();

    // salutation
    addSingleLine(doLeser.getSalutation(writeToGuardianIfAvailable));
    addEmptyLine();

    // begin text
    String[] beginLines = StringFunctions.getStringLines(beginText);
    for (int i = 0; i < beginLines.length; i++) {
      addSingleLine(beginLines[i]);
    }
    addEmptyLine();

    // list of media items
    List<LetterData.Media> reminderList = new ArrayList<LetterData.Media>();
    List<LetterData.Media> warningList = new ArrayList<LetterData.Media>();
    // Items due after now go to the reminder list and items due before now to the overdue list.
    // Overdue items are printed first.
    for (LetterData.Media media : data.mediaVector) {
      if (media.dueDate.after(new Date())) {
        reminderList.add(media);
      }
      if (media.dueDate.before(new Date())) {
        warningList.add(media);
      }
    }
    double priceSum = 0;
    hasReachedPageEnd = false;
    String[] closingLines = StringFunctions.getStringLines(closingText); // store closing text as a string array to...
    // Example: paper height 842, bottom margin 28, three closing lines and lineFeed 11 give 842 -
    // 28 - (3 + 4) * 11 = 737.
    int tableYLimit = getTableYLimit(bottomMargin, closingLines); // ...get the limit where the table ends exactly
    if (!warningList.isEmpty()) {
      setOnBold();
      addSingleLine(getPpkTranslation("Overdue_medias") + ":");
      resetFont();
      addMediaListToResult(warningList, tableYLimit); // "actively" use tableYLimit to tell when the table ends exactly
      // The sum covers every overdue item, including any cut off by the table limit, and never
      // includes nearly due items.
      for (LetterData.Media due : warningList) {
        priceSum += due.price;
      }
    }
    // The second list is printed only if the first one did not reach the limit.
    if (!reminderList.isEmpty() && !hasReachedPageEnd) {
      setOnBold();
      addSingleLine(getPpkTranslation("Nearly_late_medias") + ":");
      resetFont();
      addMediaListToResult(reminderList, tableYLimit);
    }
    if (hasReachedPageEnd) {
      // The count is the reader's full number of media, not the number that fit on the page.
      String cumInfo = getPpkTranslation("..._und_weitere_Medien_(insgesamt_") + data.mediaVector.size() + ")";
      if (printPrice) {
        cumInfo += " - " + getPpkTranslation("Summe") + ": " + StandardDecimalFormat.getInstance().format(priceSum);
      }
      addSingleLine(cumInfo);
    } else {
      if (printPrice) {
        String label = getPpkTranslation("Summe") + ": ";
        String value = StandardDecimalFormat.getInstance().format(priceSum);
        // The sum is right-aligned to priceEndPoint and the label ends where the value begins;
        // priceEndPoint is the right edge of the printable area.
        priceEndPoint = (int) imaAreaWidth;
        int priceSumPos = getRightAlignStartPoint(value, priceEndPoint);
        int labelPos = getRightAlignStartPoint(label, priceSumPos);
        addSingleLine(label, labelPos);
        printInSameLine(value, priceSumPos);
      }
    }
    resetFont();
    addEmptyLine();

    // closing text
    for (int i = 0; i < closingLines.length; i++) {
      addSingleLine(closingLines[i]);
    }

    // The reader object is released after each letter, and the group object is freed too but kept
    // for reuse, so the next reader starts from a fresh load.
    doLeser.free();

    if (doAuslGru != null) {
      doAuslGru.free();
    }
  }

  /**
   * Returns the common x of the address lines. In right-align mode the dateString field joins the
   * measured lines so that the date and the addresses line up.
   */
  private int getAddressesLineXPos(String[] addresslines, int furthestImmageableOnRight, int leftMargin) {
    int addressesLineXPos;
    if (isRightAlignActive) { // if right align is active, x-position must align with the longest string from dateString and addresslines
      List<String> lines = new ArrayList<String>(Arrays.asList(addresslines));
      lines.add(dateString);
      addressesLineXPos = getRightAlignXPos(lines, furthestImmageableOnRight);
    } else
      addressesLineXPos = leftMargin; // assume left margin from here on (left align)
    return addressesLineXPos;
  }

  private int convertMmToPoints(int mm) {
    // 7.2/2.54 is points per millimetre (72 per inch over 25.4 mm), scaled down by the default
    // font size relative to 11. Example: 10 mm at size 11 gives 28 points; at size 22 it gives 14.
    return (int) ((mm * 7.2 / 2.54) / (defaultFont.getSize() / 11.0)); // conversion of mm to points
  }

  /**
   * Adds the enabled columns, each with its column space, to the left print start and returns what
   * remains of the printable width, which can be negative. Example: signature, label, date and
   * days but no price take 20 + 235 + 70 + 70 + 48 + 38 = 481 beyond the left print start.
   */
  private int getFreeTableWidth() {
    int tableEnding = getLeftPrintStart() + widthItemType; // item type column (and x position of its left edge)
    tableEnding += columnSpace + widthTitle; // title column
    if (printSignature) {
      tableEnding += columnSpace + widthSignature; // signature column
    }
    if (printLabel) {
      tableEnding += columnSpace + widthLabel; // label column
    }
    if (printDate) {
      tableEnding += columnSpace + widthDueDate; // due date column
    }
    if (printPrice) {
      tableEnding += columnSpace + widthPrice; // price column
    }
    if (printDays) {
      tableEnding += columnSpace + widthOverdueDays; // overdue days column
    }
    return (int) imaAreaWidth - tableEnding;
  }

  private String getPpkTranslation(String key) {
    // Looks up the application resource text and passes it through Miscellaneous.getReplacement.
    return Miscellaneous.getReplacement(sessionData.getAppResStr(key));
  }

  private void addMediaListToResult(List<LetterData.Media> mediaList, int tableYLimit) {
    // An empty list logs a warning and prints nothing.
    if (mediaList.isEmpty()) {
      Logger.getInstance().warn(this.getClass(), "mediaList is empty");
      return; // this state must never happen... it means somebody used the method the wrong way
    }
    // The lists are already split by due date, so the first item tells whether the whole list
    // holds reminders.
    boolean isReminder = mediaList.get(0).dueDate.after(new Date());
    for (LetterData.Media due : mediaList) {
      // The height estimate starts at two line feeds, one for the item line and one for the
      // spacing added after it. It grows by one when a label or signature is appended, by one for
      // the date line and by one for the price line.
      int printedLines = 2; // n times the amount of line feeds that are required to print the media
      // Duration.toDays truncates toward zero, and for reminders the sign is flipped. Example: an
      // item due 3.5 days ahead gives -3, which becomes 3 days left.
      long daysLate = Duration.ofMillis((new Date()).getTime() - due.dueDate.getTime()).toDays();
      if (isReminder) { // days left until the due date
        daysLate *= -1;
      }
      String firstLine = due.rakzei;
      List<String> dues = new ArrayList<String>();
      if (printLabel && !due.label.isEmpty()) {
        dues.add(due.label);
      }
      if (printSignature && !due.signature.isEmpty()) {
        dues.add(due.signature);
      }
      if (!dues.isEmpty()) {
        // An enabled, non-empty label and signature are appended in that order inside parentheses,
        // separated by a comma.
        firstLine += String.format("(%s)", String.join(", ", dues));
        printedLines++;
      }
      if (printDate || printDays) {
        printedLines++;
      }
      if (printPrice) {
        printedLines++;
      }

      // to see, if this media item was the last one which fits
      if (curY + (printedLines * lineFeed) > tableYLimit) {
        hasReachedPageEnd = true;
        return;
      }
      if (printDate || printDays || printPrice) {
        firstLine += ":";
      }
      String dueDate = processDateLine(due.dueDate, daysLate, isReminder);
      // The price is formatted with two decimals for every item but printed only when printPrice
      // is set.
      String price = String.format("    - %s: %.2f EUR", getAppResStr("Preis"), due.price);
      addSingleLine(firstLine);
      if (printDate || printDays) {
        addSingleLine(dueDate);
      }
      if (printPrice) {
        addSingleLine(price);
      }
      // Blank spacing between items, already counted in the estimate above.
      curY += lineFeed;
    }
  }

  /**
   * Builds the indented detail line. It holds the due date (dots replaced by slashes), optionally
   * followed by the day count in parentheses. Without the date, it holds a days-left or days-late
   * label chosen by isReminder, then the count. The result is empty when neither switch is on.
   */
  private String processDateLine(java.sql.Date dueDate, long daysLate, boolean isReminder) {
    String date = "";
    if (printDate) {
      date += String.format("    - %s: %s", getAppResStr("Rueckgabe-Datum"), DateFormat.getDateInstance().format(dueDate).replace(".", "/"));
    }
    if (printDays) {
      if (printDate) {
        // The plural word is used only above one day, so counts of 1 and 0 take the singular.
        date += String.format(" (%d %s)", daysLate, (daysLate > 1d ? getAppResStr("Tage") : getAppResStr("Tag")));
      } else {
        date += "    - ";
        if (isReminder) {
          date += String.format("%s: ", getAppResStr("Days_left"));
        } else {
          date += String.format("%s: ", getAppResStr("Days_late"));
        }
        // daysLate is already positive for both overdue and nearly late items.
        date += String.format("%d %s", daysLate, (daysLate > 1d ? getAppResStr("Days") : getAppResStr("Tag")));
      }
    }
    return date;
  }

  private int getTableYLimit(int bottomMargin, String[] closingLines) {
    // Leaves room at the bottom for the closing lines plus the four empty lines printed before
    // them.
    return (int) (paperHeight - bottomMargin - ((closingLines.length + EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES) * lineFeed));
  }

}
