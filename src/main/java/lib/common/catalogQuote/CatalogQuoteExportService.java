package lib.common.catalogQuote;

import de.lorvatra.wuic.Rectangle;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import lib.common.AlignUtils;
import lib.common.FontAlign;
import lib.common.catalogQuote.dto.CatalogQuoteExportDto;
import lib.wui.SPFont;

/**
 * Page layout contract shared by a PDF and an AWT printer backend. The two use opposite y axes
 * (PDF grows upward from the bottom, printer grows downward from the top), so callers must move
 * and compare positions only through goDown, goUp, isBelow, isAbove and getPageTopYPos.
 */
public interface CatalogQuoteExportService {

    /**
     * Calculate the new y-pos, by going down.
     */
    float goDown(float startYPos, float... heights);

    /**
     * Calculate the new y-pos, by going up.
     */
    float goUp(float startYPos, float... heights);

    /**
     * Is the first y-pos below the second y-pos?
     */
    boolean isBelow(float firstYPos, float secondYPos);

    /**
     * Is the first y-pos above the second y-pos?
     */
    boolean isAbove(float firstYPos, float secondYPos);

    /**
     * Return the top-most y-pos.
     */
    float getPageTopYPos();

    /**
     * Automatic line break text in space.
     */
    Vector<String> wrap(String text, float maxSpace);

    /**
     * Automatic line break text with given font in space.
     */
    Vector<String> wrap(String text, float availableWidth, SPFont font);

    /**
     * @return the text width with the given font size.
     */
    float getStringWidth(SPFont font, String text);

    /**
     * Print text at the given position.
     */
    void writeTextAtPos(float xPos, float yPos, String text);

    /**
     * Print text at the given position with the given font.
     */
    default void writeTextAtPos(final float xPos, float yPos, String text, final SPFont font) {
        // The font must be set before writing, because the three-argument writeTextAtPos draws
        // with whatever font is current.
        setFont(font);
        writeTextAtPos(xPos, yPos, text);
    }

    /**
     * Print text at the given position with the given font & alignment.
     */
    default void writeTextAtPos(final float xPos, final float yPos, final float width, final String text, final SPFont font, final FontAlign align) {
        // Only LEFT, CENTER and RIGHT are handled; any other alignment value leaves the start at
        // 0.
        float startXPos = 0;
        switch (align) {
            case LEFT:
                startXPos = xPos;
                break;
            case CENTER:
                startXPos = AlignUtils.getCenterAlignStartPoint(getStringWidth(font, text), xPos, width);
                break;
            case RIGHT:
                // Right alignment is measured from the right edge of the box, xPos + width, so the
                // text ends flush with that edge.
                startXPos = AlignUtils.getRightAlignStartPoint(getStringWidth(font, text), xPos + width);
                break;
        }
        writeTextAtPos(startXPos, yPos, text, font);
    }

    /**
     * Draw a rectangle at the given position
     */
    void drawRect(Rectangle rectangle);

    /**
     * Fill the given rectangle with the given color
     */
    void fillRect(Rectangle rectangle, Color fillingColor);

    /**
     * Print the image at the given xPos & yPos with the given dimension, extracted from the given file.
     *
     * @return the printed image
     */
    ImageIcon printImage(float xPos, float yPos, float imageWidth, File imageFile);

    /**
     * Print the given catalog quote entries and return a message to inform the user if the printing has occurred, and if it has been a success or not.
     */
    String print(CatalogQuoteExportDto orderList);

    /**
     * Must be called before anything is drawn on a page, since implementations create their page
     * or fonts here.
     */
    void initPage();

    int getCurrentPageIndex();

    void setPrintPageCallback(PrintPageCallback printPageCallback);

    float getPageWidth();

    float getPageHeight();

    void setFont(SPFont font);

    /**
     * Returns a font size at which the text fits into availableWidth, starting from the given
     * font's size.
     */
    float sizeToUseToFitTextInSpace(SPFont font, String text, float availableWidth);

    void setLineColor(Color color);

    /**
     * Entries not yet flagged as printed; implementations decide whether the result is cached per
     * pageIndex.
     */
    List<CatalogQuoteExportDto.CatalogEntry> getRemainingBooks(CatalogQuoteExportDto orderList, int pageIndex);

    /**
     * Lets the page callback report that at least one entry was placed on the current page.
     */
    void setHasThisPagePrintedAnEntry(boolean hasThisPagePrintedAnEntry);
}
