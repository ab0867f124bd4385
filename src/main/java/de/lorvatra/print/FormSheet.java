package de.lorvatra.print;

import de.lorvatra.middle.Forms;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * A form's sheet in points: paper size, size of one element (card or label), the grid of columns
 * and rows, the first element's offset from the paper's corner and the step from one element to
 * the next. Positions count rows first (left to right, then down) or, in sequence 1, columns first.
 */
final class FormSheet
{
	final double paperWidth;
	final double paperHeight;
	final double elementWidth;
	final double elementHeight;
	final int columns;
	final int rows;
	final double left;
	final double top;
	final double stepX;
	final double stepY;

	FormSheet(Forms.Form form)
	{
		paperWidth = PrinterChoice.points(form.getPaperWidth());
		paperHeight = PrinterChoice.points(form.getPaperHeight());
		elementWidth = PrinterChoice.points(form.getWidth());
		elementHeight = PrinterChoice.points(form.getHeight());
		columns = Math.max(1, form.getColumns());
		rows = Math.max(1, form.getRows());
		left = PrinterChoice.points(form.getLeftMargin());
		top = PrinterChoice.points(form.getTopMargin());
		stepX = PrinterChoice.points(form.getHorizontalDistance());
		stepY = PrinterChoice.points(form.getVerticalDistance());
	}

	int getElementsPerPage()
	{
		return columns * rows;
	}

	/** Left edge of the element at the position (0 is the first on the page). */
	double getX(int position, int sequence)
	{
		return left + stepX * (sequence == 1 ? position / rows : position % columns);
	}

	/** Top edge of the element at the position. */
	double getY(int position, int sequence)
	{
		return top + stepY * (sequence == 1 ? position % rows : position / columns);
	}

	/** Portrait page of the paper size, imageable everywhere, so positions count from the paper's corner. */
	PageFormat getPageFormat()
	{
		Paper paper = new Paper();
		paper.setSize(paperWidth, paperHeight);
		paper.setImageableArea(0, 0, paperWidth, paperHeight);
		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		return pageFormat;
	}
}
