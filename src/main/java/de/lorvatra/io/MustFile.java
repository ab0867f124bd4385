package de.lorvatra.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A file that can tell which of several charsets its content is written in.
 */
public class MustFile extends java.io.File
{
	private static final long serialVersionUID = 1L;

	public MustFile(String pathname)
	{
		super(pathname);
	}

	/**
	 * Returns the first of the given charset names that decodes the whole file without a malformed
	 * or unmappable byte; the last one when none does. Names the JVM does not know are skipped.
	 */
	public String chooseSuitableCharset(String[] charsetNames)
	{
		for (String charsetName : charsetNames)
		{
			if (isDecodable(charsetName))
			{
				return charsetName;
			}
		}
		return charsetNames[charsetNames.length - 1];
	}

	private boolean isDecodable(String charsetName)
	{
		Charset charset;
		try
		{
			charset = Charset.forName(charsetName);
		}
		catch (IllegalArgumentException e)
		{
			Logger.getInstance().debug(getClass(), "unknown charset " + charsetName);
			return false;
		}
		try (InputStream in = new FileInputStream(this);
				Reader reader = new InputStreamReader(in, charset.newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)))
		{
			char[] buffer = new char[8192];
			while (reader.read(buffer) >= 0)
			{
			}
			return true;
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
			return false;
		}
	}
}
