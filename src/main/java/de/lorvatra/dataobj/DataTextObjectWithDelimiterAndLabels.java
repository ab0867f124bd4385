package de.lorvatra.dataobj;

import java.io.BufferedReader;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A delimited text file whose first row holds the column labels; columns are addressed by label
 * (case ignored). A label given as "NAME,C,20" (the form of dBase exports) also finds a column
 * labelled "NAME" and vice versa. Unknown labels give "".
 */
public class DataTextObjectWithDelimiterAndLabels extends DataTextObjectWithDelimiter
{
	private final List<String> labels = new ArrayList<String>();

	/** Reads the first row as labels. Quoted columns are respected. */
	public DataTextObjectWithDelimiterAndLabels(BufferedReader reader, char delimiter)
	{
		super(reader, delimiter, true);
		if (super.nextRow()) {
			for (int i = 1; i <= getColumnCount(); i++) {
				labels.add(getText(i).trim());
			}
		}
	}

	/** @return the column number (from 1) of the label, 0 if there is none */
	public int getColumnOf(String label)
	{
		String l = label.trim();
		for (int i = 0; i < labels.size(); i++) {
			if (labels.get(i).equalsIgnoreCase(l)) {
				return i + 1;
			}
		}
		String name = baseName(l);
		for (int i = 0; i < labels.size(); i++) {
			if (baseName(labels.get(i)).equals(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	private static String baseName(String label)
	{
		int comma = label.indexOf(',');
		return (comma < 0 ? label : label.substring(0, comma)).trim().toUpperCase(Locale.ROOT);
	}

	public boolean hasLabel(String label)
	{
		return getColumnOf(label) > 0;
	}

	public String getText(String label)
	{
		int column = getColumnOf(label);
		return column == 0 ? "" : getText(column);
	}

	public String getText(AbstractAttribute attribute)
	{
		return getText(attribute.getFieldName());
	}

	public int getInt(String label)
	{
		return toInt(getText(label));
	}

	public int getInt(AbstractAttribute attribute)
	{
		return getInt(attribute.getFieldName());
	}

	public Date getDate(String label)
	{
		return DataUtil.parseDate(getText(label));
	}

	/** @see DataTextObjectWithDelimiter#getDouble(int, boolean) */
	public double getDouble(String label, boolean decimalComma)
	{
		return toDouble(getText(label), decimalComma);
	}
}
