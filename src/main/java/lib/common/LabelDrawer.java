/*
 * Lays out and prints a two-line label through the inherited PageDrawer machinery. The caller
 * picks one of four formats with setFormat, hands over the text with setData, gets a page format
 * from getPageFormat, and then prints with draw. draw reads both the data and the page format
 * stored by those earlier calls. Because getPx scales every size by the chosen format, setFormat
 * must come before getPageFormat. Printers whose service name marks them as label printers get a
 * label-sized page. Other printers get their default page, with the label area placed as an
 * outlined motive.
 */
package lib.common;

import de.lorvatra.print.MotivePageFormat;
import de.lorvatra.print.PageDrawer;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

public class LabelDrawer extends PageDrawer
{
    /**
     * Values for setFormat. The field starts at 0, so a drawer whose format was never set uses the
     * first constant.
     */
    public static final int FORMAT_DYMO_11355 = 0;
    public static final int FORMAT_PTOUCH_24 = 1;
    public static final int FORMAT_PTOUCH_18_MM = 2;
    public static final int FORMAT_PTOUCH_12_MM = 3;
    private int format;

    private LabelData labelData;
    private Font signFont;

    public LabelDrawer()
    {
        super();
        // Printer offsets are read once from the shared Parameter store, when the drawer is
        // constructed.
        setAdjustment(Parameter.getInstance().getValueAsInt
                (Parameter.PRINTER_ADJUSTMENT_X),
                Parameter.getInstance().getValueAsInt
                        (Parameter.PRINTER_ADJUSTMENT_Y));
    }

    public void setFormat(int format)
    {
        this.format = format;
    }

    private MotivePageFormat getPageFormat11355()
    {
        // Dymo Etikett
        MotivePageFormat pageFormat = new MotivePageFormat();
        Paper paper = new Paper();
        paper.setSize(getPx(19), getPx(51));
        // Before scaling by getPx, the imageable area leaves 2 on each side across (2 + 15 + 2 =
        // 19), but 5 at the top and 7 at the bottom (5 + 39 = 44 of 51).
        paper.setImageableArea(getPx(2), getPx(5), getPx(15), getPx(39));
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    private MotivePageFormat getPageFormat24Endless()
    {
        // Papierbreite 24 mm, Höhe (der Breite des Etiketts) 40 mm
        MotivePageFormat pageFormat = new MotivePageFormat();
        Paper paper = new Paper();
        paper.setSize(getPx(24), getPx(40));
        // Margins are symmetric before scaling: 3 + 18 + 3 = 24 across, and 5 + 30 + 5 = 40 along
        // the tape.
        paper.setImageableArea(getPx(3), getPx(5), getPx(18), getPx(30));
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    private MotivePageFormat getPageFormat18Endless()
    {
        // Papierbreite 18 mm, Höhe (der Breite des Etiketts) 40 mm
        MotivePageFormat pageFormat = new MotivePageFormat();
        Paper paper = new Paper();
        paper.setSize(getPx(18), getPx(40));
        paper.setImageableArea(getPx(2), getPx(5), getPx(14), getPx(30));
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    private MotivePageFormat getPageFormat12Endless()
    {
        // Papierbreite 12 mm, Höhe (der Breite des Etiketts) 40 mm
        MotivePageFormat pageFormat = new MotivePageFormat();
        Paper paper = new Paper();
        paper.setSize(getPx(12), getPx(40));
        // Same 5 + 30 + 5 layout along the tape, with 2 + 8 + 2 = 12 across.
        paper.setImageableArea(getPx(2), getPx(5), getPx(8), getPx(30));
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    public int getPx(int pixel) {
        switch (format) {
            case FORMAT_PTOUCH_18_MM:
            case FORMAT_PTOUCH_24:
            case FORMAT_PTOUCH_12_MM:
                // The three tape formats scale by a fixed factor and truncate. For example,
                // getPx(24) = (int) 85.04 = 85 and getPx(40) = (int) 141.73 = 141. Every other
                // format, including the default one, uses the inherited scaling.
                return (int)(pixel * 3.5433);
            default:
                return super.getPx(pixel);
        }
    }

    /**
     * Non-static inner class, so an instance can only be created through an existing LabelDrawer.
     * draw reads its fields directly: systemId becomes the first line and the second constructor
     * argument becomes the second line.
     */
    public class LabelData
    {
        String systemId;
        String signFort;

        public LabelData(String systemId, String schubladeText)
        {
            this.systemId = systemId;
            this.signFort = schubladeText;
        }
    }


    public MotivePageFormat getPageFormat(PrinterJob job)
    {
        // Without a job or a print service, the first format's page is used whatever format was
        // set.
        if (!(job != null && job.getPrintService() != null)) {
            pageFormat = getPageFormat11355();
        } else if (isLabelPrinter(job)) {
            switch (format) {
                case FORMAT_DYMO_11355:
                    pageFormat = getPageFormat11355();
                    break;
                case FORMAT_PTOUCH_24:
                    pageFormat = getPageFormat24Endless();
                    break;
                case FORMAT_PTOUCH_18_MM:
                    pageFormat = getPageFormat18Endless();
                    break;
                case FORMAT_PTOUCH_12_MM:
                    pageFormat = getPageFormat12Endless();
                    break;
            }
        } else {
            // On an ordinary printer, the label is a motive at offset 50, 40 on the default page,
            // sized as 51 by 19 minus the margin on both sides. With a tape format, width =
            // getPx(51) - 2 * getPx(5) = 180 - 34 = 146 and height = 67 - 34 = 33. The X margin is
            // subtracted from the height as well.
            pageFormat = new MotivePageFormat(job.defaultPage());
            pageFormat.setMotiveOffsetX(getPx(50));
            pageFormat.setMotiveOffsetY(getPx(40));
            pageFormat.setMarginForBoundaryHintX(getPx(5));
            pageFormat.setMotiveWidth(getPx(51) - pageFormat.getMarginForBoundaryHintX() * 2);
            pageFormat.setMotiveHeight(getPx(19) - pageFormat.getMarginForBoundaryHintX() * 2);
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            pageFormat.setBoundaryHint(true);
        }
        return pageFormat;
    }

    private boolean isLabelPrinter(PrinterJob job)
    {
        // Matching uses case-sensitive substrings of the service name, so a name containing
        // "label" in lower case counts as an ordinary printer.
        return job != null && job.getPrintService() != null &&
            job.getPrintService().getName() != null &&
            (job.getPrintService().getName().indexOf("Label") != -1 ||
                job.getPrintService().getName().indexOf("Etikett") != -1 ||
                job.getPrintService().getName().indexOf("PT-2420PC") != -1);
    }

    public void setData(LabelData labelDraw)
    {
        this.labelData = labelDraw;
    }


    public int draw(Graphics gx, int whichPageIndex)
    {
        // Only page 0 exists; any other index ends the print loop.
        if (whichPageIndex != 0)
        {
            return Printable.NO_SUCH_PAGE;
        }
        startFromBeginning();
        // The bold 12-point font is derived once, from the first Graphics seen, and originalFont
        // is captured only at that point. Later calls reuse both, so resetFont restores the font
        // of that first Graphics.
        if (signFont == null) {
            originalFont = gx.getFont(); // for later resetting
            signFont = new Font(gx.getFont().getFontName(), Font.BOLD, 12);
        }
        gx.setFont(signFont);
        // setData must have been called first, because labelData is dereferenced without a check.
        drawLine(gx, labelData.systemId, getPx(8));
        drawLine(gx, labelData.signFort, getPx(8));
        resetFont(gx);
        // pageFormat is whatever the last getPageFormat call left, so that call must come before
        // draw. Only the ordinary-printer branch turns boundary hints on.
        if (pageFormat.isBoundaryHint())
        {
            drawBoundaryHints(gx);
        }
        return Printable.PAGE_EXISTS;
    }

}
