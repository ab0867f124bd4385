package de.lorvatra.print;

import de.lorvatra.io.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;

/**
 * Printout whose pages are laid out once, before the first page is printed: cachePages places
 * texts, lines, images and Code 39 barcodes with newPage and the print methods, measuring with
 * firstGraphics, the graphics of the first page. The print system may then ask for any page
 * again. Positions are in points (1/72 inch) from the paper's top left corner.
 */
public abstract class CachedPrintingIncludingBarcodes extends SimplePrinting
{
	/** Largest size of a printed image; it keeps its proportions. */
	private static final double IMAGE_MAX_WIDTH = 100;
	private static final double IMAGE_MAX_HEIGHT = 72;

	/** The laid out pages, each a list of drawing steps. */
	protected final Vector<Vector<Consumer<Graphics2D>>> printablePages = new Vector<Vector<Consumer<Graphics2D>>>();
	/** Graphics of the first printed page, for measuring while laying out. */
	protected Graphics firstGraphics;
	/** Font of texts printed without a font of their own. */
	protected Font currentFont;

	/** Lays out all pages; called once per job from the first page. */
	protected abstract void cachePages();

	@Override
	protected void beforePrinting()
	{
		super.beforePrinting();
		if (firstGraphics != null)
		{
			firstGraphics.dispose();
		}
		firstGraphics = null;
		printablePages.clear();
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		if (firstGraphics == null)
		{
			firstGraphics = graphics.create();
			if (currentFont == null)
			{
				currentFont = graphics.getFont();
			}
			cachePages();
			Logger.getInstance().debug(getClass(), printablePages.size() + " pages laid out");
		}
		if (pageIndex >= printablePages.size())
		{
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		for (Consumer<Graphics2D> step : printablePages.get(pageIndex))
		{
			step.accept(g2);
		}
		return Printable.PAGE_EXISTS;
	}

	/** Starts a new page; the current line goes back to the top. */
	public void newPage()
	{
		printablePages.add(new Vector<Consumer<Graphics2D>>());
		curY = getTopPrintStart();
	}

	/** Points for millimetres, cut to whole points. */
	public int getPx(int millimetres)
	{
		return (int) getPxD(millimetres);
	}

	/** Points for millimetres, cut to whole points. */
	public int getPx(double millimetres)
	{
		return (int) PrinterChoice.points(millimetres);
	}

	/** Prints the text in the current font with its baseline at y. */
	public void print(String text, int x, int y)
	{
		print(text, currentFont, x, y, Color.BLACK);
	}

	public void print(String text, Font font, int x, int y)
	{
		print(text, font, x, y, Color.BLACK);
	}

	public void print(String text, Font font, int x, int y, Color color)
	{
		addStep(g -> {
			g.setFont(font);
			g.setColor(color);
			g.drawString(text == null ? "" : text, x, y);
		});
	}

	/** A thin line from the left to the right print edge at y. */
	public void printLine(int y)
	{
		int left = getLeftPrintStart();
		int right = getRightPrintEnding();
		addStep(g -> {
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(0.5f));
			g.draw(new Line2D.Double(left, y, right, y));
		});
	}

	/** A Code 39 barcode of the text with its top left corner at x, y, half an inch high. */
	public void printBarcode(String text, int x, int y)
	{
		addStep(g -> BarcodePainter.paint(g, text, BarcodeFormat.CODE_39, x, y, BarcodePainter.BAR_HEIGHT));
	}

	/**
	 * The image file with its top left corner at x, y, made as large as fits into 100 x 72 points;
	 * a file that cannot be read is logged and left out.
	 */
	public void printIamge(String imagePath, int x, int y)
	{
		BufferedImage image;
		try
		{
			image = ImageIO.read(new File(imagePath));
		}
		catch (IOException e)
		{
			image = null;
		}
		if (image == null)
		{
			Logger.getInstance().warn(getClass(), "no readable image: " + imagePath);
			return;
		}
		double scale = Math.min(IMAGE_MAX_WIDTH / image.getWidth(), IMAGE_MAX_HEIGHT / image.getHeight());
		int width = Math.max(1, (int) (image.getWidth() * scale));
		int height = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage kept = image;
		if (image.getWidth() > width * 4)
		{
			// a large photo is kept at four times the printed size (288 dpi) only
			kept = new BufferedImage(width * 4, height * 4, BufferedImage.TYPE_INT_ARGB);
			Graphics2D keptGraphics = kept.createGraphics();
			keptGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			keptGraphics.drawImage(image, 0, 0, width * 4, height * 4, null);
			keptGraphics.dispose();
		}
		BufferedImage printed = kept;
		addStep(g -> g.drawImage(printed, x, y, width, height, null));
	}

	/** Adds a drawing step to the last page (the first page when there is none). */
	protected void addStep(Consumer<Graphics2D> step)
	{
		if (printablePages.isEmpty())
		{
			newPage();
		}
		printablePages.lastElement().add(step);
	}
}
