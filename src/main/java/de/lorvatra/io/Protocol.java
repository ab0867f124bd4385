package de.lorvatra.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * A text file (UTF-8) written entry by entry, one line per entry.
 */
public class Protocol
{
	private final PrintWriter out;

	public Protocol(String fileName) throws IOException
	{
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
	}

	public void addEntry(String entry)
	{
		out.println(entry);
	}

	public void close()
	{
		out.close();
	}
}
