package de.lorvatra.dataobj;

import de.lorvatra.middle.ParameterStore;
import de.lorvatra.middle.ParametersFromPropertyFilesStd;

/**
 * The printers chosen by the user per kind of print, kept in the user's property file under
 * "Printer." plus the simple name of the printing class; "" means the default printer.
 */
public class ParametersForPrinting
{
	private final ParametersFromPropertyFilesStd parameters;

	public ParametersForPrinting(ParametersFromPropertyFilesStd parameters)
	{
		this.parameters = parameters;
	}

	private static ParameterStore.Entry entryFor(Class<?> printingClass)
	{
		return new ParameterStore.Entry("Printer." + printingClass.getSimpleName(),
			"Printer for " + printingClass.getSimpleName(), "");
	}

	/** @return the printer name for prints of that class, "" for the default printer */
	public String getPrinterName(Class<?> printingClass)
	{
		String name = parameters.getValue(entryFor(printingClass));
		return name == null ? "" : name;
	}

}
