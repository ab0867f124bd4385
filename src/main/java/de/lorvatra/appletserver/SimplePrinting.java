package de.lorvatra.appletserver;

import de.lorvatra.print.CachedPrintingIncludingBarcodes;
import de.lorvatra.print.FontSpecification;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.List;

/**
 * Printout made on the server line by line: printIndividualStuff adds lines, the lines are
 * collected per page (a new page starts when a line would pass the bottom of the imageable area)
 * and the pages are then printed or drawn by the Printable. Positions are in points; curY is the
 * baseline of the last line. The paper is A4 with 10 mm kept free all round unless a subclass
 * sets another one.
 */
public abstract class SimplePrinting extends CachedPrintingIncludingBarcodes
{
	protected SessionData sessionData;
	/** Font of the lines unless switched to bold; its size is the line feed. */
	protected FontSpecification defaultFont = new FontSpecification(Font.SANS_SERIF, Font.PLAIN, 11);
	protected double paperWidth = 595.2756;
	protected double paperHeight = 841.8898;
	protected double imaAreaX = 28.3465;
	protected double imaAreaY = 28.3465;
	protected double imaAreaWidth = paperWidth - 2 * imaAreaX;
	protected double imaAreaHeight = paperHeight - 2 * imaAreaY;

	public SimplePrinting(SessionData sessionData)
	{
		super();
		this.sessionData = sessionData;
		lineFeed = defaultFont.getSize();
		currentFont = defaultFont.getFont();
		setMargins(getPageFormat(null));
	}

	/** Adds all lines of the printout. */
	protected abstract void printIndividualStuff();

	@Override
	protected void cachePages()
	{
		lineFeed = defaultFont.getSize();
		currentFont = defaultFont.getFont();
		newPage();
		printIndividualStuff();
	}

	/** The paper and imageable area of the fields, whatever the printer's default page is. */
	@Override
	protected PageFormat getPageFormat(PrinterJob printerJob)
	{
		Paper paper = new Paper();
		paper.setSize(paperWidth, paperHeight);
		paper.setImageableArea(imaAreaX, imaAreaY, imaAreaWidth, imaAreaHeight);
		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		return pageFormat;
	}

	/** The print area is the imageable area of the fields (not the inch kept free by default). */
	@Override
	protected void setMargins(PageFormat format)
	{
		super.setMargins(format);
		setLeftPrintStart((int) imaAreaX);
		setTopPrintStart((int) imaAreaY);
		setRightPrintEnding((int) (imaAreaX + imaAreaWidth));
		setBottomPrintEnding((int) (imaAreaY + imaAreaHeight));
	}

	public String getAppResStr(String key)
	{
		return sessionData.getAppResStr(key);
	}

	public FontSpecification getDefaultFont()
	{
		return defaultFont;
	}

	/** The next line at the left print start. */
	public void addSingleLine(String text)
	{
		addSingleLineWithoutImaAreaX(text, getLeftPrintStart());
	}

	/** The next line at x from the imageable area's left edge. */
	public void addSingleLine(String text, int x)
	{
		addSingleLineWithoutImaAreaX(text, (int) imaAreaX + x);
	}

	/** The next line at x from the paper's left edge. */
	public void addSingleLineWithoutImaAreaX(String text, int x)
	{
		lineFeedAndPageCheck(0);
		print(text, x, (int) curY);
	}

	/** More text on the current line, at x from the imageable area's left edge. */
	public void printInSameLine(String text, int x)
	{
		print(text, (int) imaAreaX + x, (int) curY);
	}

	public void addEmptyLine()
	{
		curY += lineFeed;
	}

	public void addEmptyLine(int lines)
	{
		curY += lines * lineFeed;
	}

	/**
	 * Goes to the next line; when it and the space below it (in points) do not fit above the
	 * bottom, the line is the first one of a new page.
	 */
	public void lineFeedAndPageCheck(int space)
	{
		curY += lineFeed;
		if (curY + space > getBottomPrintEnding())
		{
			newPage();
			curY += lineFeed;
		}
	}

	/** The following lines are bold. */
	public void setOnBold()
	{
		currentFont = currentFont.deriveFont(Font.BOLD);
	}

	/** The following lines are in the default font again. */
	public void resetFont()
	{
		currentFont = defaultFont.getFont();
	}

	/** X at which the text in the current font ends at rightEnd. */
	public int getRightAlignStartPoint(String text, int rightEnd)
	{
		return rightEnd - getWidth(text);
	}

	/** X at which the widest of the lines ends at rightEnd, so that all end there or before. */
	public int getRightAlignXPos(List<String> lines, int rightEnd)
	{
		int x = rightEnd;
		for (String line : lines)
		{
			x = Math.min(x, getRightAlignStartPoint(line, rightEnd));
		}
		return x;
	}

	/** Width of the text in the current font, measured on the printer's graphics while printing. */
	protected int getWidth(String text)
	{
		if (text == null)
		{
			return 0;
		}
		if (firstGraphics != null)
		{
			return firstGraphics.getFontMetrics(currentFont).stringWidth(text);
		}
		return (int) Math.ceil(currentFont.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth());
	}
}
