package lib.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Text measuring for PDF output with PDFBox: widths in PDF points, line wrapping and fitting a
 * text into a width by a smaller font size.
 */
public class PdfPrinting {

	/** The smallest font size sizeToUseToFitTextInSpace goes down to. */
	private static final float MIN_FONT_SIZE = 4f;

	/** Width of the text in points with the font at the size. */
	public float getStringWidth(PDFont font, float fontSize, String text) {
		try {
			return font.getStringWidth(text) / 1000f * fontSize;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Breaks the text into lines no wider than maxWidth: at line breaks, then between words; a
	 * word wider than the line is broken between its characters.
	 */
	public Vector<String> wrap(String text, float maxWidth, PDFont font, float fontSize) {
		Vector<String> lines = new Vector<String>();
		if (text == null) {
			return lines;
		}
		for (String paragraph : text.split("\r\n|\r|\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.trim().split("\\s+")) {
				if (word.length() == 0) {
					continue;
				}
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (getStringWidth(font, fontSize, candidate) <= maxWidth) {
					line.setLength(0);
					line.append(candidate);
					continue;
				}
				if (line.length() > 0) {
					lines.add(line.toString());
					line.setLength(0);
				}
				// a word too long for a line of its own is cut
				while (word.length() > 1 && getStringWidth(font, fontSize, word) > maxWidth) {
					int end = word.length() - 1;
					while (end > 1 && getStringWidth(font, fontSize, word.substring(0, end)) > maxWidth) {
						end--;
					}
					lines.add(word.substring(0, end));
					word = word.substring(end);
				}
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/**
	 * The largest size, starting from fontSize and going down in half points, at which the text
	 * fits into availableWidth, but not below 4 points.
	 */
	public float sizeToUseToFitTextInSpace(PDFont font, float fontSize, String text, float availableWidth) {
		float size = fontSize;
		while (size > MIN_FONT_SIZE && getStringWidth(font, size, text) > availableWidth) {
			size -= 0.5f;
		}
		return Math.max(size, MIN_FONT_SIZE);
	}
}
