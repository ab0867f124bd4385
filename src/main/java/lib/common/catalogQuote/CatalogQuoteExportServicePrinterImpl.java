/*
 * Renders catalog quote pages on a printer through the AWT Printable mechanism of SimplePrinting.
 * The printing system calls print(Graphics, PageFormat, int) per page, which stores the graphics,
 * format and index in fields that every drawing method then uses, and hands the drawing to the
 * registered PrintPageCallback. AWT coordinates start at the top-left, so y grows downward, the
 * reverse of the PDF variant. initPage must run inside a page call before any font-dependent
 * method, because the fonts are loaded there.
 */
package lib.common.catalogQuote;

import de.lorvatra.io.Logger;
import de.lorvatra.print.SimplePrinting;
import de.lorvatra.wuic.GlobalInWuicStd;
import de.lorvatra.wuic.Rectangle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import lib.common.Global;
import lib.common.catalogQuote.dto.CatalogQuoteExportDto;
import lib.wui.FontWeight;
import lib.wui.GlobalInWui;
import lib.wui.SPFont;

public class CatalogQuoteExportServicePrinterImpl extends SimplePrinting implements CatalogQuoteExportService, ImageObserver {

    private Font boldFont;
    private Font plainFont;
    private Graphics currentGraphics;
    private PageFormat currentPageFormat;
    private PrintPageCallback printPageCallback;
    /**
     * Snapshot of unprinted entries taken on the first request for a page index and reused for
     * later requests with that same index.
     */
    private final List<CatalogQuoteExportDto.CatalogEntry> remainingBooksForCurrentPageIndex = new ArrayList<>();
    /**
     * Starting at -1 makes the first request, for page 0, take a fresh snapshot.
     */
    private int lastPageIndex = -1;
    private int currentPageIndex;

    public CatalogQuoteExportServicePrinterImpl() {
        setLeftPrintStart(30);
        setTopPrintStart(20);
    }

    /**
     * Called by the print job, possibly several times for one page index; the fields must be set
     * before the callback draws.
     */
    public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
        currentGraphics = graphics;
        currentPageFormat = pageFormat;
        currentPageIndex = pageIndex;
        PagePrintingResult result = printPageCallback.printPage();
        return handleResult(result);
    }

    @Override
    public List<CatalogQuoteExportDto.CatalogEntry> getRemainingBooks(CatalogQuoteExportDto orderList, int pageIndex) {
        List<CatalogQuoteExportDto.CatalogEntry> remainingBooks = new ArrayList<>();
        // The printing system may render one page index more than once, so reusing the snapshot
        // gives every pass over a page the same entries, even after an earlier pass marked some as
        // printed.
        if (lastPageIndex != pageIndex) {
            remainingBooks.addAll(orderList.getCatalogEntries().stream()
                    .filter(catalogEntry -> !catalogEntry.isEntryPrinted()).collect(Collectors.toList()));
            remainingBooksForCurrentPageIndex.clear();
            remainingBooksForCurrentPageIndex.addAll(remainingBooks);
            lastPageIndex = pageIndex;
        } else {
            remainingBooks.addAll(remainingBooksForCurrentPageIndex);
        }
        return remainingBooks;
    }

    @Override
    public void setHasThisPagePrintedAnEntry(boolean hasThisPagePrintedAnEntry) {
        // Not necessary for SimplePrinting
    }

    @Override
    public void setFont(SPFont font) {
        // Needs initPage to have loaded the fonts; until then plainFont and boldFont are null.
        currentGraphics.setFont(getAwtFont(font));
    }

    @Override
    public float sizeToUseToFitTextInSpace(SPFont font, String text, float availableWidth) {
        // Changes the graphics font as a side effect; the result is the integer size of the font
        // SimplePrinting chooses.
        setFont(font);
        return fontToUseToFitTextInSpace(currentGraphics, text, availableWidth).getSize();
    }

    private Font getAwtFont(SPFont font) {
        return font.getWeight() == FontWeight.REGULAR ?
                plainFont.deriveFont(font.getFontSize()) :
                boldFont.deriveFont(font.getFontSize());
    }

    @Override
    public void writeTextAtPos(float xPos, float yPos, String text) {
        // Coordinates are truncated toward zero, so 12.9 becomes 12; y is the text baseline, as in
        // Graphics.drawString.
        currentGraphics.drawString(text, ((Float) xPos).intValue(), ((Float) yPos).intValue());
    }

    @Override
    public void drawRect(Rectangle rectangle) {
        // Heights stay positive here because y already grows downward.
        currentGraphics.drawRect(((Float) rectangle.getLeft()).intValue(), ((Float) rectangle.getTop()).intValue(), ((Float) rectangle.getWidth()).intValue(), ((Float) rectangle.getHeight()).intValue());
    }

    @Override
    public void setLineColor(Color color) {
        currentGraphics.setColor(color);
    }

    @Override
    public Vector<String> wrap(String text, float availableWidth, SPFont font) {
        setFont(font);
        // The font is set first so the wrapping measures with it; the width is truncated to whole
        // units.
        return wrap(text, currentGraphics, ((Float) availableWidth).intValue());
    }

    @Override
    public void fillRect(Rectangle rectangle, Color fillingColor) {
        // The previous colour is restored so a fill does not change the colour of later text and
        // lines.
        final Color formerColor = currentGraphics.getColor();
        currentGraphics.setColor(fillingColor);
        currentGraphics.fillRect(((Float) rectangle.getLeft()).intValue(), ((Float) rectangle.getTop()).intValue(), ((Float) rectangle.getWidth()).intValue(), ((Float) rectangle.getHeight()).intValue());
        currentGraphics.setColor(formerColor);
    }

    @Override
    public float getStringWidth(SPFont font, String string) {
        return currentGraphics.getFontMetrics(getAwtFont(font)).stringWidth(string);
    }

    @Override
    public float goDown(float startYPos, float... heights) {
        float yPos = startYPos;
        for (float height : heights) {
            // Adds heights because y grows downward: goDown(100, 12, 3) yields 115, where the PDF
            // variant yields 85.
            yPos += height;
        }
        return yPos;
    }

    @Override
    public float goUp(float startYPos, float... heights) {
        float yPos = startYPos;
        for (final float height : heights) {
            yPos -= height;
        }
        return yPos;
    }

    @Override
    public boolean isBelow(float firstYPos, float secondYPos) {
        // A larger y is lower on the page.
        return firstYPos > secondYPos;
    }

    @Override
    public boolean isAbove(float firstYPos, float secondYPos) {
        return firstYPos < secondYPos;
    }

    @Override
    public float getPageTopYPos() {
        return 0;
    }

    @Override
    public Vector<String> wrap(String text, float maxSpace) {
        // Measures with whatever font the graphics currently has.
        return wrap(text, currentGraphics, ((Float) maxSpace).intValue());
    }

    @Override
    public void initPage() {
        // Fonts are loaded once per service and reused across pages; getAwtFont then derives the
        // requested size from them.
        if (plainFont == null) {
            try {
                plainFont = Font.createFont(Font.TRUETYPE_FONT, Global.getInstance().getFiraSansFontFile(FontWeight.REGULAR)).deriveFont(9f);
                boldFont = Font.createFont(Font.TRUETYPE_FONT, Global.getInstance().getFiraSansFontFile(FontWeight.BOLD)).deriveFont(9f);
            } catch (Exception e) {
                Logger.getInstance().error(getClass(), "Something went wrong when getting the correct font for the catalog quote. Getting the default one.");
                // The fallback takes its name from the current graphics font, so currentGraphics
                // must already be set by a page call; ((Float) 9f).intValue() is 9.
                plainFont = new Font(currentGraphics.getFont().getFontName(), Font.PLAIN, ((Float) 9f).intValue());
                boldFont = new Font(currentGraphics.getFont().getFontName(), Font.BOLD, ((Float) 9f).intValue());
            }
        }
    }

    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    @Override
    public void setPrintPageCallback(PrintPageCallback printPageCallback) {
        this.printPageCallback = printPageCallback;
    }

    @Override
    public float getPageWidth() {
        // The fractional part of the page size is dropped, so 595.5 becomes 595.0.
        return ((Double) currentPageFormat.getWidth()).intValue();
    }

    @Override
    public float getPageHeight() {
        return ((Double) currentPageFormat.getHeight()).intValue();
    }

    public int handleResult(final PagePrintingResult result) {
        // Any other result, FAILED included, reports NO_SUCH_PAGE, which ends the job and leaves
        // the page drawn in this call unprinted.
        if (result == PagePrintingResult.GO_NEXT_PAGE) {
            return Printable.PAGE_EXISTS;
        }
        return Printable.NO_SUCH_PAGE;
    }

    @Override
    public ImageIcon printImage(final float xPos, final float yPos, final float imageWidth, final File imageFile) {
        final ImageIcon image = GlobalInWuicStd.getImageResource().getImageIcon(imageFile.getName());
        final float imageHeight = (imageWidth / image.getIconWidth()) * image.getIconHeight();
        // yPos is the top edge here; this object is the image observer, and its imageUpdate asks
        // for no further updates.
        currentGraphics.drawImage(image.getImage(), ((Float) xPos).intValue(), ((Float) yPos).intValue(), ((Float) imageWidth).intValue(), ((Float) imageHeight).intValue(), this);
        return image;
    }

    @Override
    public String print(CatalogQuoteExportDto orderList) {
        // Starts the job under the resource title; orderList is not read here, and the success
        // text is returned without checking any outcome of super.print.
        super.print(GlobalInWui.getInstance().getAppResStr("CatalogOrder_Title"));
        return GlobalInWui.getInstance().getAppResStr("CatalogQuote_Order_Printer_success_message");
    }

    @Override
    public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
        return false;
    }
}
