package de.lorvatra.appletserver;

import de.lorvatra.dataobj.ParametersForPrinting;
import de.lorvatra.print.FontSpecification;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Line2D;
import java.util.Vector;

/**
 * List printed on the server: fillList adds rows whose columns share the width of the imageable
 * area in the given proportions (e.g. {10, 25}: the first column gets 10/35 of the width). A text
 * too long for its column is wrapped; a row that does not fit on the page starts a new one. The
 * printer is the one the user's print parameters name for the printing class.
 */
public abstract class ProportionalListReportDirectly extends SimplePrinting
{
	/** Space kept free between two columns. */
	private static final int COLUMN_GAP = 4;

	private int[] defaultProportion;
	private Class<?> printingClass;

	public ProportionalListReportDirectly(SessionData sessionData)
	{
		super(sessionData);
	}

	/** Adds all rows of the list. */
	protected abstract void fillList();

	@Override
	protected void printIndividualStuff()
	{
		fillList();
	}

	public String getPrinterJobName()
	{
		return getClass().getSimpleName();
	}

	/** Prints under getPrinterJobName. */
	@Override
	public void print()
	{
		print(getPrinterJobName());
	}

	/** Class whose printer, in the user's print parameters, prints the list. */
	public void setPrintingClass(Class<?> printingClass)
	{
		this.printingClass = printingClass;
	}

	@Override
	protected void beforePrinting()
	{
		super.beforePrinting();
		ParametersForPrinting parameters = sessionData.getParametersForPrintingUser();
		if (printingClass != null && parameters != null)
		{
			setPrinter(parameters.getPrinterName(printingClass));
		}
	}

	/** False once the printing thread was interrupted. */
	public boolean isToRun()
	{
		return !Thread.currentThread().isInterrupted();
	}

	/** Paper size in points. */
	public void setPaperSize(double width, int height)
	{
		paperWidth = width;
		paperHeight = height;
		setMargins(getPageFormat(null));
	}

	/** Imageable area in points from the paper's top left corner. */
	public void setImageableArea(int x, int y, int width, int height)
	{
		imaAreaX = x;
		imaAreaY = y;
		imaAreaWidth = width;
		imaAreaHeight = height;
		setMargins(getPageFormat(null));
	}

	/** Proportions of the columns of the following rows; null shares the width equally. */
	public void setDefaultProportion(int[] defaultProportion)
	{
		this.defaultProportion = defaultProportion;
	}

	/** The following rows are in this font. */
	public void setFont(FontSpecification font)
	{
		currentFont = font.getFont();
	}

	/** A line over the whole width, followed by half an empty line. */
	public void addTitle(String title)
	{
		add(title);
		addEmptyLine(0.5);
	}

	/** A line over the whole width. */
	public void add(String text)
	{
		addRow(new String[] {text}, null, currentFont);
	}

	public void add(String[] values)
	{
		addRow(values, defaultProportion, currentFont);
	}

	public void add(Vector<String> values)
	{
		add(values.toArray(new String[values.size()]));
	}

	/** A row of bold column titles, underlined. */
	public void addTableHeader(String[] titles)
	{
		addRow(titles, defaultProportion, currentFont.deriveFont(Font.BOLD));
		addRule(curY + 2);
		curY += 3;
	}

	/** Empty space of lines times the line height of the current font. */
	public void addEmptyLine(double lines)
	{
		curY += lines * firstGraphics.getFontMetrics(currentFont).getHeight();
	}

	/** A line over the whole width, below the last row. */
	public void addHLine()
	{
		curY += lineFeed / 2d;
		addRule(curY);
		curY += lineFeed / 2d;
	}

	private void addRule(double y)
	{
		double left = getLeftPrintStart();
		double right = getRightPrintEnding();
		addStep(g -> {
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(0.5f));
			g.draw(new Line2D.Double(left, y, right, y));
		});
	}

	private void addRow(String[] values, int[] proportion, Font font)
	{
		boolean proportional = proportion != null && proportion.length >= values.length;
		int sum = 0;
		for (int i = 0; i < values.length; i++)
		{
			sum += proportional ? proportion[i] : 1;
		}
		if (sum <= 0)
		{
			return;
		}
		firstGraphics.setFont(font);
		FontMetrics metrics = firstGraphics.getFontMetrics();
		double width = getRightPrintEnding() - getLeftPrintStart();
		double[] x = new double[values.length];
		Vector<Vector<String>> cells = new Vector<Vector<String>>();
		int lines = 1;
		double columnX = getLeftPrintStart();
		for (int i = 0; i < values.length; i++)
		{
			double columnWidth = width * (proportional ? proportion[i] : 1) / sum;
			x[i] = columnX;
			columnX += columnWidth;
			int textWidth = (int) columnWidth - (i < values.length - 1 ? COLUMN_GAP : 0);
			Vector<String> cell = wrap(values[i], firstGraphics, Math.max(1, textWidth));
			cells.add(cell);
			lines = Math.max(lines, cell.size());
		}
		int height = lines * metrics.getHeight();
		if (curY + height > getBottomPrintEnding() && curY > getTopPrintStart())
		{
			newPage();
		}
		for (int i = 0; i < values.length; i++)
		{
			for (int line = 0; line < cells.get(i).size(); line++)
			{
				print(cells.get(i).get(line), font, (int) x[i], (int) (curY + metrics.getAscent() + line * metrics.getHeight()));
			}
		}
		curY += height;
	}
}
