package de.lorvatra.middle;

import de.lorvatra.io.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sheet forms for printing ID cards and labels (A4 sheets of cards or labels), each under its
 * number. All sizes are in millimetres.
 */
public class Forms
{
	/**
	 * A sheet form: the paper size, the size of one element (card or label), how many columns and
	 * rows of them a sheet holds, where the first one starts and the step from one element to the
	 * next (element size plus gap).
	 */
	public static class Form
	{
		private final String name;
		private final double paperWidth;
		private final double paperHeight;
		private final double width;
		private final double height;
		private final int columns;
		private final int rows;
		private final double leftMargin;
		private final double topMargin;
		private final double horizontalDistance;
		private final double verticalDistance;

		public Form(String name, double paperWidth, double paperHeight, double width, double height, int columns, int rows,
				double leftMargin, double topMargin, double horizontalDistance, double verticalDistance)
		{
			this.name = name;
			this.paperWidth = paperWidth;
			this.paperHeight = paperHeight;
			this.width = width;
			this.height = height;
			this.columns = columns;
			this.rows = rows;
			this.leftMargin = leftMargin;
			this.topMargin = topMargin;
			this.horizontalDistance = horizontalDistance;
			this.verticalDistance = verticalDistance;
		}

		public double getPaperWidth()
		{
			return paperWidth;
		}

		public double getPaperHeight()
		{
			return paperHeight;
		}

		public double getWidth()
		{
			return width;
		}

		public double getHeight()
		{
			return height;
		}

		public int getColumns()
		{
			return columns;
		}

		public int getRows()
		{
			return rows;
		}

		public double getLeftMargin()
		{
			return leftMargin;
		}

		public double getTopMargin()
		{
			return topMargin;
		}

		/** Distance from the left edge of one element to that of the next in its row. */
		public double getHorizontalDistance()
		{
			return horizontalDistance;
		}

		/** Distance from the top edge of one element to that of the next in its column. */
		public double getVerticalDistance()
		{
			return verticalDistance;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private static final double A4_WIDTH = 210;
	private static final double A4_HEIGHT = 297;
	private static final int DEFAULT_FORM = 1;
	private static final Map<Integer, Form> FORMS = new LinkedHashMap<Integer, Form>();

	static
	{
		add(1, "ID cards 85.6 x 54, 2 x 5", 85.6, 54, 2, 5, 14.4, 9.5, 95.6, 56);
		add(2, "Business cards 85 x 55, 2 x 5", 85, 55, 2, 5, 20, 11, 85, 55);
		add(3, "Labels 70 x 37, 3 x 8", 70, 37, 3, 8, 0, 0.5, 70, 37);
		add(4, "Labels 70 x 36, 3 x 8", 70, 36, 3, 8, 0, 4.5, 70, 36);
		add(5, "Labels 70 x 42.3, 3 x 7", 70, 42.3, 3, 7, 0, 0.4, 70, 42.3);
		add(6, "Labels 52.5 x 29.7, 4 x 10", 52.5, 29.7, 4, 10, 0, 0, 52.5, 29.7);
		add(7, "Labels 48.5 x 25.4, 4 x 10", 48.5, 25.4, 4, 10, 8, 21.5, 48.5, 25.4);
		add(8, "Labels 38.1 x 21.2, 5 x 13", 38.1, 21.2, 5, 13, 4.7, 10.7, 40.6, 21.2);
		add(9, "Labels 63.5 x 38.1, 3 x 7", 63.5, 38.1, 3, 7, 7.2, 15.1, 66, 38.1);
		add(10, "Labels 99.1 x 38.1, 2 x 7", 99.1, 38.1, 2, 7, 4.7, 15.1, 101.6, 38.1);
		add(11, "Labels 45.7 x 21.2, 4 x 12", 45.7, 21.2, 4, 12, 9.7, 21.5, 48.3, 21.2);
		add(12, "Labels 105 x 37, 2 x 8", 105, 37, 2, 8, 0, 0.5, 105, 37);
		add(13, "Labels 105 x 48, 2 x 6", 105, 48, 2, 6, 0, 4.5, 105, 48);
		add(14, "Labels 105 x 57, 2 x 5", 105, 57, 2, 5, 0, 6, 105, 57);
		add(25, "Labels 25.4 x 10, 7 x 27", 25.4, 10, 7, 27, 8.6, 13.5, 27.9, 10);
	}

	private static void add(int id, String name, double width, double height, int columns, int rows, double leftMargin,
			double topMargin, double horizontalDistance, double verticalDistance)
	{
		FORMS.put(id, new Form(name, A4_WIDTH, A4_HEIGHT, width, height, columns, rows, leftMargin, topMargin,
				horizontalDistance, verticalDistance));
	}

	/** @return the form with the number; for an unknown number form 1 (ID cards) */
	public static Form getIDCardForm(int formId)
	{
		Form form = FORMS.get(formId);
		if (form == null)
		{
			Logger.getInstance().warn(Forms.class, "Unknown form " + formId + ", using form " + DEFAULT_FORM);
			form = FORMS.get(DEFAULT_FORM);
		}
		return form;
	}
}
