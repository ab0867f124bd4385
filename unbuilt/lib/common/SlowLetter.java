/*
 * Prints one reminder letter per page index, where each index selects a ReminderData from a
 * ReminderBuffer that beforePrinting loads if the constructor got none. Each page draws, in order:
 * the reader's address, the date, a headline, the salutation and the opening text. It then lists
 * overdue and nearly due media through addMediaListToResult, adds a sum or a truncation line, and
 * ends with the closing text. All vertical placement runs through the inherited curY field.
 * addMediaListToResult advances curY and sets hasReachedPageEnd when the next entry would cross
 * the limit from getTableYLimit.
 */
package lib.common;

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

import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.data.DoLeserGru;
import lib.data.LetterData;
import lib.data.ReminderBuffer;
import lib.data.ReminderData;

public class SlowLetter extends SimplePrinting
{
	/**
	 * Builds the connection from the location parameters, prints with the one-argument
	 * constructor's defaults, then ends the process.
	 */
	public static void main (String[] args)
	{
		ParamLoc.create (null);
		Global.getInstance ().connectionSpecification = ParamLoc.getConnectionSpecification ();
		
		Global.getInstance ().createOrCheckConnections ();
		
		SlowLetter sL = new SlowLetter (Global.getInstance ().getConnection ());
		sL.print ();
		System.exit (0);
	}

	private final int DEFAULT_EMPTY_BOTTOM_LINES_COUNT = 2;
	/**
	 * Blank lines reserved by getTableYLimit between the media list and the closing text.
	 */
	private final int EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES = 4;
	public static final int FONT_SIZE = 11;

	private Connection connection;
	private int previewDays;
	private boolean printSignature;
	private boolean printLabel;
	private boolean printDate;
	private boolean printPrice;
	private boolean printDays;
	
	/**
	 * Reset on every page; set by addMediaListToResult when an entry no longer fits, which
	 * switches the summary line to the truncated form.
	 */
	private boolean hasReachedPageEnd;
	
	private DoLeser doLeser;
	private DoAuslGru doAuslGru;
	private DoLeserGru doLeserGru;
	private ReminderBuffer slowBuffer;
	
	private int widthItemType = 20;
	/**
	 * Column widths in points, used only to work out the free table width; widthTitle is enlarged
	 * once by that free width on the first page.
	 */
	private int widthTitle = 232;
	private int widthSignature = 67;
	private int widthLabel = 67;
	private int widthDueDate = 45;
	private int widthPrice = 35;
	private int widthOveredueDays = 50;
	/**
	 * Wrap width for the combined media text line, independent of the column widths above.
	 */
	private static final int widthRakzei = 450;
	private int columnSpace = 3;
	/**
	 * Right edge for the price sum, set to the imageable right edge minus the right margin on
	 * every page.
	 */
	private int priceEndPoint;

	private DateFormat dateFormat = DateFormat.getDateInstance (DateFormat.MEDIUM, Locale.GERMANY);
	private String dateString;
	/**
	 * Default opening and closing texts, replaced per page by the reader group's texts when those
	 * are not empty.
	 */
	private String beginText = Parameter.getInstance ().getDueText1 ();
	private String closingText = Parameter.getInstance ().getDueText2 ();
	
	private Font boldFont;
	private Font plainFont;
	/**
	 * Never changed here; passed to the address, salutation and guardian checks so that all three
	 * agree.
	 */
	private boolean writeToGuardianIfAvailable = true;

	public SlowLetter (final Connection pConnection)
	{
		// Defaults are no preview days, a buffer loaded later, and signature, label, date and day
		// columns on with price off.
		this (pConnection, 0, null, true, true, true, false, true);
		setPrinterDialog (3);
	}
	
	public SlowLetter (
			final Connection pConnection, 
			final int pPreviewDays, 
			final ReminderBuffer pSlowBuffer, 
			final boolean pPrintSignature,
			final boolean pPrintLabel,
			final boolean pPrintDate,
			final boolean pPrintPrice,
			final boolean pPrintDays)
	{
		connection = pConnection;
		previewDays = pPreviewDays;
		slowBuffer = pSlowBuffer;
		printSignature = pPrintSignature;
		printLabel = pPrintLabel;
		printDate = pPrintDate;
		printPrice = pPrintPrice;
		printDays = pPrintDays;
		
		doLeser = new DoLeser (pConnection);
		Calendar cal = Calendar.getInstance ();
		// The letter date is today plus the preview days, with the German medium date's dots
		// replaced by slashes.
		cal.add (Calendar.DAY_OF_YEAR, pPreviewDays);
		dateString = dateFormat.format (new Date (cal.getTimeInMillis ())).replace (".", "/");
	}
	
	public Connection getConnection ()
	{
		return connection;
	}

	@Override
	protected void beforePrinting ()
	{
		// Loads readers due within previewDays only when no buffer was passed in; print
		// dereferences slowBuffer, so this must run first.
		if (slowBuffer == null)
		{
			slowBuffer = new ReminderBuffer ();
			slowBuffer.load (getConnection (), previewDays);
		}
		
		super.beforePrinting ();
	}
	
	@Override
	public int print (Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		Logger.getInstance ().debug (getClass (), "printing slow letter page " + (pageIndex + 1) + " if exists");

		// A null result means the index is past the last reader, which ends printing below; the
		// margin parameters are read before that check.
		final ReminderData reminderData = (ReminderData) slowBuffer.getApplicableReader (pageIndex);

		// margins top in mm
		final int nMarginTop = convertMmToPoints (Parameter.getInstance ().getValueAsInt ("SlowLTopM"));
		
		// margins bottom in mm
		final int nMarginBot = convertMmToPoints (Parameter.getInstance ().getValueAsInt ("SlowLBotM"));
		
		// margins left or right
		final int NMarginRorL = convertMmToPoints (Parameter.getInstance ().getValueAsInt ("SlowLRLM"));
		// The left margin is the x start only when the block is not right-aligned; the right
		// margin is subtracted from the imageable right edge.
		final int nMarginRight = convertMmToPoints (Parameter.getInstance ().getValueAsInt ("SlowLRRM"));
		
		// align address block and date to the right
		final boolean bAlignRight = Parameter.getInstance ().getValueAsBoolean ("SlowLRAU");
		
		String text1 = beginText;
		String text2 = closingText;

		if (reminderData == null)
		{
			return Printable.NO_SUCH_PAGE;
		}
		
		// plainFont is null only on the first page, so the fonts are built and the title column
		// widened just once rather than growing on every page.
		if (plainFont == null)
		{
			originalFont = g.getFont ();
			boldFont = new Font (g.getFont ().getFontName (), Font.BOLD, FONT_SIZE);
			plainFont = new Font (g.getFont ().getFontName (), Font.PLAIN, FONT_SIZE);
			widthTitle += getFreeTableWidth (pageFormat);
		}
		
		doLeser.load (reminderData.leserNi);
		
		// The loan group line is placed at a fixed spot, right-aligned one line below the
		// imageable top, independent of curY.
		if (doLeser.getInt ("AuslGruNi") > 0)
		{
			if (doAuslGru == null)
			{
				doAuslGru = new DoAuslGru (connection);
			}
			
			doAuslGru.load (doLeser.getInt ("AuslGruNi"));
			String sAusleihGruppe = getPpkTranslation ("Ausleihgruppe") + " " + doAuslGru.getText ("AuslGruBz");
			g.drawString (
					sAusleihGruppe, 
					getRightAllignStartPoint (g, sAusleihGruppe, (int) (pageFormat.getImageableX () + pageFormat.getImageableWidth ())),
					(int) (pageFormat.getImageableY ()) + g.getFontMetrics ().getHeight ());
		}
		
		// A reader group can override both letter texts; an empty group text keeps the default.
		if (doLeser.getInt ("LeserGruNi") > 0)
		{
			if (doLeserGru == null)
			{
				doLeserGru = new DoLeserGru (connection);
			}
			
			doLeserGru.load (doLeser.getInt ("LeserGruNi"));
			
			String sTemp = doLeserGru.getText ("MahnTxBeg");
			
			if (! sTemp.isEmpty ())
			{
				text1 = sTemp;
			}
			
			sTemp = doLeserGru.getText ("MahnTxEnd");
			
			if (! sTemp.isEmpty ())
			{
				text2 = sTemp;
			}
		}
		
		int nExtremeRight = (int) (pageFormat.getImageableX () + pageFormat.getImageableWidth () - nMarginRight);
		priceEndPoint = nExtremeRight;
		String[] addressLines = doLeser.getAdresslines (writeToGuardianIfAvailable);
		
		curY = nMarginTop;
		int nSharedStartPoint;

		// Each line is placed at the smallest right-aligned start among the address lines and the
		// date, so the widest line touches the right edge and all lines share one left edge;
		// starts of 400 and 350 put every line at 350.
		if (bAlignRight)
		{
			nSharedStartPoint = nExtremeRight;
			
			for (String line : addressLines)
			{
				int nCurX = getRightAllignStartPoint (g, line, nExtremeRight);

				if (nSharedStartPoint > nCurX)
				{
					nSharedStartPoint = nCurX;
				}
			}
			
			int nCurX = getRightAllignStartPoint (g, dateString, nExtremeRight);

			if (nSharedStartPoint > nCurX)
			{
				nSharedStartPoint = nCurX;
			}
		}
		else
		{
			nSharedStartPoint = NMarginRorL;
		}
		
		for (int i = 0; i < addressLines.length; i++)
		{
			g.drawString (addressLines[i], nSharedStartPoint, (int) curY);
			curY += lineFeed;
		}
		
		curY += 5 * lineFeed;

		// When right-aligned, the date shares the address start; otherwise the date alone is
		// right-aligned.
		g.drawString (
				dateString,
				bAlignRight ? nSharedStartPoint : getRightAllignStartPoint (g, dateString, nExtremeRight),
						(int) curY);
		curY += lineFeed;
		
		String sHeadline = getPpkTranslation ("Erinnerung");
		
		// For a guardian letter the headline names the reader's first name.
		if (doLeser.isToWriteToGuardian (writeToGuardianIfAvailable))
		{
			sHeadline += " " + R.getString ("fuer") + " " + doLeser.getText ("Vorname");
		}
		
		setOnBold (g);
		g.drawString (sHeadline, getLeftPrintStart (), (int) curY);
		
		resetFont (g);
		curY += 2 * lineFeed;
		
		g.drawString (doLeser.getSalutation (writeToGuardianIfAvailable), getLeftPrintStart (), (int) curY);
		
		String sFullText1 = text1;
		
		String[] lines = StringFunctions.getStringLines (sFullText1);
		
		curY += 1 * lineFeed;

		for (int i = 0; i < lines.length; i++)
		{
			// The wrap width is the space from the left print start to the imageable right edge;
			// line breaks in the text are kept, and each wrapped line advances curY before
			// drawing.
			List<String> wrappedText = wrap (lines[i], g, (int) pageFormat.getImageableWidth () - getLeftPrintStart () + (int) pageFormat.getImageableX ());
			
			for (String line : wrappedText)
			{
				curY += lineFeed;
				g.drawString (line, getLeftPrintStart (), (int) curY);
			}
		}
		
		setOnBold (g);
		curY += 2 * lineFeed;

		double dPrice = 0;
		
		List<LetterData.Media> nearlyLateMedias = new ArrayList<LetterData.Media> ();
		List<LetterData.Media> overdueMedias = new ArrayList<LetterData.Media> ();
		
		// Due after now means nearly late, before now means overdue; a due date equal to the
		// current millisecond lands in neither list.
		for (LetterData.Media media : reminderData.mediaVector)
		{
			if (media.dueDate.after (new Date ()))
			{
				nearlyLateMedias.add (media);
			}
			
			if (media.dueDate.before (new Date ()))
			{
				overdueMedias.add (media);
			}
		}
		
		// With neither list filled, the page is reported as not existing.
		if (overdueMedias.isEmpty () && nearlyLateMedias.isEmpty ())
		{
			return Printable.NO_SUCH_PAGE;
		}
		
		hasReachedPageEnd = false;
		
		String sFullText2 = text2;
		String[] sFullText2Lines = StringFunctions.getStringLines (sFullText2);
		
		// The table must end high enough to leave room for the closing text lines plus the
		// reserved blank lines.
		int nTableYLimit = getTableYLimit (pageFormat, nMarginBot, sFullText2Lines); 
			
		if (overdueMedias.isEmpty () == false)
		{
			g.setFont (boldFont);
			g.drawString (getPpkTranslation ("Overdue_medias") + ":", getLeftPrintStart (), (int) curY);
			curY += lineFeed;
			g.setFont (plainFont);
			
			addMediaListToResult (g, overdueMedias, nTableYLimit);
			
			// The sum covers only overdue media, and it includes entries not drawn because the
			// page ran out.
			for (LetterData.Media media : overdueMedias)
			{
				dPrice += media.price;
			}
		}
		
		if (nearlyLateMedias.isEmpty () == false)
		{
			// A blank line separates the two lists only when both are printed.
			if (overdueMedias.isEmpty () == false)
			{
				curY += lineFeed;
			}
			
			g.setFont (boldFont);
			g.drawString (getPpkTranslation ("Nearly_late_medias") + ":", getLeftPrintStart (), (int) curY);
			curY += lineFeed;
			g.setFont (plainFont);
			
			addMediaListToResult (g, nearlyLateMedias, nTableYLimit);
		}
		
		// line for sum of prices
		if (hasReachedPageEnd)
		{
			// The truncated form reports the reader's total media count, both lists together,
			// instead of a right-aligned sum.
			curY += lineFeed;
			String sSum = getPpkTranslation ("..._und_weitere_Medien_(insgesamt_") + reminderData.mediaVector.size () + ")";
			
			if (printPrice)
			{
				sSum += " - " + getPpkTranslation ("Summe") + ": " + StandardDecimalFormat.getInstance ().format (dPrice);
			}
			
			g.drawString (sSum, getLeftPrintStart (), (int) curY);
		}
		else
		{
			if (printPrice)
			{
				curY += lineFeed;
				
				String sSum = getPpkTranslation ("Summe") + ": ";
				String sPrice = StandardDecimalFormat.getInstance ().format (dPrice);
				// The price ends at priceEndPoint and its label ends where the price starts.
				int nX = getRightAllignStartPoint (g, sPrice, priceEndPoint);
				
				g.drawString (sSum, getRightAllignStartPoint (g, sSum, nX), (int) curY);
				g.drawString (sPrice, nX, (int) curY);
			}
		}
		
		resetFont (g);
		
		curY += 2 * lineFeed;

		for (int i = 0; i < sFullText2Lines.length; i++)
		{
			List<String> wrappedText = wrap (sFullText2Lines[i], g, (int) pageFormat.getImageableWidth () - getLeftPrintStart () + (int) pageFormat.getImageableX ());
			
			for (String line : wrappedText)
			{
				curY += lineFeed;
				g.drawString (line, getLeftPrintStart (), (int) curY);
			}
		}
		
		// The data objects are freed after each page and loaded again for the next reader.
		doLeser.free ();
		
		if (doAuslGru != null)
		{
			doAuslGru.free ();
		}
		
		if (doLeserGru != null)
		{
			doLeserGru.free ();
		}

		return Printable.PAGE_EXISTS;
	}

	private int getTableYLimit (PageFormat pageFormat, int nMarginBot, String[] sFullText2Lines)
	{
		// Example: page height 842, bottom margin 57, 3 closing lines and a line feed of 12 give
		// 842 - 57 - (3 + 4) * 12 = 701.
		return (int) (pageFormat.getHeight () - nMarginBot - ((sFullText2Lines.length + EMPTY_LINES_BETWEEN_MEDIALIST_AND_CLOSINGLINES) * lineFeed));
	}

	private int getFreeTableWidth (PageFormat pageFormat)
	{
		// Starts from the left print start and adds the item type and title columns, then each
		// enabled column with its spacing. With the one-argument constructor's flags the columns
		// total 255 + 70 + 70 + 48 + 53 = 496 points past the left start.
		int nUsedWidth = getLeftPrintStart ();
		
		int nAusleihnummer = widthItemType + (columnSpace + widthTitle);
		nUsedWidth += nAusleihnummer;

		if (printSignature)
		{
			nUsedWidth += columnSpace + widthSignature;
		}

		if (printLabel)
		{
			nUsedWidth += columnSpace + widthLabel;
		}
		
		if (printDate)
		{
			nUsedWidth += columnSpace + widthDueDate;
		}
		
		if (printPrice)
		{
			nUsedWidth += columnSpace + widthPrice;
		}
		
		if (printDays)
		{
			nUsedWidth += columnSpace + widthOveredueDays;
		}
		
		int freeTableWidth = (int) (pageFormat.getImageableX () + pageFormat.getImageableWidth ()) - nUsedWidth;
		
		return freeTableWidth;
	}
	
	private String getPpkTranslation (String key)
	{
		// Looks the key up in the resource bundle and passes it through
		// Miscellaneous.getReplacement.
		return Miscellaneous.getReplacement (R.getString (key));
	}

	private void addMediaListToResult (Graphics g, List<LetterData.Media> medias, int nFreeTableEnd)
	{
		if (medias.isEmpty ())
		{
			Logger.getInstance ().warn (getClass (), "mediaList is empty");
			return;
		}
		
		// The direction is taken from the first entry, which holds because print fills each list
		// with only future or only past due dates.
		boolean dueDateIsInFuture = medias.get (0).dueDate.after (new Date ());
		
		// More columns (e.g. price) mean more lines of text, so the needed lines depend on the parameters
		for (LetterData.Media media : medias)
		{
			// The base of two lines is one text line plus the blank line after the entry; label or
			// signature, the date or day line, and the price line each add one to the estimate.
			int lines = 2;
			// Whole days between now and the due date, truncated toward zero and negated for
			// future dates so the count is positive; 36 hours late gives 1.
			long days = Duration.ofMillis (new Date ().getTime () - media.dueDate.getTime ()).toDays ();
			
			if (dueDateIsInFuture)
			{
				days *= -1;
			}
			
			String rakzei = media.rakzei;
			List<String> liste = new ArrayList<String> ();
			
			if (printLabel && media.label.isEmpty () == false)
			{
				liste.add (media.label);
			}
			
			if (printSignature && media.signature.isEmpty () == false)
			{
				liste.add (media.signature);
			}
			
			if (liste.isEmpty () == false)
			{
				rakzei += String.format ("(%s)", String.join (", ", liste));
				lines++;
			}

			if (printDate || printDays)
			{
				lines++;
			}
			
			if (printPrice)
			{
				lines++;
			}
			
			// The first entry that would cross the limit stops this list, and all later entries in
			// it are skipped.
			if (curY + (lines * lineFeed) > nFreeTableEnd)
			{
				hasReachedPageEnd = true;
				return;
			}

			if (printDate || printPrice)
			{
				// The colon is added only when a date or price line follows.
				rakzei += ":";
			}
			
			List<String> wrappedsRakzei = wrap (rakzei, g, widthRakzei);
			
			// The two detail lines are built before drawing and printed only when their flags are
			// set.
			String resultLineForPreisDaysComment = processDateLine (media.dueDate, days, dueDateIsInFuture);
			// The price uses the same decimal format as the sum.
			String resultLineForPrice = String.format ("    - %s: %s EUR", R.getString ("Preis"), StandardDecimalFormat.getInstance ().format (media.price));
			
			for (String wrappedRakzei : wrappedsRakzei)
			{
				g.drawString (wrappedRakzei, getLeftPrintStart (), (int) curY);
				curY += lineFeed;
			}

			if (printDate || printDays)
			{
				g.drawString (resultLineForPreisDaysComment, getLeftPrintStart (), (int) curY);
				curY += lineFeed;
			}
			
			if (printPrice)
			{
				g.drawString (resultLineForPrice, getLeftPrintStart (), (int) curY);
				curY += lineFeed;
			}
			
			curY += lineFeed;
		}
	}

	private String processDateLine (final java.sql.Date dueDate, final long days, final boolean dueDateIsInFuture)
	{
		String resultLineForPreisDaysComment = "";
		
		if (printDate)
		{
			resultLineForPreisDaysComment += String.format ("    - %s: %s", R.getString ("Rueckgabe-Datum"), dateFormat.format (dueDate).replace (".", "/"));
		}

		if (printDays)
		{
			if (printDate)
			{
				// The singular key is used for counts of 1 or less, so 0 days also reads as
				// singular.
				resultLineForPreisDaysComment += String.format (" (%d %s)", days, days > 1 ? R.getString ("Tage") : R.getString ("Tag"));
			}
			else
			{
				// Without a date the line starts with a days-left or days-late label chosen by the
				// due direction.
				resultLineForPreisDaysComment += "    - ";
				
				if (dueDateIsInFuture)
				{
					resultLineForPreisDaysComment += String.format ("%s: ", R.getString ("Days_left"));
				}
				else
				{
					resultLineForPreisDaysComment += String.format ("%s: ", R.getString ("Days_late"));
				}
				
				resultLineForPreisDaysComment += String.format ("%d %s", days, days > 1 ? R.getString ("Days") : R.getString ("Tag"));
			}
		}
		
		return resultLineForPreisDaysComment;
	}
	
	private int convertMmToPoints (final int nMillimeters)
	{
		// Converts at 72 points per 25.4 mm; 20 mm gives 56.69, truncated to 56.
		return (int) (nMillimeters * 7.2 / 2.54);
	}
}
