/*
 * Renders catalog quote pages into an A4 PDF with PDFBox, saves it and mails the saved file. print
 * calls the registered PrintPageCallback once per page; the callback draws through this class's
 * primitives, and after each call print closes that page's content stream and appends the page to
 * the document. PDF coordinates start at the bottom-left, so y shrinks going down the page and the
 * top is the page height. The callback must be set before print, and each page must be opened with
 * initPage before any drawing, because every drawing method writes to currentContentStream.
 */
package lib.common.catalogQuote;

import de.lorvatra.io.Logger;
import de.lorvatra.wuic.GlobalInWuicStd;
import de.lorvatra.wuic.Rectangle;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import lib.common.Global;
import lib.common.NoSmtpServerFoundException;
import lib.common.PdfPrinting;
import lib.common.catalogQuote.dto.CatalogQuoteExportDto;
import lib.wui.FontWeight;
import lib.wui.GlobalInWui;
import lib.wui.SPFont;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class CatalogQuoteExportServicePdfImpl implements CatalogQuoteExportService, ImageObserver {

    private static final PDRectangle PAGE_FORMAT = PDRectangle.A4;
    private static final float PLAIN_PDF_FONT_SIZE = 9f;
    /**
     * Both fonts are embedded into document by the constructor; getPdFont picks the bold one for
     * any weight other than REGULAR.
     */
    public final PDFont PLAIN_PDF_FONT;
    public final PDFont BOLD_PDF_FONT;
    private final PDDocument document = new PDDocument();
    /**
     * pdfService and pdfPrinting are separate instances; only the three-argument wrap uses
     * pdfPrinting, and the other measuring calls use pdfService.
     */
    private final PdfPrinting pdfService;
    private final PdfPrinting pdfPrinting;
    /**
     * Replaced by newPage and added to the document only in endPage, so a page becomes part of the
     * output once its callback has finished.
     */
    private PDPage currentPage;
    private PDPageContentStream currentContentStream;
    private final File outputFile = new File(Global.getPerpustakaanUserDataDir() + File.separator + GlobalInWui.getInstance().getAppResStr("CatalogQuotePdf_FileName") + ".pdf");
    /**
     * Reset before each callback and set by the callback through setHasThisPagePrintedAnEntry; a
     * page that ends with false stops the loop.
     */
    private boolean hasThisPagePrintedAnEntry;
    private final Color DEFAULT_NON_STROKING_COLOR = Color.BLACK;
    private PrintPageCallback printPageCallback;

    public CatalogQuoteExportServicePdfImpl() {
        pdfPrinting = new PdfPrinting();
        pdfService = new PdfPrinting();
        try {
            // Loading a Type 0 font into the document embeds it, so these fonts belong to this
            // document only; an unreadable font file aborts construction with an unchecked
            // exception.
            PLAIN_PDF_FONT = PDType0Font.load(document, Global.getInstance().getFiraSansFontFile(FontWeight.REGULAR));
            BOLD_PDF_FONT = PDType0Font.load(document, Global.getInstance().getFiraSansFontFile(FontWeight.BOLD));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String print(final CatalogQuoteExportDto orderList) {
        try {
            boolean isOrderListEmpty;
            PagePrintingResult result;
            // One iteration per page. The loop goes on only while unprinted entries remain, the
            // page just drawn printed at least one entry, and the callback asked for another page;
            // the second condition stops a page that fits no entry from producing pages forever.
            do {
                hasThisPagePrintedAnEntry = false;
                result = printPageCallback.printPage();
                // endPage runs even after a FAILED result, so the content stream is closed before
                // the document is closed below.
                endPage();
                // Example: with three entries, page one prints two and page two prints the third;
                // the check becomes true after page two and a two-page document is saved.
                isOrderListEmpty = orderList.getCatalogEntries().stream().allMatch(CatalogQuoteExportDto.CatalogEntry::isEntryPrinted);
            } while (!isOrderListEmpty
                    && hasThisPagePrintedAnEntry
                    && result == PagePrintingResult.GO_NEXT_PAGE);
            if (result == PagePrintingResult.FAILED) {
                Logger.getInstance().error(getClass(), "Something went wrong when printing the catalog quote");
                document.close();
                return GlobalInWui.getInstance().getAppResStr("CatalogQuote_Order_error_message");
            }
            // Reached when the loop stopped because the last page drew nothing; a normal finish
            // leaves the flag true from the page that printed the final entries.
            if (!hasThisPagePrintedAnEntry) {
                Logger.getInstance().error(getClass(), "No catalog entry has been printed on the last page. The pdf creation has been stopped to avoid endless page generation.");
                document.close();
                return GlobalInWui.getInstance().getAppResStr("CatalogQuote_Order_error_message");
            }
            // The file is saved before mailing because the sender attaches it from disk; each run
            // overwrites it.
            document.save(outputFile);
            document.close();
            // A missing SMTP server raises NoSmtpServerFoundException, which the catch below
            // rethrows wrapped, so that case yields no returned message.
            if (sendMail()) {
                return GlobalInWui.getInstance().getAppResStr("CatalogQuote_Order_Mail_success_message").replace("[address]", CatalogQuoteMailSender.getDefaultRecipient());
            } else {
                return GlobalInWui.getInstance().getAppResStr("CatalogQuote_Order_error_message");
            }
        } catch (Exception e) {
            // Close failures are attached as suppressed exceptions, so the original cause stays
            // the one reported.
            try {
                if (currentContentStream != null) {
                    currentContentStream.close();
                }
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            try {
                document.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw new RuntimeException(e);
        }
    }

    private boolean sendMail() throws NoSmtpServerFoundException {
        CatalogQuoteMailSender catalogQuoteMailSender = new CatalogQuoteMailSender();
        return catalogQuoteMailSender.sendMail(outputFile);
    }

    @Override
    public float getStringWidth(final SPFont font, final String text) {
        final PDFont pdfFont = getPdFont(font);
        return pdfService.getStringWidth(pdfFont, font.getFontSize(), text);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float goDown(final float startYPos, final float... heights) {
        // Subtracts every height because PDF y grows upward; goDown(800, 12, 3) yields 785.
        float yPos = startYPos;
        for (final float height : heights) {
            yPos -= height;
        }
        return yPos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float goUp(final float startYPos, final float... heights) {
        float yPos = startYPos;
        for (final float height : heights) {
            yPos += height;
        }
        return yPos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBelow(final float firstYPos, final float secondYPos) {
        // A smaller y is lower on a PDF page.
        return firstYPos < secondYPos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAbove(float firstYPos, float secondYPos) {
        return firstYPos > secondYPos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPageTopYPos() {
        return PAGE_FORMAT.getHeight();
    }

    @Override
    public Vector<String> wrap(final String text, float maxSpace) {
        // Always measures with the regular font at the fixed 9-point size, whatever font is
        // currently set on the stream.
        return pdfService.wrap(text, maxSpace, PLAIN_PDF_FONT, PLAIN_PDF_FONT_SIZE);
    }

    @Override
    public void initPage() {
        // print only ends pages, so each page's callback has to call this before drawing.
        newPage();
    }

    @Override
    public void setPrintPageCallback(PrintPageCallback printPageCallback) {
        this.printPageCallback = printPageCallback;
    }

    @Override
    public float getPageWidth() {
        return PAGE_FORMAT.getWidth();
    }

    @Override
    public float getPageHeight() {
        return PAGE_FORMAT.getHeight();
    }

    private void newPage() {
        try {
            currentPage = new PDPage(PAGE_FORMAT);
            currentContentStream = new PDPageContentStream(document, currentPage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void endPage() {
        try {
            // Closing flushes the drawing operators and the page is appended afterwards, so this
            // must run once for each newPage.
            currentContentStream.close();
            document.addPage(currentPage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getCurrentPageIndex() {
        // Pages are added only in endPage, so while a page is being drawn this count is the
        // zero-based index of that page: 0 during the first callback, 1 during the second.
        return document.getNumberOfPages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageIcon printImage(final float xPos, final float yPos, final float imageWidth, final File imageFile) {
        // The icon supplies only the pixel size for the aspect ratio; the drawn image is read from
        // the file path.
        final ImageIcon image = GlobalInWuicStd.getInstanceStd().getImageIcon(imageFile.getName());
        // The aspect ratio is kept: a 200x50 icon drawn 100 wide gives 100 / 200 * 50 = 25.
        final float imageHeight = (imageWidth / image.getIconWidth()) * image.getIconHeight();
        try {
            // yPos is taken as the top edge, so the lower-left corner is placed imageHeight below
            // it.
            currentContentStream.drawImage(PDImageXObject.createFromFile(imageFile.getPath(), document), xPos, yPos - imageHeight, imageWidth, imageHeight);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(SPFont font) {
        try {
            // Applies only to the current content stream, so after a new page the font has to be
            // set again.
            currentContentStream.setFont(getPdFont(font), font.getFontSize());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public float sizeToUseToFitTextInSpace(SPFont font, String text, float availableWidth) {
        return pdfService.sizeToUseToFitTextInSpace(getPdFont(font), font.getFontSize(), text, availableWidth);
    }

    @Override
    public void writeTextAtPos(float x, float y, String text) {
        try {
            // Resets the current point before a new text object, so newLineAtOffset places the
            // text at absolute x and y rather than relative to earlier text.
            currentContentStream.moveTo(0, 0);
            currentContentStream.beginText();
            currentContentStream.newLineAtOffset(x, y);
            // Needs a font set on this stream through setFont; any failure is rethrown unchecked,
            // hence the broad catch.
            currentContentStream.showText(text);
            currentContentStream.endText();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Vector<String> wrap(String text, float availableWidth, SPFont font) {
        return pdfPrinting.wrap(text, availableWidth, getPdFont(font), font.getFontSize());
    }

    private PDFont getPdFont(SPFont font) {
        return font.getWeight() == FontWeight.REGULAR ? PLAIN_PDF_FONT : BOLD_PDF_FONT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRect(Rectangle rectangle) {
        try {
            // getTop is the upper edge, and the negated height makes the box extend downward in
            // PDF space: top 700 with height 20 spans y 680 to 700.
            currentContentStream.addRect(rectangle.getXPos(), rectangle.getTop(), rectangle.getWidth(), rectangle.getHeight() * -1);
            currentContentStream.stroke();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineColor(final Color color) {
        try {
            // Affects only strokes such as drawRect outlines; the fill colour is set separately.
            currentContentStream.setStrokingColor(color);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect(Rectangle rectangle, Color fillingColor) {
        try {
            currentContentStream.setNonStrokingColor(fillingColor);
            currentContentStream.addRect(rectangle.getXPos(), rectangle.getTop(), rectangle.getWidth(), rectangle.getHeight() * -1);
            currentContentStream.fill();
            // Restores black fill because text is painted in the non-stroking colour; without
            // this, later text would take the fill colour.
            currentContentStream.setNonStrokingColor(DEFAULT_NON_STROKING_COLOR);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CatalogQuoteExportDto.CatalogEntry> getRemainingBooks(CatalogQuoteExportDto orderList, int pageIndex) {
        // pageIndex is not used here; the list reflects the entries' printed flags at the time of
        // the call.
        return orderList.getCatalogEntries().stream().filter(catalogEntry -> !catalogEntry.isEntryPrinted()).collect(Collectors.toList());
    }

    @Override
    public void setHasThisPagePrintedAnEntry(boolean hasThisPagePrintedAnEntry) {
        this.hasThisPagePrintedAnEntry = hasThisPagePrintedAnEntry;
    }

    @Override
    public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
        // Returning false tells the image producer that no further updates are wanted.
        return false;
    }
}
