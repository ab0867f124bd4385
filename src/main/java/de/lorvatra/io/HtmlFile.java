package de.lorvatra.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A simple HTML page written line by line: header and footer of the page, table header and rows
 * from plain texts (which are escaped), and HTML lines by writeln. writeln converts every character
 * beyond ASCII into a numeric character reference, so the page shows right in any charset;
 * writelnNonConverted writes the line unchanged.
 */
public class HtmlFile
{
	public static final String HTML_FILE_EXTENSION = ".html";

	private final PrintWriter out;
	private final String title;
	private final String generator;
	/** Charset named in the page header; null when the writer does not tell it. */
	private String charsetName;

	/** Creates (or overwrites) the file, written in UTF-8. */
	public HtmlFile(String fileName, String title, String generator) throws IOException
	{
		this(null, fileName, title, generator);
	}

	/**
	 * Writes the page to the writer; if the writer is null, the file at filePath is created and
	 * written in UTF-8.
	 */
	public HtmlFile(Writer writer, String filePath, String title, String generator) throws IOException
	{
		if (writer == null)
		{
			writer = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8);
		}
		if (writer instanceof OutputStreamWriter && ((OutputStreamWriter) writer).getEncoding() != null)
		{
			charsetName = Charset.forName(((OutputStreamWriter) writer).getEncoding()).name();
		}
		this.out = new PrintWriter(writer);
		this.title = title;
		this.generator = generator;
	}

	public void outputHeader()
	{
		writeln("<!DOCTYPE html>");
		writeln("<html>");
		writeln("<head>");
		if (charsetName != null)
		{
			writeln("<meta charset=\"" + charsetName + "\">");
		}
		if (generator != null)
		{
			writeln("<meta name=\"generator\" content=\"" + escape(generator) + "\">");
		}
		writeln("<title>" + escape(title) + "</title>");
		writeln("</head>");
		writeln("<body>");
	}

	public void outputFooter()
	{
		writeln("</body>");
		writeln("</html>");
	}

	/** Writes a table row of header cells. */
	public void writeTableHeader(String[] texts)
	{
		writeRow("th", texts);
	}

	/** Writes a table row of data cells. */
	public void writeTableRow(String[] texts)
	{
		writeRow("td", texts);
	}

	/** Writes the HTML line, characters beyond ASCII as numeric character references. */
	public void writeln(String line)
	{
		StringBuilder converted = new StringBuilder(line.length());
		line.codePoints().forEach(c -> {
			if (c < 128)
			{
				converted.append((char) c);
			}
			else
			{
				converted.append("&#").append(c).append(';');
			}
		});
		out.println(converted);
	}

	/** Writes the HTML line unchanged. */
	public void writelnNonConverted(String line)
	{
		out.println(line);
	}

	public void close()
	{
		out.close();
	}

	private void writeRow(String cellTag, String[] texts)
	{
		StringBuilder row = new StringBuilder("<tr>");
		for (String text : texts)
		{
			row.append('<').append(cellTag).append('>').append(escape(text))
					.append("</").append(cellTag).append('>');
		}
		writeln(row.append("</tr>").toString());
	}

	private static String escape(String text)
	{
		if (text == null)
		{
			return "";
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
