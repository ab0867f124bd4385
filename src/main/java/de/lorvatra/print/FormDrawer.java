package de.lorvatra.print;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.Forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

import com.google.zxing.BarcodeFormat;

/**
 * Draws one element of a form (an ID card or a label) for an identifier. The printing class hands
 * printElement a graphics whose origin is the element's top left corner; the subclass calls it
 * first and then places texts, images and barcodes. Positions are millimetres from that corner,
 * font sizes points; a text's position is its baseline, an image's or barcode's its top left
 * corner.
 */
public class FormDrawer
{
	/** Barcode type: Code 128. */
	public static final int BARCODE_CODE_128 = 1;
	/** Images are printed at this resolution, i.e. 600 pixels make one inch. */
	private static final double IMAGE_DPI = 600d;

	private final double width;
	private final double height;
	private String defaultFontName = Font.SANS_SERIF;
	private Graphics2D graphics;
	private ImageObserver imageObserver;

	/** An element of the form's size. */
	public FormDrawer(Forms.Form form)
	{
		this.width = form.getWidth();
		this.height = form.getHeight();
	}

	/** An element of the size in millimetres. */
	public FormDrawer(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** Font of the texts; empty keeps SansSerif. */
	public void setDefaultFontName(String defaultFontName)
	{
		if (defaultFontName != null && defaultFontName.trim().length() > 0)
		{
			this.defaultFontName = defaultFontName.trim();
		}
	}

	/**
	 * Takes the graphics for the element of the identifier and keeps the drawing inside the
	 * element; subclasses draw the element's content after calling this.
	 */
	public void printElement(Identifier id, Graphics graphics, ImageObserver imageObserver)
	{
		this.graphics = (Graphics2D) graphics;
		this.imageObserver = imageObserver;
		this.graphics.clip(new Rectangle2D.Double(0, 0, PrinterChoice.points(width), PrinterChoice.points(height)));
		this.graphics.setColor(Color.BLACK);
	}

	public void drawString(String text, int x, int y, int fontSize, boolean bold)
	{
		graphics.setFont(new Font(defaultFontName, bold ? Font.BOLD : Font.PLAIN, fontSize));
		graphics.drawString(text == null ? "" : text, (float) PrinterChoice.points(x), (float) PrinterChoice.points(y));
	}

	/**
	 * Draws the image at 600 dpi (a 600 pixel wide image is one inch wide), waiting until it is
	 * loaded. Returns false when the image could not be loaded or drawn.
	 */
	public boolean drawImage(Image image, int x, int y)
	{
		if (image.getWidth(null) < 0 || image.getHeight(null) < 0)
		{
			// an ImageIcon waits until the image (e.g. from Toolkit.getImage) is loaded
			new ImageIcon(image);
		}
		if (image.getWidth(null) <= 0 || image.getHeight(null) <= 0)
		{
			return false;
		}
		double scale = 72d / IMAGE_DPI;
		return graphics.drawImage(image, new AffineTransform(scale, 0, 0, scale, PrinterChoice.points(x), PrinterChoice.points(y)),
				imageObserver);
	}

	/**
	 * Draws the code as a barcode of the type (BARCODE_CODE_128, otherwise Code 39), half an inch
	 * high or down to the element's bottom edge when that is nearer.
	 */
	public void drawBarcode(String code, int barcodeType, int x, int y)
	{
		double top = PrinterChoice.points(y);
		BarcodePainter.paint(graphics, code, barcodeType == BARCODE_CODE_128 ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39,
				PrinterChoice.points(x), top, Math.min(BarcodePainter.BAR_HEIGHT, PrinterChoice.points(height) - top));
	}
}
