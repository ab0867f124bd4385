package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file row by row; a row is split into columns at a delimiter character. Columns are
 * counted from 1; a column past the end of the row is "". Empty lines are skipped. With "quoted",
 * columns may be enclosed in double quotes and then contain the delimiter, line breaks and doubled
 * quotes; otherwise only enclosing quotes are removed.
 */
public class DataTextObjectWithDelimiter
{
	private final BufferedReader reader;
	private final char delimiter;
	private final boolean quoted;
	private List<String> columns = new ArrayList<String>();
	private boolean firstLine = true;

	/** A file with ; as delimiter in the Windows charset Cp1252, quotes respected. */
	public DataTextObjectWithDelimiter(String filePath)
	{
		this(filePath, ';', "Cp1252", true);
	}

	public DataTextObjectWithDelimiter(String filePath, char delimiter, String encoding)
	{
		this(filePath, delimiter, encoding, false);
	}

	/** A file that cannot be opened is logged and read as empty; no encoding means Cp1252. */
	public DataTextObjectWithDelimiter(String filePath, char delimiter, String encoding, boolean quoted)
	{
		this(open(filePath, encoding), delimiter, quoted);
	}

	private static BufferedReader open(String filePath, String encoding)
	{
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			return new BufferedReader(new InputStreamReader(in, encoding != null ? encoding : "Cp1252"));
		}
		catch (IOException e) {
			Logger.getInstance().error(DataTextObjectWithDelimiter.class, "cannot read " + filePath, e);
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e2) {
					Logger.getInstance().debug(DataTextObjectWithDelimiter.class, e2);
				}
			}
			return new BufferedReader(new StringReader(""));
		}
	}

	public DataTextObjectWithDelimiter(BufferedReader reader, char delimiter)
	{
		this(reader, delimiter, false);
	}

	public DataTextObjectWithDelimiter(BufferedReader reader, char delimiter, boolean quoted)
	{
		this.reader = reader;
		this.delimiter = delimiter;
		this.quoted = quoted;
	}

	/** Reads the next row; false at the end of the file. */
	public boolean nextRow()
	{
		try {
			String line;
			do {
				line = reader.readLine();
				if (line == null) {
					columns = new ArrayList<String>();
					return false;
				}
				if (firstLine) {
					firstLine = false;
					if (line.startsWith("\uFEFF")) {
						line = line.substring(1);
					}
				}
			}
			while (line.length() == 0);
			columns = quoted ? splitQuoted(line) : splitSimple(line);
			return true;
		}
		catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
			columns = new ArrayList<String>();
			return false;
		}
	}

	private List<String> splitSimple(String line)
	{
		List<String> result = new ArrayList<String>();
		int start = 0;
		while (true) {
			int end = line.indexOf(delimiter, start);
			String column = end < 0 ? line.substring(start) : line.substring(start, end);
			if (column.length() >= 2 && column.startsWith("\"") && column.endsWith("\"")) {
				column = column.substring(1, column.length() - 1).replace("\"\"", "\"");
			}
			result.add(column);
			if (end < 0) {
				return result;
			}
			start = end + 1;
		}
	}

	private List<String> splitQuoted(String line) throws IOException
	{
		List<String> result = new ArrayList<String>();
		StringBuilder column = new StringBuilder();
		boolean inQuotes = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (inQuotes) {
					// a quoted column goes on in the next line
					String next = reader.readLine();
					if (next != null) {
						column.append('\n');
						line = next;
						i = 0;
						continue;
					}
				}
				result.add(column.toString());
				return result;
			}
			char c = line.charAt(i);
			if (inQuotes) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						column.append('"');
						i++;
					}
					else {
						inQuotes = false;
					}
				}
				else {
					column.append(c);
				}
			}
			else if (c == '"' && column.toString().trim().length() == 0) {
				column.setLength(0);
				inQuotes = true;
			}
			else if (c == delimiter) {
				result.add(column.toString());
				column.setLength(0);
			}
			else {
				column.append(c);
			}
			i++;
		}
	}

	/** @return the number of columns of the current row */
	public int getColumnCount()
	{
		return columns.size();
	}

	/** @return the column (counted from 1), "" if the row has no such column */
	public String getText(int column)
	{
		if (column < 1 || column > columns.size()) {
			return "";
		}
		return columns.get(column - 1);
	}

	/** @return the column as integer, 0 if it is empty or no number */
	public int getInt(int column)
	{
		return toInt(getText(column));
	}

	/** @return the column as date (yyyy-MM-dd, dd.MM.yyyy, dd.MM.yy or dd/MM/yyyy), null if none */
	public Date getDate(int column)
	{
		return DataUtil.parseDate(getText(column));
	}

	/**
	 * @param decimalComma true: a comma is the decimal separator and points separate thousands
	 *        (a text without comma is read with a point as decimal separator)
	 * @return the column as number, 0 if it is empty or no number
	 */
	public double getDouble(int column, boolean decimalComma)
	{
		return toDouble(getText(column), decimalComma);
	}

	static int toInt(String text)
	{
		String t = text.trim();
		if (t.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(t);
		}
		catch (NumberFormatException e) {
			try {
				return new BigDecimal(t.replace(',', '.')).intValue();
			}
			catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	static double toDouble(String text, boolean decimalComma)
	{
		String t = text.trim();
		if (decimalComma && t.indexOf(',') >= 0) {
			t = t.replace(".", "").replace(',', '.');
		}
		if (t.length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(t);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public void close()
	{
		try {
			reader.close();
		}
		catch (IOException e) {
			Logger.getInstance().debug(getClass(), e);
		}
	}
}
