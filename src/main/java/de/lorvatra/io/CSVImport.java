package de.lorvatra.io;

import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.SessionResources;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the imports of delimited text files (readers, courses, catalogue data): it guesses the
 * delimiter and the charset of a file, checks its header line for the mandatory columns and keeps
 * the session, the cancel hook, the status output and the import counters for the import loops of
 * its subclasses. The data objects an import works with are registered so that they are freed
 * together.
 */
public abstract class CSVImport extends ExemptibleManagerImplementation
{
	/**
	 * Thrown when an import file lacks the mandatory columns or holds no data; the message tells
	 * the user which columns are required.
	 */
	public static class NoDataFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public NoDataFoundException(CSVImport csvImport, String[] mandatory)
		{
			this(csvImport, csvImport.getMessage(mandatory));
		}

		public NoDataFoundException(CSVImport csvImport, String message)
		{
			super(message);
			Logger.getInstance().info(csvImport.getClass(), message);
		}
	}

	/** Charset assumed for files whose bytes are no valid UTF-8 and no charset is given. */
	public static final String DEFAULT_CHARSET = "Cp1252";

	protected SessionResources sessionResources;
	/** Asked by the import loops whether to go on; null means the import is not cancellable. */
	protected AliveConfirmer aliveConfirmer;
	/** Rows imported so far, for imports that limit their rows by maxImport. */
	protected int importCount;
	protected int maxImport = Integer.MAX_VALUE;
	/** Charset of the import file, as found by the last file check (DEFAULT_CHARSET until then). */
	protected String encoding = DEFAULT_CHARSET;

	private char[] preferredDelimiter = { ';', '\t', ',', '|' };
	private StatusInfoPresenter statusInfoPresenter;

	public CSVImport(SessionResources sessionResources)
	{
		this.sessionResources = sessionResources;
	}

	public void setAliveConfirmer(AliveConfirmer aliveConfirmer)
	{
		this.aliveConfirmer = aliveConfirmer;
	}

	public void setStatusInfoPresenter(StatusInfoPresenter statusInfoPresenter)
	{
		this.statusInfoPresenter = statusInfoPresenter;
	}

	/** Passes the text to the status presenter, if one is set. */
	public void setStatusInformation(String statusInformation)
	{
		if (statusInfoPresenter != null)
		{
			statusInfoPresenter.setStatusInformation(statusInformation);
		}
	}

	/** Sets the delimiters guessDelimiter tries, most preferred first. */
	public void setPreferredDelimiter(char[] preferredDelimiter)
	{
		this.preferredDelimiter = preferredDelimiter;
	}

	/**
	 * Returns the first preferred delimiter that occurs in the line outside of double quotes, or
	 * the most preferred one when none occurs (a file with a single column).
	 */
	public char guessDelimiter(String line)
	{
		if (line != null)
		{
			for (char delimiter : preferredDelimiter)
			{
				boolean quoted = false;
				for (int i = 0; i < line.length(); i++)
				{
					char c = line.charAt(i);
					if (c == '"')
					{
						quoted = !quoted;
					}
					else if (c == delimiter && !quoted)
					{
						return delimiter;
					}
				}
			}
		}
		return preferredDelimiter[0];
	}

	/** Guesses the delimiter from the first line; the reader is reset to where it was. */
	public char guessDelimiter(BufferedReader bure)
	{
		return guessDelimiter(peekLine(bure));
	}

	/** Checks the first line of the reader (which is reset afterwards) for all mandatory columns. */
	public void checkFile(BufferedReader bure, String[] mandatory) throws NoDataFoundException
	{
		checkFile(bure, toAlternatives(mandatory));
	}

	/**
	 * Checks the first line of the reader (which is reset afterwards). Each inner array is one
	 * set of mandatory columns; the file passes when it contains all columns of at least one set.
	 */
	public void checkFile(BufferedReader bure, String[][] mandatory) throws NoDataFoundException
	{
		checkHeader(peekLine(bure), mandatory);
	}

	/**
	 * Checks the header line of the file for all mandatory columns and returns the charset the
	 * file is to be read with (see {@link #checkFileReturnCharset}).
	 */
	public String checkFile(String filePath, String[] mandatory, String charsetName)
	throws NoDataFoundException
	{
		return checkFileReturnCharset(filePath, toAlternatives(mandatory), charsetName);
	}

	/**
	 * Finds the charset of the file, checks its header line as {@link #checkFile(BufferedReader,
	 * String[][])} does, keeps the charset in encoding and returns it. A file whose bytes are valid
	 * UTF-8 is read as UTF-8, any other file with the given charset (or DEFAULT_CHARSET if none is
	 * given).
	 */
	public String checkFileReturnCharset(String filePath, String[][] mandatory, String charsetName)
	throws NoDataFoundException
	{
		if (filePath == null || !new File(filePath).isFile())
		{
			throw new NoDataFoundException(this, "Datei nicht gefunden: " + filePath);
		}
		String charset = new MustFile(filePath).chooseSuitableCharset(new String[] {
				"UTF-8", charsetName != null && charsetName.length() > 0 ? charsetName : DEFAULT_CHARSET });
		TextFile textFile = new TextFile(filePath, charset);
		String line = textFile.nextLine() ? textFile.getLine() : null;
		textFile.close();
		checkHeader(line, mandatory);
		encoding = charset;
		Logger.getInstance().debug(getClass(), "file " + filePath + " is read with charset " + charset);
		return charset;
	}

	/** Message naming the mandatory columns. */
	public String getMessage(String[] mandatory)
	{
		return getMessage(toAlternatives(mandatory));
	}

	/** Message naming the mandatory columns; alternative sets are joined by "oder". */
	public String getMessage(String[][] mandatory)
	{
		if (mandatory == null || mandatory.length == 0)
		{
			return "Die Datei enth\u00e4lt keine verwertbaren Daten.";
		}
		StringBuilder sets = new StringBuilder();
		for (String[] set : mandatory)
		{
			if (sets.length() > 0)
			{
				sets.append(" oder ");
			}
			sets.append(set == null ? "" : String.join(", ", set));
		}
		return "Die Datei enth\u00e4lt nicht die erforderlichen Spalten: " + sets + ".";
	}

	private void checkHeader(String line, String[][] mandatory) throws NoDataFoundException
	{
		if (line == null || line.trim().length() == 0)
		{
			throw new NoDataFoundException(this, "Die Datei ist leer."
					+ (mandatory == null || mandatory.length == 0 ? "" : " " + getMessage(mandatory)));
		}
		if (mandatory == null || mandatory.length == 0)
		{
			return;
		}
		List<String> columns = splitHeader(line, guessDelimiter(line));
		for (String[] set : mandatory)
		{
			if (containsAll(columns, set))
			{
				return;
			}
		}
		throw new NoDataFoundException(this, getMessage(mandatory));
	}

	private static boolean containsAll(List<String> columns, String[] set)
	{
		if (set == null)
		{
			return true;
		}
		for (String mandatoryColumn : set)
		{
			boolean found = false;
			for (String column : columns)
			{
				found = found || column.equalsIgnoreCase(mandatoryColumn.trim());
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}

	/** Splits a header line; a leading byte order mark, blanks and enclosing quotes are removed. */
	private static List<String> splitHeader(String line, char delimiter)
	{
		if (line.length() > 0 && line.charAt(0) == '\uFEFF')
		{
			line = line.substring(1);
		}
		List<String> columns = new ArrayList<String>();
		StringBuilder column = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= line.length(); i++)
		{
			char c = i < line.length() ? line.charAt(i) : delimiter;
			if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == delimiter && !quoted)
			{
				columns.add(column.toString().trim());
				column.setLength(0);
			}
			else
			{
				column.append(c);
			}
		}
		return columns;
	}

	private static String[][] toAlternatives(String[] mandatory)
	{
		return mandatory == null ? null : new String[][] { mandatory };
	}

	/** Reads the first line and resets the reader to its start again; null for an empty input. */
	private String peekLine(BufferedReader bure)
	{
		try
		{
			bure.mark(1 << 16);
			String line = bure.readLine();
			bure.reset();
			return line;
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
			return null;
		}
	}
}
