package de.lorvatra.middle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The format of amounts: two decimals with grouping, in the default locale (German: 1.234,50).
 */
public class StandardDecimalFormat
{
	/** @return a new format (DecimalFormat is not thread-safe) */
	public static DecimalFormat getInstance()
	{
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance());
	}
}
