package de.lorvatra.print;

import de.lorvatra.io.Logger;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.PrintService;

/**
 * Base of a printout that the subclass draws page by page in print(Graphics, PageFormat, int).
 * print(String) starts the job on the printer chosen by setPrinter (or the default printer);
 * before each page the print area is set an inch inside the paper (within the imageable area),
 * except the edges the subclass set itself. Helpers wrap and right-align text and switch between bold and the original
 * font. All positions are in points (1/72 inch) from the paper's top left corner.
 */
public abstract class SimplePrinting implements Printable
{
	/** Distance of the default print edges from the paper's edges: an inch. */
	private static final int DEFAULT_MARGIN = 72;
	/** Baseline of the current line. */
	protected double curY;
	/** Distance from one baseline to the next. */
	protected int lineFeed = 12;
	/** Font that resetFont restores; setOnBold keeps the font it found when none is set. */
	protected Font originalFont;
	/** Printer chosen by setPrinter; null prints on the default printer. */
	protected PrintService printService;

	private int printerDialog = PrinterChoice.NO_DIALOG;
	/** Edges set by the subclass; null takes the edge from the page format. */
	private Integer leftPrintStart;
	private Integer topPrintStart;
	private Integer rightPrintEnding;
	private Integer bottomPrintEnding;
	/** Edges of the imageable area of the page printed last. */
	private int pageLeft;
	private int pageTop;
	private int pageRight;
	private int pageBottom;

	/** Points for a length in millimetres, e.g. 10 mm gives 28.35. */
	public static double getPxD(int millimetres)
	{
		return PrinterChoice.points(millimetres);
	}

	/**
	 * Chooses the printer by its name; an unknown or empty name prints on the default printer.
	 */
	public void setPrinter(String printerName)
	{
		printService = PrinterChoice.lookup(printerName);
	}

	/**
	 * Which dialogs precede printing: a sum of PrinterChoice.PRINT_DIALOG and PAGE_DIALOG, so 3
	 * shows both and 0 none. No dialog is shown without a display.
	 */
	public void setPrinterDialog(int printerDialog)
	{
		this.printerDialog = printerDialog;
	}

	/** Prints under the class name as job name. */
	public void print()
	{
		print(getClass().getSimpleName());
	}

	/**
	 * Prints the whole printout as one job: beforePrinting, the pages on the chosen printer,
	 * afterPrinting. A failure is logged.
	 */
	public void print(String jobName)
	{
		PrinterJob job = PrinterChoice.createJob(printService);
		PageFormat pageFormat = getPageFormat(job);
		setMargins(pageFormat);
		beforePrinting();
		PrinterChoice.print(job, (graphics, format, pageIndex) -> {
			setMargins(format);
			return print(graphics, format, pageIndex);
		}, pageFormat, jobName, printerDialog);
		afterPrinting();
	}

	/** Page format for the job; the printer's default page unless a subclass knows better. */
	protected PageFormat getPageFormat(PrinterJob printerJob)
	{
		return PrinterChoice.defaultPage(printerJob);
	}

	/** Called before the job starts; starts again at the top. */
	protected void beforePrinting()
	{
		curY = getTopPrintStart();
	}

	/** Called when the job is done or failed. */
	protected void afterPrinting()
	{
		Logger.getInstance().debug(getClass(), "printing finished");
	}

	/**
	 * Sets the edges the subclass did not set to an inch from the paper's edges (within the
	 * imageable area); called before each page.
	 */
	protected void setMargins(PageFormat format)
	{
		pageLeft = (int) Math.max(format.getImageableX(), DEFAULT_MARGIN);
		pageTop = (int) Math.max(format.getImageableY(), DEFAULT_MARGIN);
		pageRight = (int) Math.min(format.getImageableX() + format.getImageableWidth(), format.getWidth() - DEFAULT_MARGIN);
		pageBottom = (int) Math.min(format.getImageableY() + format.getImageableHeight(), format.getHeight() - DEFAULT_MARGIN);
	}

	public int getLeftPrintStart()
	{
		return leftPrintStart != null ? leftPrintStart : pageLeft;
	}

	public void setLeftPrintStart(int leftPrintStart)
	{
		this.leftPrintStart = leftPrintStart;
	}

	public int getTopPrintStart()
	{
		return topPrintStart != null ? topPrintStart : pageTop;
	}

	public void setTopPrintStart(int topPrintStart)
	{
		this.topPrintStart = topPrintStart;
	}

	public int getRightPrintEnding()
	{
		return rightPrintEnding != null ? rightPrintEnding : pageRight;
	}

	public void setRightPrintEnding(int rightPrintEnding)
	{
		this.rightPrintEnding = rightPrintEnding;
	}

	public int getBottomPrintEnding()
	{
		return bottomPrintEnding != null ? bottomPrintEnding : pageBottom;
	}

	public void setBottomPrintEnding(int bottomPrintEnding)
	{
		this.bottomPrintEnding = bottomPrintEnding;
	}

	/** Switches the graphics to the bold form of its font. */
	public void setOnBold(Graphics graphics)
	{
		if (originalFont == null)
		{
			originalFont = graphics.getFont();
		}
		graphics.setFont(graphics.getFont().deriveFont(Font.BOLD));
	}

	/** Switches the graphics back to the original font. */
	public void resetFont(Graphics graphics)
	{
		if (originalFont != null)
		{
			graphics.setFont(originalFont);
		}
	}

	/** X at which the text in the graphics' font ends at rightEnd. */
	public int getRightAlignStartPoint(Graphics graphics, String text, int rightEnd)
	{
		return rightEnd - graphics.getFontMetrics().stringWidth(text);
	}

	/** Same as getRightAlignStartPoint (older spelling). */
	public int getRightAllignStartPoint(Graphics graphics, String text, int rightEnd)
	{
		return getRightAlignStartPoint(graphics, text, rightEnd);
	}

	/**
	 * Breaks the text into lines no wider than width in the graphics' font, at spaces; a word
	 * wider than a line is not cut but stands alone on its line. An empty text gives one empty line.
	 */
	public Vector<String> wrap(String text, Graphics graphics, int width)
	{
		FontMetrics metrics = graphics.getFontMetrics();
		Vector<String> lines = new Vector<String>();
		String line = null;
		for (String word : (text == null ? "" : text).split(" ", -1))
		{
			String candidate = line == null ? word : line + " " + word;
			if (metrics.stringWidth(candidate) <= width)
			{
				line = candidate;
				continue;
			}
			if (line != null)
			{
				lines.add(line);
			}
			line = word;
		}
		lines.add(line);
		return lines;
	}

	/**
	 * The graphics' font made smaller point by point until the text fits into the width (at least
	 * 1 point); the graphics keeps its font.
	 */
	public Font fontToUseToFitTextInSpace(Graphics graphics, String text, float availableWidth)
	{
		Font font = graphics.getFont();
		while (font.getSize2D() > 1f && graphics.getFontMetrics(font).stringWidth(text) > availableWidth)
		{
			font = font.deriveFont(Math.max(1f, font.getSize2D() - 1f));
		}
		return font;
	}
}
