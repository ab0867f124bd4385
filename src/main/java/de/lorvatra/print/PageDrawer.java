package de.lorvatra.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * Printable that draws single pages, such as labels, in a MotivePageFormat. The subclass draws in
 * draw and may give its own page format; lines of text start at the top left corner of the motive
 * (or of the imageable area when there is no motive). The whole page is moved by the printer
 * adjustment. Lengths given to getPx are millimetres.
 */
public abstract class PageDrawer implements Printable
{
	/** Format of the page drawn; set by getPageFormat. */
	protected MotivePageFormat pageFormat;
	/** Font that resetFont restores. */
	protected Font originalFont;

	private int adjustmentX;
	private int adjustmentY;
	private PrintService printService;
	private double lineX;
	private double lineY;

	public PageDrawer()
	{
		super();
	}

	/** Draws the page; returns PAGE_EXISTS or NO_SUCH_PAGE. */
	public abstract int draw(Graphics graphics, int pageIndex);

	/** Moves everything drawn by x and y millimetres, to correct a printer's offset. */
	public void setAdjustment(int x, int y)
	{
		adjustmentX = x;
		adjustmentY = y;
	}

	/** Points for millimetres, cut to whole points. */
	public int getPx(int millimetres)
	{
		return (int) SimplePrinting.getPxD(millimetres);
	}

	/** The job's default page; a subclass gives its own format. */
	public MotivePageFormat getPageFormat(PrinterJob job)
	{
		pageFormat = new MotivePageFormat(job != null ? job.defaultPage() : new PageFormat());
		return pageFormat;
	}

	/** Chooses the printer by name; an unknown or empty name prints on the default printer. */
	public void setPrinter(String printerName)
	{
		printService = PrinterChoice.lookup(printerName);
	}

	/** Prints the pages as one job, in the format of getPageFormat. */
	public void print(String jobName)
	{
		PrinterJob job = PrinterChoice.createJob(printService);
		PrinterChoice.print(job, this, getPageFormat(job), jobName, PrinterChoice.NO_DIALOG);
	}

	@Override
	public int print(Graphics graphics, PageFormat format, int pageIndex)
	{
		if (pageFormat == null)
		{
			pageFormat = format instanceof MotivePageFormat ? (MotivePageFormat) format : new MotivePageFormat(format);
		}
		graphics.translate(getPx(adjustmentX), getPx(adjustmentY));
		return draw(graphics, pageIndex);
	}

	/** The next line starts at the top left corner of the motive again. */
	public void startFromBeginning()
	{
		if (pageFormat.getMotiveWidth() > 0 && pageFormat.getMotiveHeight() > 0)
		{
			lineX = pageFormat.getMotiveOffsetX();
			lineY = pageFormat.getMotiveOffsetY();
		}
		else
		{
			lineX = pageFormat.getImageableX();
			lineY = pageFormat.getImageableY();
		}
	}

	/** Draws the text one line (of the graphics' font) lower, x points right of the motive's left edge. */
	public void drawLine(Graphics graphics, String text, int x)
	{
		lineY += graphics.getFontMetrics().getHeight();
		graphics.drawString(text == null ? "" : text, (int) (lineX + x), (int) lineY);
	}

	public void resetFont(Graphics graphics)
	{
		if (originalFont != null)
		{
			graphics.setFont(originalFont);
		}
	}

	/** Draws the outline around the motive at the hint margin, in light grey. */
	public void drawBoundaryHints(Graphics graphics)
	{
		Graphics2D g2 = (Graphics2D) graphics.create();
		int margin = pageFormat.getMarginForBoundaryHintX();
		g2.setColor(Color.LIGHT_GRAY);
		g2.setStroke(new BasicStroke(0.5f));
		if (pageFormat.getMotiveWidth() > 0 && pageFormat.getMotiveHeight() > 0)
		{
			g2.draw(new Rectangle2D.Double(pageFormat.getMotiveOffsetX() - margin, pageFormat.getMotiveOffsetY() - margin,
					pageFormat.getMotiveWidth() + 2 * margin, pageFormat.getMotiveHeight() + 2 * margin));
		}
		else
		{
			g2.draw(new Rectangle2D.Double(pageFormat.getImageableX() - margin, pageFormat.getImageableY() - margin,
					pageFormat.getImageableWidth() + 2 * margin, pageFormat.getImageableHeight() + 2 * margin));
		}
		g2.dispose();
	}
}
