package de.lorvatra.io;

import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;

/**
 * Base of the exports of table data into a text file, run as an interruptible process. The
 * subclass writes the file in perform; the charset (null or empty: the platform default) and the
 * where condition selecting the exported rows (null: all rows) are set before.
 */
public abstract class ExportData extends ExemptibleManagerImplementation implements InterruptibleProcess2
{
	protected String charSet;
	protected String whereCondition;

	/** Takes effect only when called before perform. */
	public void set(String charSet, String whereCondition)
	{
		this.charSet = charSet;
		this.whereCondition = whereCondition;
	}
}
