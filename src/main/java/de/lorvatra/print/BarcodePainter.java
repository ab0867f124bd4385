package de.lorvatra.print;

import de.lorvatra.io.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes a text as a one-dimensional barcode with ZXing and paints the bars of its bit matrix as
 * black rectangles. Sizes are in points (1/72 inch); the quiet zone around the bars is left to the
 * layout.
 */
final class BarcodePainter
{
	/** Width of the narrowest bar: 1/100 inch, 3 dots at 300 dpi and 6 at 600 dpi. */
	static final double MODULE_WIDTH = 0.72;
	/** Usual height of the bars: half an inch. */
	static final double BAR_HEIGHT = 36;

	private BarcodePainter()
	{
	}

	/**
	 * Paints the barcode with its top left corner at x, y and bars of the height; a text the
	 * format cannot hold is only logged.
	 */
	static void paint(Graphics graphics, String text, BarcodeFormat format, double x, double y, double height)
	{
		BitMatrix matrix;
		try
		{
			matrix = new MultiFormatWriter().encode(text, format, 0, 1, Map.of(EncodeHintType.MARGIN, 0));
		}
		catch (WriterException | IllegalArgumentException e)
		{
			Logger.getInstance().error(BarcodePainter.class, "no " + format + " barcode for '" + text + "'", e);
			return;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		Color formerColor = g2.getColor();
		g2.setColor(Color.BLACK);
		int width = matrix.getWidth();
		int i = 0;
		while (i < width)
		{
			if (!matrix.get(i, 0))
			{
				i++;
				continue;
			}
			int start = i;
			while (i < width && matrix.get(i, 0))
			{
				i++;
			}
			g2.fill(new Rectangle2D.Double(x + start * MODULE_WIDTH, y, (i - start) * MODULE_WIDTH, height));
		}
		g2.setColor(formerColor);
	}
}
