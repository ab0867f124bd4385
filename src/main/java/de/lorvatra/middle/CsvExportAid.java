package de.lorvatra.middle;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BlobAttribute;
import de.lorvatra.dataobj.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the columns of one data object as CSV: the column names as header and the values of the
 * current row, separated by ';'. Subclasses leave out columns (isToExport) or write a column
 * differently (addColumnValue), e.g. a foreign key as the description it refers to; the data
 * objects they use for that are registered and freed with the aid.
 */
public class CsvExportAid extends ExemptibleManagerImplementation
{
	public static final char SEPARATOR = ';';

	protected final SessionResources sessionResources;
	protected final DataObject dataObject;

	public CsvExportAid(SessionResources sessionResources, DataObject dataObject)
	{
		this.sessionResources = sessionResources;
		this.dataObject = dataObject;
	}

	/** Appends the names of the exported columns. */
	public void addHeaders(StringBuffer line)
	{
		for (AbstractAttribute attribute : dataObject.getAttributes())
		{
			if (isToExport(attribute))
			{
				addValue(attribute.getFieldName(), line);
			}
		}
	}

	/** Appends the exported columns of the data object's current row. */
	public void addValues(StringBuffer line)
	{
		for (AbstractAttribute attribute : dataObject.getAttributes())
		{
			if (isToExport(attribute))
			{
				addColumnValue(attribute.getFieldName(), line);
			}
		}
	}

	/** Every column except binary ones is exported. */
	protected boolean isToExport(AbstractAttribute attribute)
	{
		return !(attribute instanceof BlobAttribute);
	}

	/** Appends the column's value as text. */
	protected void addColumnValue(String columnName, StringBuffer line)
	{
		addValue(dataObject.getTextNoMatterWhatTypeOfColumn(columnName), line);
	}

	/**
	 * Appends one value, preceded by the separator unless it is the line's first. Line breaks become
	 * " - "; a value holding the separator or a quote is quoted with its quotes doubled. An empty
	 * first value is written as "" so the next value still gets its separator.
	 */
	public static void addValue(String value, StringBuffer line)
	{
		if (value == null)
		{
			value = "";
		}
		value = value.replace("\r\n", " - ").replace("\n", " - ").replace("\r", " - ");
		if (value.indexOf(SEPARATOR) != -1 || value.indexOf('"') != -1 || (value.length() == 0 && line.length() == 0))
		{
			value = '"' + value.replace("\"", "\"\"") + '"';
		}
		if (line.length() > 0)
		{
			line.append(SEPARATOR);
		}
		line.append(value);
	}

	/** Appends a date as dd.MM.yyyy; null gives an empty value. */
	public static void addValue(Date date, StringBuffer line)
	{
		addValue(date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date), line);
	}
}
