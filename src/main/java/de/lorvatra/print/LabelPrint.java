package de.lorvatra.print;

import de.lorvatra.middle.Forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.PrintService;

/**
 * Prints spine labels (up to three lines of text each) onto the sheets of a label form. The first
 * sheet may be partly used: its first "exhausted" labels stay empty. The Layout gives margins,
 * line spacing, font size and boldness per line and whether the text is centred.
 */
public class LabelPrint implements Printable
{
	/** The text lines of one label. */
	public static class Label
	{
		private final String[] lines;

		public Label(String line1)
		{
			this(new String[] {line1});
		}

		public Label(String line1, String line2)
		{
			this(new String[] {line1, line2});
		}

		public Label(String line1, String line2, String line3)
		{
			this(new String[] {line1, line2, line3});
		}

		private Label(String[] lines)
		{
			this.lines = lines;
		}

		/** The lines joined by " / ", empty ones left out. */
		@Override
		public String toString()
		{
			StringBuilder text = new StringBuilder();
			for (String line : lines)
			{
				if (line != null && line.length() > 0)
				{
					text.append(text.length() > 0 ? " / " : "").append(line);
				}
			}
			return text.toString();
		}
	}

	/**
	 * How the lines sit on a label: left and top margin and the extra space between lines in
	 * points, font size in points and boldness per line (the last entry serves further lines), and
	 * centring across and down the label, which replaces the margin.
	 */
	public static class Layout
	{
		private final int leftMargin;
		private final int topMargin;
		private final int lineSpacing;
		private final int[] fontSizes;
		private final boolean[] bold;
		private final boolean centered;
		private final boolean centeredVertically;

		public Layout(int leftMargin, int topMargin, int lineSpacing, int[] fontSizes, boolean[] bold, boolean centered,
				boolean centeredVertically)
		{
			this.leftMargin = leftMargin;
			this.topMargin = topMargin;
			this.lineSpacing = lineSpacing;
			this.fontSizes = fontSizes;
			this.bold = bold;
			this.centered = centered;
			this.centeredVertically = centeredVertically;
		}

		private Font getFont(int line)
		{
			int size = fontSizes[Math.min(line, fontSizes.length - 1)];
			boolean isBold = bold[Math.min(line, bold.length - 1)];
			return new Font(Font.SANS_SERIF, isBold ? Font.BOLD : Font.PLAIN, size);
		}
	}

	private final FormSheet sheet;
	private final Vector<Label> labels;
	private final int exhausted;
	private final Layout layout;
	private PrintService printService;
	private int adjustmentX;
	private int adjustmentY;

	/** Labels on the sheets of the form formId. */
	public LabelPrint(int formId, Vector<Label> labels, int exhausted, Layout layout)
	{
		this.sheet = new FormSheet(Forms.getIDCardForm(formId));
		this.labels = labels;
		this.exhausted = Math.max(0, exhausted) % sheet.getElementsPerPage();
		this.layout = layout;
	}

	/** Points for millimetres, cut to whole points. */
	public static int getPx(int millimetres)
	{
		return (int) PrinterChoice.points(millimetres);
	}

	/** The labels as one text, e.g. "N 123 / Mey; R 4 / Hol". */
	public static String toString(Vector<Label> labels)
	{
		StringBuilder text = new StringBuilder();
		for (Label label : labels)
		{
			text.append(text.length() > 0 ? "; " : "").append(label);
		}
		return text.toString();
	}

	/** Chooses the printer by name; an unknown or empty name prints on the default printer. */
	public void setPrinter(String printerName)
	{
		printService = PrinterChoice.lookup(printerName);
	}

	/** Moves everything printed by x and y millimetres, to correct a printer's offset. */
	public void setAdjustment(int x, int y)
	{
		adjustmentX = x;
		adjustmentY = y;
	}

	/** Prints all labels as one job on the form's paper. */
	public void print(String jobName)
	{
		PrinterJob job = PrinterChoice.createJob(printService);
		PrinterChoice.print(job, this, sheet.getPageFormat(), jobName, PrinterChoice.NO_DIALOG);
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		int perPage = sheet.getElementsPerPage();
		if (pageIndex * perPage - exhausted >= labels.size())
		{
			return NO_SUCH_PAGE;
		}
		for (int position = 0; position < perPage; position++)
		{
			int index = pageIndex * perPage + position - exhausted;
			if (index < 0)
			{
				continue;
			}
			if (index >= labels.size())
			{
				break;
			}
			Graphics labelGraphics = graphics.create();
			labelGraphics.translate((int) Math.round(sheet.getX(position, 0) + PrinterChoice.points(adjustmentX)),
					(int) Math.round(sheet.getY(position, 0) + PrinterChoice.points(adjustmentY)));
			drawLabel(labelGraphics, labels.get(index));
			labelGraphics.dispose();
		}
		return PAGE_EXISTS;
	}

	private void drawLabel(Graphics graphics, Label label)
	{
		((Graphics2D) graphics).clip(new Rectangle2D.Double(0, 0, sheet.elementWidth, sheet.elementHeight));
		graphics.setColor(Color.BLACK);
		int blockHeight = 0;
		for (int i = 0; i < label.lines.length; i++)
		{
			blockHeight += graphics.getFontMetrics(layout.getFont(i)).getHeight() + (i > 0 ? layout.lineSpacing : 0);
		}
		double y = layout.centeredVertically ? (sheet.elementHeight - blockHeight) / 2 : layout.topMargin;
		for (int i = 0; i < label.lines.length; i++)
		{
			String line = label.lines[i] == null ? "" : label.lines[i];
			graphics.setFont(layout.getFont(i));
			FontMetrics metrics = graphics.getFontMetrics();
			double x = layout.centered ? (sheet.elementWidth - metrics.stringWidth(line)) / 2 : layout.leftMargin;
			graphics.drawString(line, (int) Math.round(x), (int) Math.round(y + metrics.getAscent()));
			y += metrics.getHeight() + layout.lineSpacing;
		}
	}
}
