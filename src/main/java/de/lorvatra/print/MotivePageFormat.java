package de.lorvatra.print;

import java.awt.print.PageFormat;

/**
 * Page format with a motive: a smaller picture (e.g. a label) placed at an offset on a larger page,
 * optionally with boundary hints, a thin outline at a margin around the motive that shows where
 * to cut. Sizes are in points; a motive width or height of 0 means the whole imageable area.
 */
public class MotivePageFormat extends PageFormat
{
	private int motiveOffsetX;
	private int motiveOffsetY;
	private int motiveWidth;
	private int motiveHeight;
	private int marginForBoundaryHintX;
	private boolean boundaryHint;

	public MotivePageFormat()
	{
		super();
	}

	/** Takes paper and orientation of the format. */
	public MotivePageFormat(PageFormat pageFormat)
	{
		super();
		setPaper(pageFormat.getPaper());
		setOrientation(pageFormat.getOrientation());
	}

	public int getMotiveOffsetX()
	{
		return motiveOffsetX;
	}

	public void setMotiveOffsetX(int motiveOffsetX)
	{
		this.motiveOffsetX = motiveOffsetX;
	}

	public int getMotiveOffsetY()
	{
		return motiveOffsetY;
	}

	public void setMotiveOffsetY(int motiveOffsetY)
	{
		this.motiveOffsetY = motiveOffsetY;
	}

	public int getMotiveWidth()
	{
		return motiveWidth;
	}

	public void setMotiveWidth(int motiveWidth)
	{
		this.motiveWidth = motiveWidth;
	}

	public int getMotiveHeight()
	{
		return motiveHeight;
	}

	public void setMotiveHeight(int motiveHeight)
	{
		this.motiveHeight = motiveHeight;
	}

	/** Distance of the boundary hints from the motive, on all four sides. */
	public int getMarginForBoundaryHintX()
	{
		return marginForBoundaryHintX;
	}

	public void setMarginForBoundaryHintX(int marginForBoundaryHintX)
	{
		this.marginForBoundaryHintX = marginForBoundaryHintX;
	}

	public boolean isBoundaryHint()
	{
		return boundaryHint;
	}

	public void setBoundaryHint(boolean boundaryHint)
	{
		this.boundaryHint = boundaryHint;
	}
}
