package de.lorvatra.print;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.Forms;
import de.lorvatra.middle.FrameworkTextResource;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.PrintService;

/**
 * Prints one form element (ID card, label) per identifier onto the sheets of a form, drawn by the
 * FormDrawer. The first sheet may be partly used: its first "exhausted" positions stay empty.
 * Positions are filled row by row, or column by column in sequence 1.
 */
public class FormPrintingForIDs implements Printable
{
	private final Vector<Identifier> ids;
	private final FormDrawer formDrawer;
	private final FormSheet sheet;
	private final int exhausted;
	private int sequence;
	private PrintService printService;

	public FormPrintingForIDs(Vector<Identifier> ids, FormDrawer formDrawer, FrameworkTextResource frameworkTextResource, int formId)
	{
		this(ids, formDrawer, frameworkTextResource, formId, 0);
	}

	/**
	 * The sheet layout is the form of formId. The text resource is not needed for printing without
	 * dialogs.
	 */
	public FormPrintingForIDs(Vector<Identifier> ids, FormDrawer formDrawer, FrameworkTextResource frameworkTextResource, int formId,
			int exhausted)
	{
		this.ids = ids;
		this.formDrawer = formDrawer;
		this.sheet = new FormSheet(Forms.getIDCardForm(formId));
		this.exhausted = Math.max(0, exhausted) % sheet.getElementsPerPage();
	}

	/** Chooses the printer by name; an unknown or empty name prints on the default printer. */
	public void setPrinter(String printerName)
	{
		printService = PrinterChoice.lookup(printerName);
	}

	/** 0 fills the positions row by row, 1 column by column. */
	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public void setDefaultFontName(String defaultFontName)
	{
		formDrawer.setDefaultFontName(defaultFontName);
	}

	/** Prints all elements as one job on the form's paper. */
	public void print(String jobName)
	{
		PrinterJob job = PrinterChoice.createJob(printService);
		PrinterChoice.print(job, this, sheet.getPageFormat(), jobName, PrinterChoice.NO_DIALOG);
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		int perPage = sheet.getElementsPerPage();
		if (pageIndex * perPage - exhausted >= ids.size())
		{
			return NO_SUCH_PAGE;
		}
		for (int position = 0; position < perPage; position++)
		{
			int index = pageIndex * perPage + position - exhausted;
			if (index < 0)
			{
				continue;
			}
			if (index >= ids.size())
			{
				break;
			}
			Graphics elementGraphics = graphics.create();
			elementGraphics.translate((int) Math.round(sheet.getX(position, sequence)), (int) Math.round(sheet.getY(position, sequence)));
			formDrawer.printElement(ids.get(index), elementGraphics, null);
			elementGraphics.dispose();
		}
		return PAGE_EXISTS;
	}
}
