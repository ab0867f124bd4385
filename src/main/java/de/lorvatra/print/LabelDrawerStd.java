package de.lorvatra.print;

import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * PageDrawer for one label on a tape (ribbon) printer: the paper is as wide as the ribbon and as
 * long as the label, with 2 mm kept free across and 5 mm along the tape. Sizes are millimetres;
 * the orientation is a PageFormat constant.
 */
public abstract class LabelDrawerStd extends PageDrawer
{
	private final int ribbonWidth;
	private final int labelLength;
	private final int orientation;

	public LabelDrawerStd(int ribbonWidth, int labelLength, int orientation)
	{
		super();
		this.ribbonWidth = ribbonWidth;
		this.labelLength = labelLength;
		this.orientation = orientation;
	}

	@Override
	public MotivePageFormat getPageFormat(PrinterJob job)
	{
		Paper paper = new Paper();
		paper.setSize(getPx(ribbonWidth), getPx(labelLength));
		paper.setImageableArea(getPx(2), getPx(5), getPx(ribbonWidth - 4), getPx(labelLength - 10));
		pageFormat = new MotivePageFormat();
		pageFormat.setOrientation(orientation);
		pageFormat.setPaper(paper);
		return pageFormat;
	}
}
