package de.lorvatra.print;

import de.lorvatra.io.Logger;

import java.awt.GraphicsEnvironment;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

/**
 * Finds a printer by its name (PrinterName attribute) and runs a print job on it; without a
 * printer of that name the default print service is used. The dialog flags say which dialogs are
 * shown before printing; without a display (headless) none is shown.
 */
public final class PrinterChoice
{
	/** No dialog is shown. */
	public static final int NO_DIALOG = 0;
	/** The print dialog (printer, copies, pages) is shown; cancelling it cancels the job. */
	public static final int PRINT_DIALOG = 1;
	/** The page dialog (paper, orientation, margins) is shown. */
	public static final int PAGE_DIALOG = 2;

	private PrinterChoice()
	{
	}

	/** Points (1/72 inch) for millimetres. */
	static double points(double millimetres)
	{
		return millimetres * 72d / 25.4d;
	}

	/** The print service named exactly so, or null for none (or a null or empty name). */
	public static PrintService lookup(String printerName)
	{
		if (printerName == null || printerName.trim().isEmpty())
		{
			return null;
		}
		// All services are compared by name: on CUPS an attribute lookup makes up a service for any
		// name, even one no printer has.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
		{
			PrinterName name = service.getAttribute(PrinterName.class);
			if (printerName.equals(service.getName()) || (name != null && printerName.equals(name.getValue())))
			{
				return service;
			}
		}
		Logger.getInstance().warn(PrinterChoice.class, "no printer named '" + printerName + "', the default printer is used");
		return null;
	}

	/**
	 * The printer's default paper with the area the printer can print on; PrinterJob.defaultPage
	 * keeps an inch free on every side instead, and a job clips to the page's imageable area.
	 */
	public static PageFormat defaultPage(PrinterJob job)
	{
		PrintService service = job.getPrintService();
		Object media = service == null ? null : service.getDefaultAttributeValue(Media.class);
		if (media instanceof MediaSizeName)
		{
			HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			attributes.add((MediaSizeName) media);
			return job.getPageFormat(attributes);
		}
		return job.defaultPage();
	}

	/** A job on the given service, or on the default service when it is null. */
	public static PrinterJob createJob(PrintService printService)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		if (printService != null)
		{
			try
			{
				job.setPrintService(printService);
			}
			catch (PrinterException e)
			{
				Logger.getInstance().error(PrinterChoice.class, e);
			}
		}
		return job;
	}

	/**
	 * Shows the dialogs the flags ask for and prints. Returns false when the print dialog was
	 * cancelled or printing failed (the failure is logged, e.g. when there is no printer at all).
	 */
	public static boolean print(PrinterJob job, Printable printable, PageFormat pageFormat, String jobName, int dialog)
	{
		job.setJobName(jobName);
		PageFormat format = pageFormat;
		boolean interactive = !GraphicsEnvironment.isHeadless();
		if (interactive && (dialog & PAGE_DIALOG) != 0)
		{
			format = job.pageDialog(format);
		}
		job.setPrintable(printable, format);
		if (interactive && (dialog & PRINT_DIALOG) != 0 && !job.printDialog())
		{
			return false;
		}
		try
		{
			job.print();
			Logger.getInstance().debug(PrinterChoice.class, "printed " + jobName + " on " + job.getPrintService());
			return true;
		}
		catch (PrinterException e)
		{
			Logger.getInstance().error(PrinterChoice.class, e);
			return false;
		}
	}
}
