package de.lorvatra.print;

import de.lorvatra.io.HtmlFile;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.InterruptibleBatchThread;
import de.lorvatra.middle.SessionResources;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Report written as an HTML file, for the browser to show and print: titles, tables of name and
 * value pairs and proportional tables, whose cells span as many grid columns as their proportion
 * (a row of {10, 10, 30} fills a table of 50 grid columns). Alignment per cell: 0 left, 1 centred,
 * 2 right. The work runs in runCore of the batch thread.
 */
public abstract class ProportionalListReportByHtml extends InterruptibleBatchThread
{
	private static final String[] ALIGNMENTS = {"left", "center", "right"};

	protected HtmlFile out;
	private final File file;
	private int[] defaultProportion;
	private int leftMargin;
	private int rightMargin;

	/** Creates the file fileSpec + ".html", and its folder if missing. */
	public ProportionalListReportByHtml(SessionResources sessionResources, String fileSpec, String title, String generator)
			throws IOException
	{
		super(sessionResources);
		file = new File(fileSpec + HtmlFile.HTML_FILE_EXTENSION);
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		out = new HtmlFile(file.getPath(), title, generator);
	}

	/** Space left of the report in millimetres. */
	public void setLeftMargin(int leftMargin)
	{
		this.leftMargin = leftMargin;
	}

	/** Space right of the report in millimetres. */
	public void setRightMargin(int rightMargin)
	{
		this.rightMargin = rightMargin;
	}

	/** Grid of the next proportional table; null gives a table without grid. */
	public void setDefaultProportion(int[] defaultProportion)
	{
		this.defaultProportion = defaultProportion;
	}

	public void beginHtml()
	{
		out.outputHeader();
		out.writeln("<div style=\"margin-left: " + leftMargin + "mm; margin-right: " + rightMargin + "mm\">");
	}

	/** Ends the page and closes the file. */
	public void endHtml()
	{
		out.writeln("</div>");
		out.outputFooter();
		out.close();
	}

	public void outputTitle(String title)
	{
		out.writeln("<h2>" + escape(title) + "</h2>");
	}

	/** A table with borders over the whole width, its grid made by the default proportion. */
	public void beginTable()
	{
		out.writeln("<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" style=\"width: 100%; border-collapse: collapse;\">");
		if (defaultProportion != null)
		{
			int columns = 0;
			for (int proportion : defaultProportion)
			{
				columns += proportion;
			}
			StringBuilder grid = new StringBuilder("<colgroup>");
			for (int i = 0; i < columns; i++)
			{
				grid.append("<col style=\"width: ").append(100d / columns).append("%;\">");
			}
			out.writeln(grid.append("</colgroup>").toString());
		}
	}

	/** A table without borders, as wide as its content. */
	public void beginTableNormal()
	{
		out.writeln("<table cellpadding=\"3\" cellspacing=\"0\">");
	}

	public void endTable()
	{
		out.writeln("</table>");
	}

	/** A row "name: value". */
	public void outputParameter(String name, String value)
	{
		out.writeln("<tr><td>" + escape(name) + ":</td><td>" + escape(value) + "</td></tr>");
	}

	/** A row of column titles. */
	public void outputHead(String[] titles, int[] proportion, int[] alignment)
	{
		outputRow("th", titles, proportion, alignment);
	}

	/** A row of values. */
	public void println(String[] values, int[] proportion, int[] alignment)
	{
		outputRow("td", values, proportion, alignment);
	}

	/** Opens the file in the browser; without a desktop only its path is logged. */
	public void presentInBrowser()
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(file.toURI());
				return;
			}
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
		}
		Logger.getInstance().info(getClass(), "report written to " + file.getAbsolutePath());
	}

	private void outputRow(String cellTag, String[] texts, int[] proportion, int[] alignment)
	{
		StringBuilder row = new StringBuilder("<tr>");
		for (int i = 0; i < texts.length; i++)
		{
			row.append('<').append(cellTag);
			if (proportion != null && i < proportion.length && proportion[i] > 1)
			{
				row.append(" colspan=\"").append(proportion[i]).append('"');
			}
			int align = alignment != null && i < alignment.length && alignment[i] > 0 && alignment[i] < ALIGNMENTS.length ? alignment[i] : 0;
			row.append(" style=\"text-align: ").append(ALIGNMENTS[align]).append(";\"");
			row.append('>').append(escape(texts[i])).append("</").append(cellTag).append('>');
		}
		out.writeln(row.append("</tr>").toString());
	}

	private static String escape(String text)
	{
		if (text == null)
		{
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
