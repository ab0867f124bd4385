package de.lorvatra.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a text file line by line: nextLine() steps to the next line, getLine() returns it. A file
 * that cannot be opened is logged and read as an empty file.
 */
public class TextFile
{
	/** Charset used when none is given. */
	public static final String DEFAULT_CHARSET = "UTF-8";

	private BufferedReader reader;
	private String line;

	public TextFile(String filePath)
	{
		this(filePath, DEFAULT_CHARSET);
	}

	public TextFile(String filePath, String charsetName)
	{
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(filePath);
			reader = new BufferedReader(new InputStreamReader(in, charsetName));
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), "cannot read " + filePath, e);
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e2)
				{
					Logger.getInstance().debug(getClass(), e2);
				}
			}
		}
	}

	/** Reads the next line; false at the end of the file (or when it could not be read). */
	public boolean nextLine()
	{
		line = null;
		if (reader != null)
		{
			try
			{
				line = reader.readLine();
			}
			catch (IOException e)
			{
				Logger.getInstance().error(getClass(), e);
			}
		}
		return line != null;
	}

	/** The line read by the last successful nextLine(), without its line end. */
	public String getLine()
	{
		return line;
	}

	public void close()
	{
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				Logger.getInstance().error(getClass(), e);
			}
			reader = null;
		}
	}
}
