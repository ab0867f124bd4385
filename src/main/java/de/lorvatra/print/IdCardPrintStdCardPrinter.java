package de.lorvatra.print;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.FrameworkTextResource;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.PrintService;

/**
 * Prints ID cards on a card printer, one card per page and identifier, drawn by the FormDrawer.
 * The printer takes the card upright (CARD_WIDTH wide, CARD_HEIGHT high); the card is printed
 * across, so the drawer gets a CARD_HEIGHT x CARD_WIDTH element.
 */
public class IdCardPrintStdCardPrinter implements Printable
{
	/** Short side of a card (ISO/IEC 7810 ID-1) in millimetres. */
	public static final double CARD_WIDTH = 53.98;
	/** Long side of a card in millimetres. */
	public static final double CARD_HEIGHT = 85.6;

	private final Vector<Identifier> ids;
	private final FormDrawer formDrawer;
	private PrintService printService;

	/** The text resource is not needed for printing without dialogs. */
	public IdCardPrintStdCardPrinter(Vector<Identifier> ids, FormDrawer formDrawer, FrameworkTextResource frameworkTextResource)
	{
		this.ids = ids;
		this.formDrawer = formDrawer;
	}

	/** Chooses the printer by name; an unknown or empty name prints on the default printer. */
	public void setPrinter(String printerName)
	{
		printService = PrinterChoice.lookup(printerName);
	}

	/** Prints all cards as one job. */
	public void print(String jobName)
	{
		PrinterJob job = PrinterChoice.createJob(printService);
		PrinterChoice.print(job, this, getCardFormat(), jobName, PrinterChoice.NO_DIALOG);
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		if (pageIndex >= ids.size())
		{
			return NO_SUCH_PAGE;
		}
		Graphics cardGraphics = graphics.create();
		formDrawer.printElement(ids.get(pageIndex), cardGraphics, null);
		cardGraphics.dispose();
		return PAGE_EXISTS;
	}

	/** The upright card as paper, imageable everywhere, printed in landscape. */
	private PageFormat getCardFormat()
	{
		Paper paper = new Paper();
		double width = PrinterChoice.points(CARD_WIDTH);
		double height = PrinterChoice.points(CARD_HEIGHT);
		paper.setSize(width, height);
		paper.setImageableArea(0, 0, width, height);
		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		pageFormat.setOrientation(PageFormat.LANDSCAPE);
		return pageFormat;
	}
}
