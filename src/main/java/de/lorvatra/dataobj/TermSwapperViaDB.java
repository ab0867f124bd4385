package de.lorvatra.dataobj;

import de.lorvatra.util.TermSwapping;

/**
 * Replaces a term by the one stored for it in a table: the first attribute of the data object is
 * the term (its key), the second the replacement. Terms without a row stay as they are.
 */
public class TermSwapperViaDB implements TermSwapping
{
	private final DataObject termTable;

	public TermSwapperViaDB(DataObject termTable)
	{
		this.termTable = termTable;
	}

	public String swap(String text)
	{
		if (text == null || text.length() == 0) {
			return text;
		}
		synchronized (termTable) {
			if (termTable.load(new Identifier(text))) {
				String replacement = termTable.getText(termTable.getAttributes()[1]);
				if (replacement.length() > 0) {
					return replacement;
				}
			}
		}
		return text;
	}
}
