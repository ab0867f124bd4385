package lib.common.catalogQuote;

import de.lorvatra.io.Logger;
import de.lorvatra.wuic.GlobalInWuicStd;
import de.lorvatra.wuic.Rectangle;

import java.awt.Color;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import lib.common.AlignUtils;
import lib.common.FontAlign;
import lib.common.Parameter;
import lib.common.catalogQuote.dto.CatalogEntryVectorDto;
import lib.common.catalogQuote.dto.CatalogQuoteExportDto;
import lib.common.catalogQuote.dto.CompanyInformationDto;
import lib.common.catalogQuote.dto.PageIndexPositions;
import lib.common.catalogQuote.dto.PageIndexValues;
import lib.common.catalogQuote.dto.SumTable.SumTableCellWidths;
import lib.common.catalogQuote.dto.SumTable.SumTableMainDto;
import lib.common.catalogQuote.dto.SumTable.SumTablePositions;
import lib.common.catalogQuote.dto.SumTable.SumTableTitles;
import lib.common.catalogQuote.dto.SumTable.SumTableValues;
import lib.common.catalogQuote.dto.mainTable.MainTableHeaderTitles;
import lib.common.catalogQuote.dto.mainTable.MainTablePositions;
import lib.common.catalogQuote.dto.pageHeaderTable.PageHeaderTablePositionsDto;
import lib.common.catalogQuote.dto.pageHeaderTable.PageHeaderTableValues;
import lib.wui.FontWeight;
import lib.wui.SPFont;

/**
 * Lays out a printed quotation page by page: this class computes positions and text, and every
 * drawing call goes through the printing service. Instances hold per-print state in orderList and
 * pageDimensions, so one instance serves one document at a time.
 */
public class CatalogQuoteExport {
    private final CatalogQuoteExportService printingService;
    private CatalogQuoteExportDto orderList;

    //Shared Parameters
    private final float LOGO_WIDTH = 125f;
    private final float X_PADDING = 5f;
    private final float Y_PADDING = 5f;
    private final SPFont PLAIN_FONT = new SPFont(FontWeight.REGULAR, 9f);
    private final SPFont BOLD_FONT = new SPFont(FontWeight.BOLD, 9f);
    private final SPFont H1_FONT = new SPFont(FontWeight.BOLD, 12f);
    private Rectangle pageDimensions;

    /**
     * Initialise a new instance of our Class.
     *
     * @param printingService The printingService field contains all our printing functions.
     */
    public CatalogQuoteExport(CatalogQuoteExportService printingService) {
        // The service calls printpage back once per page. The callback is registered here, so the
        // service must exist before print is called and can't be swapped afterwards.
        this.printingService = printingService;
        this.printingService.setPrintPageCallback(this::printpage);
    }

    /**
     * Print a new document for the given order list.
     *
     * @param orderList List of books to print.
     * @return The result returned by the printing service.
     */
    public String print(CatalogQuoteExportDto orderList) {
        // printpage reads the order list from this field rather than from a parameter, so it has
        // to be stored before the service starts calling back.
        this.orderList = orderList;
        return this.printingService.print(orderList);
    }

    /**
     * The field HEADER_BACKGROUND_COLOR gives the Color we should use for headers.
     */
    private final Color HEADER_BACKGROUND_COLOR = Color.GRAY;


    /**
     * Return the quoteID number for our given parameters.
     * 
     * @param quoteNumber The current quotation quoteNumber.
     * @param cristalID   The Client's Cristal ID.
     */
    private String createQuoteID(int quoteNumber, String cristalID) {
        // Example: cristalID "ABC" and quoteNumber 12 give "PERPUS-ABC-12". A null cristalID is
        // formatted as "null" rather than failing.
        return String.format("PERPUS-%s-%d", cristalID, quoteNumber);
    }

    /**
     * Return the different strings to print for our page header table.
     *
     * @param quoteNumber  The current quotation quoteNumber.
     * @param cristalID The Client's Cristal ID.
     * @return A PageHeaderTableValues containing all our PageHeaderTable values.
     */
    private PageHeaderTableValues getPageHeaderTableValues(int quoteNumber, String cristalID) {
        PageHeaderTableValues pageHeaderTableValues = new PageHeaderTableValues();
        // A new SimpleDateFormat is created on each call, so no formatter instance is shared
        // between calls.
        DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        pageHeaderTableValues.setQuoteTitle("Kostenvoranschlag");
        pageHeaderTableValues.setQuoteDateTitle("Datum");
        pageHeaderTableValues.setClientIDTitle("Kunden-Nr.");
        // The client number shown comes from the global parameter store, not from the order list
        // passed to print.
        pageHeaderTableValues.setClientIDString(Parameter.getInstance().getValue(Parameter.CRISTAL_CLIENT_ID));

        pageHeaderTableValues.setQuoteID(createQuoteID(quoteNumber, cristalID));
        // The date is taken when each page is built, so every page shows the day that page was
        // printed.
        pageHeaderTableValues.setQuoteDate(simpleDateFormat.format(new Date()));

        pageHeaderTableValues.setSubjectTitle("Betreff");
        pageHeaderTableValues.setSubject("Buchbestellung");
        return pageHeaderTableValues;
    }

    /**
     * Create a few of the PageHeaderTable's positions from the given parameters.
     * The table's X and Y top position are given as parameters and we have to
     * calculate all the other positions.
     *
     * @param titles     PageHeaderTable's values to use.
     * @param yPosStart  Table's top Y position to use.
     * @param xPosStart  Table's top X position to use.
     * @return A PageHeaderTablePositions containing all our PageHeaderTable's positions.
     */
    private PageHeaderTablePositionsDto createPageHeaderTablePositionVariable(PageHeaderTableValues titles,
                                                                              float yPosStart,
                                                                              float xPosStart) {
        PageHeaderTablePositionsDto positions = new PageHeaderTablePositionsDto();

        //Table's top Y position is given as parameter and we have to define others
        positions.setTableTopYPos(yPosStart);
        // Rows are stacked downward from the top: first text line, first rule, second text, second
        // rule, third text, then the bottom. Each step depends on the previous one, so the order
        // of these assignments matters.
        positions.setFirstTextLineYPos(this.printingService.goDown(positions.getTableTopYPos(), BOLD_FONT.getFontSize(), 3));
        positions.setFirstLineYPos(this.printingService.goDown(positions.getFirstTextLineYPos(), Y_PADDING));
        positions.setSecondTextLineYPos(this.printingService.goDown(positions.getFirstLineYPos(), PLAIN_FONT.getFontSize(), Y_PADDING));
        positions.setSecondLineYPos(this.printingService.goDown(positions.getSecondTextLineYPos(), Y_PADDING));
        positions.setThirdTextLineYPos(this.printingService.goDown(positions.getSecondLineYPos(), BOLD_FONT.getFontSize(), Y_PADDING));
        positions.setTableBottomYPos(this.printingService.goDown(positions.getThirdTextLineYPos(), Y_PADDING));
        // The text under the table is placed a font height plus two paddings below the bottom
        // border, then raised by 2.
        positions.setTableBottomTextYPos(this.printingService.goUp(this.printingService.goDown(positions.getTableBottomYPos(), PLAIN_FONT.getFontSize(), 2 * Y_PADDING), 2));

        //Table's start X position is derived from the given parameter and we have to define others
        positions.setStartXPos(xPosStart + 2 * X_PADDING);
        positions.setClientIDXPos(positions.getStartXPos() + X_PADDING);
        positions.setQuoteXPos(positions.getClientIDXPos() + this.printingService.getStringWidth(H1_FONT, titles.getClientIDTitle()) + X_PADDING);
        positions.setDateXPos(positions.getQuoteXPos() + this.printingService.getStringWidth(H1_FONT, titles.getQuoteTitle()) + X_PADDING);
        positions.setSubjectTitleXPos(positions.getStartXPos() + X_PADDING);
        positions.setSubjectXPos(positions.getSubjectTitleXPos() + this.printingService.getStringWidth(H1_FONT, titles.getSubjectTitle()) + X_PADDING);
        // The date column gets a fixed 16 paddings (80) of width, whatever the date text measures.
        positions.setEndXPos(positions.getDateXPos() + 15 * X_PADDING + X_PADDING);

        return positions;
    }

    /**
     * Calculate and return a table's maximum Y position to use in case of page break.
     *
     * @param sumTableBorders Table's SumTable's dimensions.
     * @return Table's maximum Y position to use.
     */
    public float getMaxYForTable(Rectangle sumTableBorders) {
        // The main table must stop 20 units above the SumTable, so that rows never overlap it.
        int sumTableTopMargin = 20;

        return printingService.goUp(sumTableBorders.getTop(), sumTableTopMargin);
    }

    /**
     * We need to pregenerate the SumTable's dimensions so that if other table's content enter into the page footer zone, they can be cut before be displayed.
     *
     * @param pageFooterBorders Page footer's dimensions.
     * @return A Rectangle corresponding to the SumTable's dimensions.
     */
    public Rectangle pregenerateSumTableBorders(Rectangle pageFooterBorders) {
        Rectangle sumTableRectangle = new Rectangle();

        float sumTableHeaderHeight = BOLD_FONT.getFontSize() + 5; //SumTable's header's height.
        float sumTableContentHeight = PLAIN_FONT.getFontSize() + 5; //SumTable's content's height.
        float sumTableBottomTextHeight = (BOLD_FONT.getFontSize() + 2) * 3; //SumTable's 3 lines bottom text's height.
        int sumTableTextTopMargin = 10; //Space between the bottom text and the SumTable.

        sumTableRectangle.setHeight(sumTableHeaderHeight + sumTableContentHeight + sumTableTextTopMargin + sumTableBottomTextHeight); //Calculate the total height.

        int pageFooterTopMargin = 20;
        // Only the height and Y position are set here. X and width stay at the Rectangle defaults,
        // and callers read only the top.
        sumTableRectangle.setYPos(printingService.goUp(pageFooterBorders.getTop(), pageFooterTopMargin, sumTableRectangle.getHeight()));

        return sumTableRectangle;
    }

    /**
     * Return the different positions to use to print our main table.
     *
     * @param pageWidth          Page's width to use.
     * @param maxYForTable       MainTable's maximum Y position.
     * @param tableTopYPos MainTable's top Y position to use.
     * @return A MainTablePositions containing all our MainTable's positions.
     */
    private MainTablePositions getMainTablePositions(float pageWidth, float maxYForTable, float tableTopYPos) {
        MainTablePositions mainTablePositions = new MainTablePositions();

        // Column X positions are fixed offsets from the page's left margin, measured in X_PADDING
        // units (5). With EAN at x, the title starts at x+85.
        mainTablePositions.setEanXPos(pageDimensions.getLeft() - X_PADDING);
        mainTablePositions.setTableStartXPos(mainTablePositions.getEanXPos() - X_PADDING);
        // The table end mirrors the start across the page width, which keeps left and right
        // margins equal.
        mainTablePositions.setTableEndXPos(pageWidth - mainTablePositions.getTableStartXPos());
        mainTablePositions.setTitleXPos(mainTablePositions.getEanXPos() + 16 * X_PADDING + X_PADDING);
        // Right-hand columns are laid out from the table end leftwards. Price is 70 wide, unit
        // price 75 and quantity 45, so the title column takes whatever width remains.
        mainTablePositions.setPriceXPos(mainTablePositions.getTableEndXPos() - 14 * X_PADDING);
        mainTablePositions.setUnitPriceXPos(mainTablePositions.getPriceXPos() - 14 * X_PADDING - X_PADDING);
        mainTablePositions.setNeededQuantityXPos(mainTablePositions.getUnitPriceXPos() - 8 * X_PADDING - X_PADDING);

        mainTablePositions.setMaxYForTable(maxYForTable);
        mainTablePositions.setHeaderOverlineYPos(tableTopYPos);
        // The header is one bold line plus a padding above and below, 9+10 = 19 units tall. Its
        // text baseline sits one padding above the underline.
        mainTablePositions.setHeaderUnderlineYPos(this.printingService.goDown(mainTablePositions.getHeaderOverlineYPos(), BOLD_FONT.getFontSize() + 2 * Y_PADDING));
        mainTablePositions.setHeaderTextYPos(this.printingService.goUp(mainTablePositions.getHeaderUnderlineYPos(), Y_PADDING));

        return mainTablePositions;
    }

    /**
     * Return the strings to display on top of our main table column's.
     *
     * @return A MainTableHeaderTitles containing all our MainTable's header's
     * titles.
     */
    private MainTableHeaderTitles getMainTableHeaderTitles() {
        MainTableHeaderTitles mainTableHeaderTitles = new MainTableHeaderTitles();

        mainTableHeaderTitles.setEan("EAN");
        mainTableHeaderTitles.setTitle("Titel");
        mainTableHeaderTitles.setQuantity("Menge");
        mainTableHeaderTitles.setUnitPrice("Stückpreis");
        mainTableHeaderTitles.setPrice("Preis");

        return mainTableHeaderTitles;
    }

    /**
     * Format a price to use for printing operations.
     *
     * @param price Price to format.
     * @return Price formatted to use for printing operations.
     */
    private String formatPrice(double price) {
        // Uses the JVM default locale, so the decimal separator can be a comma or a point.
        // Example: 12.5 becomes "12.50 EUR" or "12,50 EUR".
        return String.format("%.2f EUR", price);
    }

    /**
     * Create and return a SumTableMainDto containing all our
     * SumTable's data.
     *
     * @param sum          The order's total price without VAT.
     * @param tableYPos SumTable's top Y position.
     * @return A SumTableMainDto containing all SumTable's data.
     */
    private SumTableMainDto buildSumTableMainDto(double sum, float tableYPos) {
        SumTableMainDto sumTableMainDto = new SumTableMainDto();

        //Initialise SumTable's titles
        SumTableTitles sumTableTitles = new SumTableTitles();

        sumTableTitles.setPriceWithVatTitle("Gesamt inkl. MwSt.");
        sumTableTitles.setVatTitle("MwSt.");
        sumTableTitles.setPriceWithoutVatTitle("Gesamt zzgl. MwSt.");
        sumTableTitles.setVatRateTitle("MwSt.-Satz");
        sumTableTitles.setVatCodeTitle("MwSt.-Code");

        sumTableTitles.setPriceWithoutVatUnderTableTitle("Gesamt zzgl. MwSt.:");
        sumTableTitles.setVatPriceUnderTableTitle("Mehrwertsteuer:");
        sumTableTitles.setPriceWithVatUnderTableTitle("Gesamt inkl. MwSt.:");

        //Initialise SumTable's values
        SumTableValues sumTableValues = new SumTableValues();

        // The VAT rate is fixed at 7 percent. Example: a sum of 100.00 gives VAT 7.00 and a total
        // of 107.00.
        sumTableValues.setVatRatePercentage(7);
        sumTableValues.setVatPrice(sum * sumTableValues.getVatRatePercentage() / 100);

        // These three are strings formatted once here. The bottom text reuses these strings,
        // except for the VAT line, which is formatted again from the raw value.
        sumTableValues.setPriceWithVat(formatPrice(sum + sumTableValues.getVatPrice()));
        sumTableValues.setVat(formatPrice(sumTableValues.getVatPrice()));
        sumTableValues.setPriceWithoutVat(formatPrice(sum));
        sumTableValues.setVatRate(String.format("%.2f", sumTableValues.getVatRatePercentage()) + " %");
        sumTableValues.setVatCode("4");

        //Calculate SumTable cell's widths
        SumTableCellWidths sumTableCellWidths = new SumTableCellWidths();
        // Cell widths are measured in a 7-point font. Values themselves are drawn in a different
        // size, so these widths only feed the column layout below.
        SPFont plainFont = PLAIN_FONT.deriveFont(7f);

        sumTableCellWidths.setPriceWithVatWidth(this.printingService.getStringWidth(plainFont, sumTableValues.getPriceWithVat()));
        sumTableCellWidths.setVatWidth(this.printingService.getStringWidth(plainFont, sumTableValues.getVat()));
        sumTableCellWidths.setPriceWithoutVatWidth(this.printingService.getStringWidth(plainFont, sumTableValues.getPriceWithoutVat()));
        sumTableCellWidths.setVatRateWidth(this.printingService.getStringWidth(plainFont, sumTableValues.getVatRate()));
        sumTableCellWidths.setVatCodeWidth(this.printingService.getStringWidth(plainFont, sumTableValues.getVatCode()));

        //Calculate SumTable's positions
        SumTablePositions sumTablePositions = new SumTablePositions();

        // The SumTable is laid out from its right edge leftwards. Each price column is at least 50
        // wide plus 10 padding. The rate and code columns are a fixed 55 each.
        sumTablePositions.setTableEndXPos((pageDimensions.getWidth() - pageDimensions.getLeft()) + X_PADDING);
        sumTablePositions.setPriceWithVatXPos(sumTablePositions.getTableEndXPos() - Math.max(sumTableCellWidths.getPriceWithVatWidth(), 50) - 2 * X_PADDING);
        sumTablePositions.setVatXPos(sumTablePositions.getPriceWithVatXPos() - Math.max(sumTableCellWidths.getVatWidth(), 50) - 2 * X_PADDING);
        sumTablePositions.setPriceWithoutVatXPos(sumTablePositions.getVatXPos() - Math.max(sumTableCellWidths.getPriceWithoutVatWidth(), 50) - 2 * X_PADDING);
        sumTablePositions.setVatRateXPos(sumTablePositions.getPriceWithoutVatXPos() - 10 * X_PADDING - X_PADDING);
        sumTablePositions.setVatCodeXPos(sumTablePositions.getVatRateXPos() - 10 * X_PADDING - X_PADDING);
        sumTablePositions.setTableStartXPos(sumTablePositions.getVatCodeXPos() - X_PADDING);

        // The header row starts 8 below the given Y. The value row follows the middle line. The
        // text baselines sit 8 below each row top.
        sumTablePositions.setTableStartYPos(this.printingService.goDown(tableYPos, 8));
        sumTablePositions.setTableMiddleLineYPos(this.printingService.goDown(sumTablePositions.getTableStartYPos(), 8, Y_PADDING));
        sumTablePositions.setTableEndYPos(this.printingService.goDown(sumTablePositions.getTableMiddleLineYPos(), 7, Y_PADDING));
        sumTablePositions.setFirstLineYPos(this.printingService.goDown(sumTablePositions.getTableStartYPos(), 8));
        sumTablePositions.setSecondLineYPos(this.printingService.goDown(sumTablePositions.getTableMiddleLineYPos(), 8));

        //Set the SumTableMainDto's values
        sumTableMainDto.setValues(sumTableValues);
        sumTableMainDto.setTitles(sumTableTitles);
        sumTableMainDto.setCellWidths(sumTableCellWidths);
        sumTableMainDto.setPositions(sumTablePositions);

        return sumTableMainDto;
    }

    /**
     * Calculate the different positions to use to display a page index.
     *
     * @param values Page index's values to use.
     * @return A PageIndexPositions containing all our PageIndex positions to use for printing operations.
     */
    private PageIndexPositions generatePageIndexPositions(PageIndexValues values) {
        PageIndexPositions positions = new PageIndexPositions();

        //Calculate page index's positions
        positions.setTableEndXPos(pageDimensions.getRight());
        // The box is as wide as the "Seite" title plus padding, right-aligned to the page's right
        // edge. The page number is drawn centered in the same width.
        positions.setPageStringXPos(positions.getTableEndXPos() - this.printingService.getStringWidth(PLAIN_FONT, values.getTitle()) - X_PADDING);

        positions.setTableStartXPos(positions.getPageStringXPos() - X_PADDING);
        positions.setTableStartYPos(pageDimensions.getTop());

        positions.setFirstTextLineYPos(this.printingService.goDown(positions.getTableStartYPos(), BOLD_FONT.getFontSize()));
        positions.setFirstLineYPos(this.printingService.goDown(positions.getFirstTextLineYPos(), Y_PADDING));
        // The second text line is stepped from the first text line, not from the rule between
        // them.
        positions.setSecondTextLineYPos(this.printingService.goDown(positions.getFirstTextLineYPos(), PLAIN_FONT.getFontSize()));

        positions.setTableEndYPos(this.printingService.goDown(positions.getSecondTextLineYPos(), Y_PADDING));

        return positions;
    }

    /**
     * Return the page index's values to use for printing operations.
     *
     * @return A PageIndexValues containing all our PageIndex values.
     */
    private PageIndexValues generatePageIndexValues() {
        PageIndexValues values = new PageIndexValues();

        values.setTitle("Seite");
        // The service's page index counts from zero, while the printed number counts from one.
        values.setPageIndex(this.printingService.getCurrentPageIndex() + 1);

        return values;
    }

    /**
     * Print the current page of the order list.
     *
     * @return Whether we should go to the next page or there are no more entries to print.
     */
    private PagePrintingResult printpage() {
        // initPage must run before any drawing or position query on the service, including the
        // lazy setup of pageDimensions below.
        this.printingService.initPage(); //Call the printing service initPage method before doing anything else

        // Page dimensions are computed only on the first page and reused for all later pages. The
        // left margin is 30 (25 + padding), and the top is 20 below the service's page top.
        if (pageDimensions == null) {
            pageDimensions = new Rectangle(25 + X_PADDING, this.printingService.goDown(this.printingService.getPageTopYPos(), Y_PADDING * 4), this.printingService.getPageWidth(), this.printingService.getPageHeight());
        }

        //Get the list of books to print
        List<CatalogQuoteExportDto.CatalogEntry> remainingBooks = this.printingService.getRemainingBooks(this.orderList, this.printingService.getCurrentPageIndex());

        //If there are no more entries to fill the table, don't print anything else
        if (remainingBooks.isEmpty()) {
            // An empty remainder ends the print job before anything is drawn on this page.
            return PagePrintingResult.NO_MORE_ENTRY;
        }

        //Print our logo
        Rectangle logoBorders = this.printLogo();

        //Get the page header table's values
        PageHeaderTableValues pageHeaderTableValues = this.getPageHeaderTableValues(this.orderList.getQuoteNumber(), this.orderList.getCristalID());

        //Create the header's table positions.
        PageHeaderTablePositionsDto headTabPosVar = this.createPageHeaderTablePositionVariable(pageHeaderTableValues, this.pageDimensions.getTop(), logoBorders.getXPos() + logoBorders.getWidth() + X_PADDING);

        //Print our header's table and get its dimensions
        Rectangle pageHeaderTableBorders = this.printPageHeaderTable(pageHeaderTableValues, headTabPosVar);

        //Print our Page's footer
        float companyInfoTopMargin = Y_PADDING * 4; //The top margin between the page header table and the company information for the first page.
        // The footer is drawn before the SumTable is sized, because its top is what the SumTable
        // and the row limit are measured from.
        Rectangle pageFooterBorders = this.printPageFooter();

        //Print our company information on the first page only and get its dimensions
        float additionalMargin = 0f; //AdditionalTop margin is used to be increase the top margin to avoid the company information to be displayed too close to the page header table.
        // Company information is printed only on the first page. Its height plus margin pushes the
        // main table down on that page only.
        if (this.printingService.getCurrentPageIndex() == 0) {
            float companyInfoYPos = printingService.goDown(pageHeaderTableBorders.getTop(), pageHeaderTableBorders.getHeight(), companyInfoTopMargin);
            Rectangle companyInfoBorders = this.printCompanyInformation(companyInfoYPos);

            additionalMargin += companyInfoBorders.getHeight() + companyInfoTopMargin; //Increase the top margin to avoid the company information to be displayed too close to the page header table.
        }

        //Pre-generate our SumTable's dimensions to not enter into our page footer area
        Rectangle sumTableBorders = this.pregenerateSumTableBorders(pageFooterBorders);

        //Define the position where a page break should occur if any.
        float maxYForTable = this.getMaxYForTable(sumTableBorders);

        //Calculate our table's Y position and print its header.
        float mainTableTopMargin = Y_PADDING * 4;

        // The main table starts below the header table, its bottom text, a 20 margin, any company
        // box space and one extra padding.
        float tableTopYPos = this.printingService.goDown(pageHeaderTableBorders.getTop(), pageHeaderTableBorders.getHeight(), mainTableTopMargin, additionalMargin, Y_PADDING);
        MainTablePositions mainTablePositions = this.getMainTablePositions(this.printingService.getPageWidth(), maxYForTable, tableTopYPos);
        this.printMainTableHeader(mainTablePositions, this.getMainTableHeaderTitles());

        //Print what needs to be printed and get the AreaBox corresponding to what's printed for that page
        Rectangle mainTableContentBorders = this.printMainTableRows(mainTablePositions, remainingBooks);

        //Calculate the next Y position to compare it to the maximum Y
        float mainTableBottomYPos = this.printingService.goDown(mainTableContentBorders.getTop(), mainTableContentBorders.getHeight());

        // The page index is drawn only when this page's rows reached the row limit or the page is
        // not the first. So a single-page quote has no index.
        if (this.printingService.isBelow(mainTableBottomYPos, maxYForTable) || this.printingService.getCurrentPageIndex() > 0) { //If the bottom of table's Y position is below the maximum Y position or we are not on the first page
            //Print our page index
            PageIndexValues values = generatePageIndexValues();
            PageIndexPositions positions = generatePageIndexPositions(values);

            this.printPageIndex(values, positions);

            // Check whether every entry in the orderList is already printed
            boolean areAllBooksPrinted = this.orderList.getCatalogEntries().stream().allMatch(catalogEntry -> catalogEntry.isEntryPrinted());

            // Reached only while some entries remain unprinted. The page then ends with price
            // information and no SumTable, and returns GO_NEXT_PAGE.
            if (!areAllBooksPrinted) { // If entries remain for later pages, display the price information only
                this.printPriceInformation(this.printingService.goDown(mainTableContentBorders.getTop(), mainTableContentBorders.getHeight(), Y_PADDING * 4), this.pageDimensions.getRight());

                //And that's it folks
                return PagePrintingResult.GO_NEXT_PAGE;
            }
        }

        // Everything from here on runs when the page's rows stayed above the limit on the first
        // page, or when no entries remain unprinted.
        float sumTableTopMargin = Y_PADDING * 2; //Margin between the last table and the SumTable.

        //Calculate the order's sum and print SumTable
        double sum = 0;
        // The sum covers every entry in the order, not just this page's rows. It is the net
        // amount, before VAT.
        for (CatalogQuoteExportDto.CatalogEntry entry : this.orderList.getCatalogEntries()) {
            sum += entry.quantity * entry.unitPrice;
        }

        Rectangle sumBorders = this.printSum(sum, this.printingService.goDown(mainTableContentBorders.getTop(), mainTableContentBorders.getHeight(), sumTableTopMargin));

        //Display the price information right below the SumTable
        this.printPriceInformation(sumBorders.getTop(), sumBorders.getXPos() - X_PADDING);

        // Always requests another page. Termination relies on the next call finding no remaining
        // books.
        return PagePrintingResult.GO_NEXT_PAGE;
    }

    /**
     * Print the page index in the top right corner.
     *
     * @param values    Page index's values to use.
     * @param positions Page index's positions to use.
     */
    private void printPageIndex(PageIndexValues values, PageIndexPositions positions) {
        this.printingService.setFont(PLAIN_FONT);

        //Print the title and the index on separate lines
        String pageTitle = "Seite";
        String pageIndexToDisplay = String.valueOf(values.getPageIndex());

        this.printingService.writeTextAtPos(positions.getPageStringXPos(),
                positions.getFirstTextLineYPos(),
                positions.getTableEndXPos() - X_PADDING - positions.getPageStringXPos(),
                pageTitle,
                BOLD_FONT,
                FontAlign.CENTER);
        this.printingService.writeTextAtPos(positions.getPageStringXPos(),
                positions.getSecondTextLineYPos(),
                positions.getTableEndXPos() - X_PADDING - positions.getPageStringXPos(),
                pageIndexToDisplay,
                BOLD_FONT,
                FontAlign.CENTER);

        //Print the dimensions of our page index
        this.printingService.drawRect(new Rectangle(positions.getTableStartXPos(),
                positions.getTableStartYPos(),
                positions.getTableEndXPos() - positions.getTableStartXPos(),
                Math.abs(positions.getTableStartYPos() - positions.getTableEndYPos())));

        // A zero-height rectangle draws the rule between the title and the number.
        this.printingService.drawRect(new Rectangle(positions.getTableStartXPos(),
                positions.getFirstLineYPos(),
                positions.getTableEndXPos() - positions.getTableStartXPos(),
                0));
    }

    /*
     *************************************************************************************************
     **********************************DIFFERENT DISPLAY METHODS******************************************
     *************************************************************************************************
     */
    /**
     * Display the company's logo on top of the page.
     *
     * @return Logo's bounding box's dimensions.
     */
    public Rectangle printLogo() {
        Rectangle logoBorders = new Rectangle();

        // When no logo path is found, an empty rectangle is returned. Header placement then starts
        // at that rectangle's X and width.
        String logoFilePath = GlobalInWuicStd.ImageLoader.getImagePath("ldeLogo.png");
        if (logoFilePath == null) {
            Logger.getInstance().error(getClass(), "Could not find the company's logo to print.");
            return logoBorders;
        }

        logoBorders.setXPos(pageDimensions.getLeft());
        logoBorders.setYPos(pageDimensions.getTop());

        float logoWidth = LOGO_WIDTH;
        ImageIcon logo = this.printingService.printImage(logoBorders.getXPos(), logoBorders.getTop(), logoWidth, new File(logoFilePath));
        // The height is derived from the icon's pixel size and the fixed 125 logo width.
        float logoHeight = logoWidth / logo.getIconWidth() * logo.getIconHeight();

        logoBorders.setWidth(logoWidth);
        logoBorders.setHeight(logoHeight);
        return logoBorders;
    }

    /**
     * Create a box containing essentials information to easily identify the request.
     *
     * @param pageHeaderTablePositionsData Page header table's positions to used.
     * @param values                       Page header table's values to print.
     * @return Page header table's bounding box's dimensions.
     */
    private Rectangle printPageHeaderTable(PageHeaderTableValues values, PageHeaderTablePositionsDto pageHeaderTablePositionsData) {
        Rectangle pageHeaderTableBorders = new Rectangle();

        //Print table's content
        this.printHeaderTableContent(pageHeaderTablePositionsData, values);

        //Draw the page header table's borders
        Rectangle headerTableBordersBorders = this.printPageHeaderTableBorders(pageHeaderTablePositionsData);

        //Print text under header table
        String underTableText = "Wenn Sie Fragen haben, wenden Sie sich bitte an Ihr Nordwind-Team - 0000 / 000 000";
        Rectangle headerTableBottomTextBorders = this.printPageHeaderTableBottomText(pageHeaderTablePositionsData, underTableText);

        //Calculate returned rectangle's dimensions
        pageHeaderTableBorders.setXPos((long) pageHeaderTablePositionsData.getStartXPos());
        pageHeaderTableBorders.setYPos((long) pageHeaderTablePositionsData.getTableTopYPos());

        pageHeaderTableBorders.setWidth(headerTableBordersBorders.getWidth());
        // The height covers the table, the gap down to its bottom text and that text's own height.
        pageHeaderTableBorders.setHeight(headerTableBordersBorders.getHeight() + Math.abs(pageHeaderTablePositionsData.getTableBottomYPos() - headerTableBottomTextBorders.getTop()) + headerTableBottomTextBorders.getHeight());
        return pageHeaderTableBorders;
    }

    /**
     * Print an unique page's footer for every pages of the document.
     *
     * @return Page's footer's bounding box's dimensions.
     */
    private Rectangle printPageFooter() {
        String firstLine = "BIC: XXXXDEXXXXX    USt-IDNr: DE000000000    IBAN: DE00 0000 0000 0000 0000 00";
        String secondLine = "Nordwind GmbH & Co. KG - Handelsregistereintrag: Musterstadt HRA 000000 Nordwind Verwaltungs GmbH - Handelsregistereintrag: Musterstadt HRB 000000";
        String thirdLine = "Tel: +49 (0) 0000 / 000 000 Mail: service@nordwind.example Site: www.nordwind.example";

        return printPageFooter(new String[]{firstLine, secondLine, thirdLine});
    }

    /**
     * Print company's information to identify the sender.
     *
     * @param companyInfoYPos Top Y position to use to print the company information.
     * @return Company's information's box dimensions.
     */
    private Rectangle printCompanyInformation(float companyInfoYPos) {
        //Company information
        CompanyInformationDto dto = new CompanyInformationDto();

        dto.setName("Nordwind GmbH & CO. KG");
        dto.setAddress("Musterstraße 1");
        dto.setCity("00000 Musterstadt");
        dto.setCountry("Deutschland");

        //The value of boxBorders.setYPos is given as parameter of the function because of the concatenation of the different print methods
        float maxInformationLength = Math.max(Math.max(Math.max(this.printingService.getStringWidth(PLAIN_FONT, dto.getName()),
                        this.printingService.getStringWidth(PLAIN_FONT, dto.getAddress())),
                this.printingService.getStringWidth(PLAIN_FONT, dto.getCity())),
                this.printingService.getStringWidth(PLAIN_FONT, dto.getCountry()));
        float interlineMargin = Y_PADDING / 2;

        //Print surrounding box
        Rectangle boxBorders = new Rectangle();
        boxBorders.setXPos(pageDimensions.getLeft());
        boxBorders.setYPos(companyInfoYPos);

        // Width is the longest of the four lines plus 30 units of padding.
        boxBorders.setWidth(maxInformationLength + 2 * X_PADDING + 4 * X_PADDING);
        // Four lines, each 9 + 2.5 tall, plus 5 padding top and bottom, give 56.
        boxBorders.setHeight((PLAIN_FONT.getFontSize() + interlineMargin) * 4 + X_PADDING * 2);

        //Print company information's content
        this.printCompanyInformationContent(boxBorders, dto, interlineMargin);

        this.printCompanyInformationBorders(boxBorders);

        return boxBorders;
    }

    /**
     * Display the table's header.
     * The colored rectangle created is used to display the table's header.
     *
     * @param positions    MainTable's positions to use.
     * @param titles MainTable's titles to use.
     */
    private void printMainTableHeader(MainTablePositions positions, MainTableHeaderTitles titles) {
        //Draw background's rectangle
        this.fillMainTableHeaderBackground(positions, this.HEADER_BACKGROUND_COLOR);

        //Draw header content
        this.printMainTableHeaderContent(positions, titles);

        //Draw the header table's borders
        this.printMainTableRowBorders(positions, positions.getHeaderUnderlineYPos(), positions.getHeaderOverlineYPos());
    }

    /**
     * Display some of or all the content of a product list.
     *
     * @param mainTablePositions MainTable's positions to use.
     * @param catalogEntries   Entry's list describing the product list.
     * @return A AreaBox corresponding to what we've printed for the given entries.
     */
    private Rectangle printMainTableRows(MainTablePositions mainTablePositions, List<CatalogQuoteExportDto.CatalogEntry> catalogEntries) {
        Rectangle mainTableBorders = new Rectangle();

        mainTableBorders.setWidth(mainTablePositions.getEanXPos() - mainTablePositions.getTableStartXPos());
        mainTableBorders.setXPos(mainTablePositions.getTableStartXPos());
        mainTableBorders.setYPos(mainTablePositions.getHeaderUnderlineYPos());

        //Initialise features defined outside the loop
        float overlineYPos = mainTablePositions.getHeaderUnderlineYPos();
        // Rows are drawn until one ends at or below the limit. The check runs after drawing, so
        // the row that crosses the limit is still printed and marked.
        boolean isTableYPosCorrect = true;

        //Display every entries except the ones over the page break if any
        for (CatalogQuoteExportDto.CatalogEntry catalogEntry : catalogEntries) {
            if (isTableYPosCorrect) {
                double price = catalogEntry.unitPrice * catalogEntry.quantity;

                //Create vector to print
                Vector<String> eanStringVector = this.printingService.wrap(catalogEntry.ean, mainTablePositions.getTitleXPos() - mainTablePositions.getEanXPos() - X_PADDING);
                Vector<String> titleStringVector = this.printingService.wrap(catalogEntry.title, mainTablePositions.getNeededQuantityXPos() - mainTablePositions.getTitleXPos() - X_PADDING);
                Vector<String> QuantityStringVector = this.printingService.wrap(String.valueOf(catalogEntry.quantity), mainTablePositions.getPriceXPos() - mainTablePositions.getNeededQuantityXPos() - X_PADDING);
                // The unit price is wrapped using the quantity-to-price span as its width.
                Vector<String> unitPriceStringVector = this.printingService.wrap(this.formatPrice(catalogEntry.unitPrice), mainTablePositions.getPriceXPos() - mainTablePositions.getNeededQuantityXPos() - X_PADDING);
                Vector<String> priceStringVector = this.printingService.wrap(this.formatPrice(price), mainTablePositions.getTableEndXPos() - mainTablePositions.getPriceXPos() - X_PADDING);

                CatalogEntryVectorDto catalogEntryVectorDto = new CatalogEntryVectorDto();
                catalogEntryVectorDto.setEanStringVector(eanStringVector);
                catalogEntryVectorDto.setTitleStringVector(titleStringVector);
                catalogEntryVectorDto.setQuantityStringVector(QuantityStringVector);
                catalogEntryVectorDto.setUnitPriceStringVector(unitPriceStringVector);
                catalogEntryVectorDto.setPriceStringVector(priceStringVector);

                //Find the vector with the biggest number of lines to print so that the content of every columns, even ones with less lines, can fit into the row
                int maxNumberOfLines = Math.max(Math.max(
                        Math.max(
                                Math.max(
                                        catalogEntryVectorDto.getEanStringVector().size(),
                                        catalogEntryVectorDto.getTitleStringVector().size()),
                                catalogEntryVectorDto.getQuantityStringVector().size()),
                        catalogEntryVectorDto.getUnitPriceStringVector().size()),
                        catalogEntryVectorDto.getPriceStringVector().size());

                //Calculate the number of lines needed to print this entry
                float underlineYPos = this.printingService.goDown(overlineYPos, 2 * 3, maxNumberOfLines * (PLAIN_FONT.getFontSize() + 2));

                //Display the text
                this.printMainTableRowContent(mainTablePositions, catalogEntryVectorDto, this.printingService.goDown(overlineYPos, PLAIN_FONT.getFontSize(), 2));

                //Display the dimensions
                this.printMainTableRowBorders(mainTablePositions, underlineYPos, overlineYPos);

                //Update our area box
                mainTableBorders.setHeight(mainTableBorders.getHeight() + Math.abs(underlineYPos - overlineYPos));

                //Prepare for the next loop after updating our area box
                overlineYPos = underlineYPos;
                // Marking is what later pages and the all-printed check in printpage rely on. It
                // happens only for rows actually drawn.
                catalogEntry.setEntryPrinted();

                //Update our boolean one last time
                isTableYPosCorrect = this.printingService.isAbove(underlineYPos, mainTablePositions.getMaxYForTable());
            }
        }

        //Return our area box representing the content we just printed
        return mainTableBorders;
    }

    /**
     * Display the SumTable.
     *
     * @param sum      The order's total price without VAT.
     * @param tableYPos SumTable's top Y position.
     * @return SumTable's bounding box's dimensions.
     */
    private Rectangle printSum(double sum, float tableYPos) {
        Rectangle sumTableBorders = new Rectangle();

        //Generate the SumTable's dto
        SumTableMainDto sumTableMainDto = this.buildSumTableMainDto(sum, tableYPos);

        //Print SumTable structure
        this.printSumTable(sumTableMainDto);

        //Print bottom text under SumTable and get its bounding box dimensions
        Rectangle bottomTextBorders = this.printSumTableBottomText(sumTableMainDto.getPositions(), sumTableMainDto.getTitles(), sumTableMainDto.getValues());

        //Calculate returned rectangle's dimensions
        sumTableBorders.setXPos(sumTableMainDto.getPositions().getTableStartXPos());
        sumTableBorders.setYPos(sumTableMainDto.getPositions().getTableStartYPos());
        sumTableBorders.setWidth(sumTableMainDto.getPositions().getTableEndXPos() - sumTableMainDto.getPositions().getTableStartXPos());
        // The height combines the table rows and the height of the text below them.
        sumTableBorders.setHeight(sumTableMainDto.getPositions().getTableEndYPos() - sumTableMainDto.getPositions().getTableStartYPos() + bottomTextBorders.getHeight());

        return sumTableBorders;
    }

    /**
     * Display some information regarding the prices.
     *
     * @param yPos         Y position to use when we'll write on the document.
     * @param rightEndXPos Right end X position of the text.
     */
    private void printPriceInformation(float yPos, float rightEndXPos) {
        String priceInformation = "* Die angezeigten Preise stammen aus den in Perpustakaan hinterlegten Angaben und können daher von den tatsächlich zu zahlenden Preisen abweichen. Sämtliche Preisangaben erfolgen zuzüglich der gesetzlichen Mehrwertsteuer.";

        //Use a smaller font size so that more text can fit into the given width
        float startXPos = this.pageDimensions.getLeft();
        // The note uses a 6-point font, 3 below plain, so the long disclaimer fits in fewer lines.
        float fontSize = PLAIN_FONT.getFontSize() - 3f;
        SPFont plainFont = PLAIN_FONT.deriveFont(fontSize);

        this.printingService.setFont(plainFont);

        Vector<String> wrappedLines = this.printingService.wrap(priceInformation, rightEndXPos - startXPos - X_PADDING, plainFont);
        Rectangle priceInformationBorders = this.printPriceInformation(startXPos, yPos, wrappedLines, fontSize);
        priceInformationBorders.setWidth(rightEndXPos - startXPos);
    }


    /*
     *************************************************************************************************
     ****************************************HELPER METHODS******************************************
     *************************************************************************************************
     */
    /**
     * Display and return page header table's bounding box's dimensions for the given positions.
     *
     * @param positions Page header table's positions to use.
     * @return Page header table's bounding box's dimensions.
     */
    private Rectangle printPageHeaderTableBorders(PageHeaderTablePositionsDto positions) {
        Rectangle borderBorders = new Rectangle();

        //Draw page header table box
        this.printingService.setLineColor(Color.BLACK);

        //Draw each inner individual box
        this.printingService.drawRect(new Rectangle(positions.getStartXPos(),
                positions.getTableTopYPos(),
                positions.getEndXPos() - positions.getStartXPos(),
                Math.abs(positions.getTableTopYPos() - positions.getTableBottomYPos())));

        this.printingService.drawRect(new Rectangle(positions.getStartXPos() - 1,
                printingService.goUp(positions.getTableTopYPos(), 1),
                positions.getEndXPos() - positions.getStartXPos() + 2,
                Math.abs(positions.getTableTopYPos() - positions.getTableBottomYPos()) + 2));

        this.printingService.drawRect(new Rectangle(positions.getStartXPos(),
                positions.getSecondLineYPos(),
                positions.getEndXPos() - positions.getStartXPos(),
                Math.abs(positions.getSecondLineYPos() - positions.getTableBottomYPos())));

        this.printingService.drawRect(new Rectangle(positions.getStartXPos() - 1,
                printingService.goUp(positions.getSecondLineYPos(), 1),
                positions.getEndXPos() - positions.getStartXPos() + 2,
                Math.abs(positions.getSecondLineYPos() - positions.getTableBottomYPos()) + 2));

        this.printingService.drawRect(new Rectangle(positions.getQuoteXPos(),
                positions.getTableTopYPos(),
                positions.getDateXPos() - positions.getQuoteXPos(),
                Math.abs(positions.getTableTopYPos() - positions.getSecondLineYPos())));

        this.printingService.drawRect(new Rectangle(positions.getSubjectXPos(),
                positions.getSecondLineYPos(),
                0,
                Math.abs(positions.getSecondLineYPos() - positions.getTableBottomYPos())));

        this.printingService.drawRect(new Rectangle(positions.getStartXPos(),
                printingService.goDown(positions.getFirstLineYPos(), 3),
                positions.getEndXPos() - positions.getStartXPos(),
                0));

        //Calculate returned rectangle's dimensions
        borderBorders.setXPos(positions.getStartXPos());
        borderBorders.setYPos(positions.getTableTopYPos());

        borderBorders.setWidth(positions.getEndXPos() - positions.getStartXPos());
        borderBorders.setHeight(Math.abs(positions.getTableTopYPos() - positions.getTableBottomYPos()));

        return borderBorders;
    }

    /**
     * Print the page's footer using the given parameters.
     * This method contains the algorithm used to print our page's footer on every pages.
     *
     * @param pageFooterLines Page's footer's strings to print.
     * @return Page's footer's bounding box's dimensions.
     */
    private Rectangle printPageFooter(String[] pageFooterLines) {
        Rectangle pageFooterBorders = new Rectangle();

        //Calculate the footer's starting Y position from the page's bottom
        float plain6FontHeight = PLAIN_FONT.getFontSize() - 2;
        float localY = printingService.goUp(printingService.goDown(pageDimensions.getTop(),
                pageDimensions.getHeight()),
                plain6FontHeight * 3,
                Y_PADDING * 9);

        pageFooterBorders.setXPos(pageDimensions.getLeft());
        float footerBottomYPos = printingService.goDown(localY,
                plain6FontHeight);
        pageFooterBorders.setWidth(pageDimensions.getWidth());

        //Wrap pages footer text
        this.printingService.setFont(PLAIN_FONT.deriveFont(7f));
        // The two upper lines use 7 points and the contact line 6. Each is wrapped to the full
        // page width.
        Vector<String> firstLineVector = this.printingService.wrap(pageFooterLines[0], pageDimensions.getWidth(), PLAIN_FONT.deriveFont(7f));
        Vector<String> secondLineVector = this.printingService.wrap(pageFooterLines[1], pageDimensions.getWidth(), PLAIN_FONT.deriveFont(7f));

        this.printingService.setFont(PLAIN_FONT.deriveFont(6f));
        Vector<String> thirdLineVector = this.printingService.wrap(pageFooterLines[2], pageDimensions.getWidth(), PLAIN_FONT.deriveFont(6f));

        //Print page footer
        localY = printPageFooterLine(PLAIN_FONT.deriveFont(6f), localY, thirdLineVector);
        localY = printPageFooterLine(PLAIN_FONT.deriveFont(7f), localY, secondLineVector);
        localY = printPageFooterLine(PLAIN_FONT.deriveFont(7f), localY, firstLineVector);
        pageFooterBorders.setYPos(localY);

        // The computed height is the absolute difference between the top, above the topmost
        // footer line, and the bottom below the lowest footer line.
        pageFooterBorders.setHeight(Math.abs(footerBottomYPos - pageFooterBorders.getTop()));

        return pageFooterBorders;
    }

    /**
     * Print the price information's wrapped lines.
     *
     * @param startXPos       Start X position to use when we'll write on the document.
     * @param yPos            Y position to use when we'll write on the document.
     * @param wrappedLines    Lines to print.
     * @param fontSize        Font size to use when we'll write on the document.
     * @return Price information's box's dimension.
     */
    private Rectangle printPriceInformation(float startXPos, float yPos, Vector<String> wrappedLines, float fontSize) {
        Rectangle priceInformationBorders = new Rectangle();
        float maxXPos = startXPos;

        this.printingService.setFont(PLAIN_FONT.deriveFont(fontSize));

        for (int i = 0; i < wrappedLines.size(); i++) {
            String line = wrappedLines.get(i);

            this.printingService.writeTextAtPos(startXPos,
                    this.printingService.goDown(yPos, (fontSize + 1) * i),
                    line);

            //Calculate the price information's box dimensions
            maxXPos = Math.max(maxXPos, this.printingService.getStringWidth(PLAIN_FONT.deriveFont(fontSize), line));
        }

        priceInformationBorders.setXPos(startXPos);
        priceInformationBorders.setYPos(yPos);
        priceInformationBorders.setWidth(maxXPos);
        priceInformationBorders.setHeight(wrappedLines.size() * (PLAIN_FONT.getFontSize() + 1));

        return priceInformationBorders;
    }

    /**
     * Display the bottom text located right below the page header table.
     *
     * @param pageHeaderTablePositionsData Page header table's positions to use.
     * @param underTableText               Under header table's text to print.
     * @return Bottom text's box's dimensions.
     */
    private Rectangle printPageHeaderTableBottomText(PageHeaderTablePositionsDto pageHeaderTablePositionsData, String underTableText) {
        Rectangle bottomTextBorders = new Rectangle();

        //Initialise returned rectangle's first variable
        bottomTextBorders.setXPos(pageHeaderTablePositionsData.getStartXPos());
        bottomTextBorders.setYPos(pageHeaderTablePositionsData.getTableBottomTextYPos());

        bottomTextBorders.setWidth(pageHeaderTablePositionsData.getEndXPos() - pageHeaderTablePositionsData.getStartXPos());

        //Write centered text
        float fontSize = PLAIN_FONT.getFontSize() - 2;
        SPFont plainFont = PLAIN_FONT.deriveFont(fontSize);

        this.printingService.setFont(plainFont);
        Vector<String> underTableTextLines = this.printingService.wrap(underTableText, pageHeaderTablePositionsData.getEndXPos() - pageHeaderTablePositionsData.getStartXPos(), plainFont);

        float underTableLocalYPos = bottomTextBorders.getTop();
        for (String line : underTableTextLines) {
            this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getStartXPos(),
                    underTableLocalYPos,
                    pageHeaderTablePositionsData.getEndXPos() - pageHeaderTablePositionsData.getStartXPos(),
                    line,
                    plainFont,
                    FontAlign.CENTER);

            // Each wrapped line of the under-table text is placed 9 below the previous one.
            underTableLocalYPos = this.printingService.goDown(underTableLocalYPos, 3 * 3);
        }

        //Finish initializing returned rectangle's last variable
        bottomTextBorders.setHeight(Math.abs(bottomTextBorders.getTop() - underTableLocalYPos));

        return bottomTextBorders;
    }

    /**
     * Display the given SummTable.
     *
     * @param sumTableMainDto SumTable's content to display and bounding box's dimensions to return.
     */
    private void printSumTable(SumTableMainDto sumTableMainDto) {
        //Draw SumTable's header background
        this.fillSumTableHeaderBackground(sumTableMainDto.getPositions(), this.HEADER_BACKGROUND_COLOR);

        //Write SumTable's content
        this.printSumTableTitles(sumTableMainDto.getPositions(), sumTableMainDto.getTitles());
        this.printSumTableValues(sumTableMainDto.getPositions(), sumTableMainDto.getValues());

        //Draw the SumTable's borders
        this.printSumTableBorders(sumTableMainDto.getPositions());
    }

    /**
     * Display the header's table inner content.
     *
     * @param pageHeaderTablePositionsData Page header table's positions to use.
     * @param values                       Page header table's values to print.
     */
    private void printHeaderTableContent(PageHeaderTablePositionsDto pageHeaderTablePositionsData, PageHeaderTableValues values) {
        //Draw table's titles.
        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getStartXPos(),
                pageHeaderTablePositionsData.getFirstTextLineYPos(),
                pageHeaderTablePositionsData.getQuoteXPos() - pageHeaderTablePositionsData.getStartXPos(),
                values.getClientIDTitle(),
                H1_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getQuoteXPos(),
                pageHeaderTablePositionsData.getFirstTextLineYPos(),
                pageHeaderTablePositionsData.getDateXPos() - pageHeaderTablePositionsData.getQuoteXPos(),
                values.getQuoteTitle(),
                H1_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getDateXPos(),
                pageHeaderTablePositionsData.getFirstTextLineYPos(),
                pageHeaderTablePositionsData.getEndXPos() - pageHeaderTablePositionsData.getDateXPos(),
                values.getQuoteDateTitle(),
                H1_FONT,
                FontAlign.CENTER);

        //Draw values.
        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getStartXPos(),
                pageHeaderTablePositionsData.getSecondTextLineYPos(),
                pageHeaderTablePositionsData.getQuoteXPos() - pageHeaderTablePositionsData.getStartXPos(),
                values.getClientIDString(),
                PLAIN_FONT,
                FontAlign.CENTER);

        //To handle very large IDs
        SPFont secondColumnFont = new SPFont(PLAIN_FONT.getWeight(),
                this.printingService.sizeToUseToFitTextInSpace(PLAIN_FONT,
                        values.getQuoteID(),
                        pageHeaderTablePositionsData.getDateXPos() - pageHeaderTablePositionsData.getQuoteXPos() - X_PADDING / 2));

        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getQuoteXPos(),
                pageHeaderTablePositionsData.getSecondTextLineYPos(),
                pageHeaderTablePositionsData.getDateXPos() - pageHeaderTablePositionsData.getQuoteXPos(),
                values.getQuoteID(),
                secondColumnFont,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getDateXPos(),
                pageHeaderTablePositionsData.getSecondTextLineYPos(),
                pageHeaderTablePositionsData.getEndXPos() - pageHeaderTablePositionsData.getDateXPos(),
                values.getQuoteDate(),
                PLAIN_FONT,
                FontAlign.CENTER);

        //Write subject
        this.printingService.setFont(BOLD_FONT);
        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getStartXPos(),
                pageHeaderTablePositionsData.getThirdTextLineYPos(),
                pageHeaderTablePositionsData.getSubjectXPos() - pageHeaderTablePositionsData.getStartXPos(),
                values.getSubjectTitle(),
                BOLD_FONT,
                FontAlign.CENTER);

        // The subject value is drawn left-aligned in the current font, the bold font set just
        // above.
        this.printingService.writeTextAtPos(pageHeaderTablePositionsData.getSubjectXPos() + X_PADDING,
                pageHeaderTablePositionsData.getThirdTextLineYPos(),
                values.getSubject());
    }

    /**
     * Print a single page's footer's line.
     *
     * @param font       Font to use when we'll write on the document.
     * @param localY     Y position to use when we'll write on the document.
     * @param lineVector Wrapped lines to print.
     * @return Updated Y variable.
     */
    private float printPageFooterLine(SPFont font, float localY, Vector<String> lineVector) {
        this.printingService.setFont(font);
        for (String line : lineVector) {
            // Footer lines are centered across the full page width, starting at x = 0 rather than
            // at the left margin.
            this.printingService.writeTextAtPos(0,
                    localY,
                    pageDimensions.getWidth(),
                    line,
                    font,
                    FontAlign.CENTER);

            // Moves up by the font size, so later calls draw the footer's lines from bottom to
            // top.
            localY = this.printingService.goUp(localY, font.getFontSize());
        }
        return localY;
    }

    /**
     * Display the surrounding box for the company information.
     *
     * @param boxBorders Corresponding Box's dimensions.
     */
    private void printCompanyInformationBorders(Rectangle boxBorders) {
        this.printingService.drawRect(boxBorders);
    }

    /**
     * Display the company information.
     *
     * @param boxBorders       Box's dimensions
     * @param values           Company information to print.
     * @param interlineMargin  Interline margin to use when we'll write on the document.
     */
    private void printCompanyInformationContent(Rectangle boxBorders, CompanyInformationDto values, float interlineMargin) {
        this.printingService.setFont(PLAIN_FONT);

        // The first line is placed a font height plus one padding below the box top, then each
        // following line 11.5 lower.
        float localY = this.printingService.goDown(boxBorders.getTop(), PLAIN_FONT.getFontSize(), X_PADDING);
        float xPos = boxBorders.getXPos() + X_PADDING;

        this.printingService.writeTextAtPos(xPos,
                localY,
                values.getName());

        localY = this.printingService.goDown(localY, PLAIN_FONT.getFontSize() + interlineMargin);
        this.printingService.writeTextAtPos(xPos,
                localY,
                values.getAddress());

        localY = this.printingService.goDown(localY, PLAIN_FONT.getFontSize() + interlineMargin);
        this.printingService.writeTextAtPos(xPos,
                localY,
                values.getCity());

        localY = this.printingService.goDown(localY, PLAIN_FONT.getFontSize() + interlineMargin);
        this.printingService.writeTextAtPos(xPos,
                localY,
                values.getCountry());
    }

    /**
     * Display the table's header's content.
     *
     * @param mainTablePositions MainTable's positions to use.
     * @param titles       MainTable's titles to display.
     */
    private void printMainTableHeaderContent(MainTablePositions mainTablePositions, MainTableHeaderTitles titles) {
        this.printingService.writeTextAtPos(mainTablePositions.getEanXPos(),
                mainTablePositions.getHeaderTextYPos(),
                mainTablePositions.getTitleXPos() - mainTablePositions.getEanXPos(),
                titles.getEan(),
                BOLD_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(mainTablePositions.getTitleXPos(),
                mainTablePositions.getHeaderTextYPos(),
                mainTablePositions.getNeededQuantityXPos() - mainTablePositions.getTitleXPos(),
                titles.getTitle(),
                BOLD_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(mainTablePositions.getNeededQuantityXPos(),
                mainTablePositions.getHeaderTextYPos(),
                mainTablePositions.getUnitPriceXPos() - mainTablePositions.getNeededQuantityXPos(),
                titles.getQuantity(),
                BOLD_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(mainTablePositions.getUnitPriceXPos(),
                mainTablePositions.getHeaderTextYPos(),
                mainTablePositions.getPriceXPos() - mainTablePositions.getUnitPriceXPos(),
                titles.getUnitPrice(),
                BOLD_FONT,
                FontAlign.CENTER);

        this.printingService.writeTextAtPos(mainTablePositions.getPriceXPos(),
                mainTablePositions.getHeaderTextYPos(),
                mainTablePositions.getTableEndXPos() - mainTablePositions.getPriceXPos(),
                titles.getPrice(),
                BOLD_FONT,
                FontAlign.CENTER);
    }

    /**
     * Fill the table header's background.
     *
     * @param positions   MainTable's positions to use.
     * @param backgroundColor Table's header background's color.
     */
    private void fillMainTableHeaderBackground(MainTablePositions positions, Color backgroundColor) {
        this.printingService.fillRect(new Rectangle(positions.getTableStartXPos(),
                        positions.getHeaderOverlineYPos(),
                        positions.getTableEndXPos() - positions.getTableStartXPos(),
                        Math.abs(positions.getHeaderOverlineYPos() - positions.getHeaderUnderlineYPos())),
                backgroundColor);
    }

    /**
     * Display some of the MainTable's row's content.
     *
     * @param mainTablePositions   MainTable's positions to use.
     * @param catalogEntryVector Line of text to display for a given product.
     * @param rowYPos              Y position to use for writing text.
     */
    private void printMainTableRowContent(MainTablePositions mainTablePositions, CatalogEntryVectorDto catalogEntryVector, float rowYPos) {
        this.printingService.setFont(PLAIN_FONT);

        this.printCellContent(rowYPos, catalogEntryVector.getEanStringVector(), mainTablePositions.getEanXPos(), false, PLAIN_FONT);

        this.printCellContent(rowYPos, catalogEntryVector.getTitleStringVector(), mainTablePositions.getTitleXPos() + X_PADDING, false, PLAIN_FONT);

        // Numeric cells are passed their right edge, one padding inside the column border, and
        // right-aligned.
        this.printCellContent(rowYPos, catalogEntryVector.getQuantityStringVector(), mainTablePositions.getUnitPriceXPos() - X_PADDING, true, PLAIN_FONT);

        this.printCellContent(rowYPos, catalogEntryVector.getUnitPriceStringVector(), mainTablePositions.getPriceXPos() - X_PADDING, true, PLAIN_FONT);

        this.printCellContent(rowYPos, catalogEntryVector.getPriceStringVector(), mainTablePositions.getTableEndXPos() - X_PADDING, true, PLAIN_FONT);

        // Tells the service that this page holds at least one entry.
        this.printingService.setHasThisPagePrintedAnEntry(true);
    }

    /**
     * Display a cell's inner content for the MainTable.
     *
     * @param rowYPos Row's top Y position.
     * @param stringVector  Lines to use for printing operations
     * @param xPos    MainTable's top X position.
     * @param rightAlign Does the cell needs to be aligned to the right?
     * @param font    Font to use when we'll write on the document.
     */
    private void printCellContent(float rowYPos, Vector<String> stringVector, float xPos, boolean rightAlign, SPFont font) {
        for (int i = 0; i < stringVector.size(); i++) {
            float lineXPos = xPos;
            String text = stringVector.get(i);

            if (rightAlign) { //Calculate the aligned text's X position
                lineXPos = AlignUtils.getRightAlignStartPoint(this.printingService.getStringWidth(font, text), xPos);
            }

            this.printingService.writeTextAtPos(lineXPos,
                    this.printingService.goDown(rowYPos, i * font.getFontSize()),
                    text);
        }
    }

    /**
     * Display a table's row dimensions.
     *
     * @param positions     MainTable's positions to use.
     * @param underlineYPos Bottom Y position to use when drawing the box's dimensions.
     * @param overlineYPos  Top Y position to use when drawing the box's dimensions.
     */
    private void printMainTableRowBorders(MainTablePositions positions, float underlineYPos, float overlineYPos) {

        this.printingService.drawRect(new Rectangle(positions.getTableStartXPos(),
                overlineYPos,
                positions.getTitleXPos() - positions.getTableStartXPos(),
                Math.abs(overlineYPos - underlineYPos)));

        this.printingService.drawRect(new Rectangle(positions.getTitleXPos(),
                overlineYPos,
                positions.getNeededQuantityXPos() - positions.getTitleXPos(),
                Math.abs(overlineYPos - underlineYPos)));

        this.printingService.drawRect(new Rectangle(positions.getNeededQuantityXPos(),
                overlineYPos,
                positions.getUnitPriceXPos() - positions.getNeededQuantityXPos(),
                Math.abs(overlineYPos - underlineYPos)));

        this.printingService.drawRect(new Rectangle(positions.getUnitPriceXPos(),
                overlineYPos,
                positions.getPriceXPos() - positions.getUnitPriceXPos(),
                Math.abs(overlineYPos - underlineYPos)));

        this.printingService.drawRect(new Rectangle(positions.getPriceXPos(),
                overlineYPos,
                positions.getTableEndXPos() - positions.getPriceXPos(),
                Math.abs(overlineYPos - underlineYPos)));

    }

    /**
     * Draw the SumTable's header's rectangle.
     *
     * @param positions            SumTable's positions to use.
     * @param headerBackgroundColor SumTable's header's background's color.
     */
    private void fillSumTableHeaderBackground(SumTablePositions positions, Color headerBackgroundColor) {
        this.printingService.fillRect(new Rectangle(positions.getTableStartXPos(),
                        positions.getTableStartYPos(),
                        positions.getTableEndXPos() - positions.getTableStartXPos(),
                        Math.abs(positions.getTableStartYPos() - positions.getTableMiddleLineYPos())),
                headerBackgroundColor);
    }

    /**
     * Display the SumTable's columns's tiles.
     *
     * @param positions SumTable's positions to use.
     * @param titles    SumTable's titles to display.
     */
    private void printSumTableTitles(SumTablePositions positions, SumTableTitles titles) {
        //Initialise a font to be able to recalculate its size
        SPFont titleFont = BOLD_FONT.deriveFont(this.printingService.sizeToUseToFitTextInSpace(BOLD_FONT, titles.getVatCodeTitle(), positions.getVatRateXPos() - positions.getVatCodeXPos()));

        this.printingService.writeTextAtPos(positions.getVatCodeXPos(),
                positions.getFirstLineYPos(),
                positions.getVatRateXPos() - positions.getVatCodeXPos() - X_PADDING,
                titles.getVatCodeTitle(),
                titleFont,
                FontAlign.CENTER);

        titleFont.setSize(this.printingService.sizeToUseToFitTextInSpace(BOLD_FONT, titles.getVatRateTitle(), positions.getPriceWithoutVatXPos() - positions.getVatRateXPos()));
        this.printingService.writeTextAtPos(positions.getVatRateXPos(),
                positions.getFirstLineYPos(),
                positions.getPriceWithoutVatXPos() - positions.getVatRateXPos(),
                titles.getVatRateTitle(),
                titleFont,
                FontAlign.CENTER);

        titleFont.setSize(this.printingService.sizeToUseToFitTextInSpace(BOLD_FONT, titles.getPriceWithoutVatTitle(), positions.getVatXPos() - positions.getPriceWithoutVatXPos()));
        this.printingService.writeTextAtPos(positions.getPriceWithoutVatXPos(),
                positions.getFirstLineYPos(),
                positions.getVatXPos() - positions.getPriceWithoutVatXPos(),
                titles.getPriceWithoutVatTitle(),
                titleFont,
                FontAlign.CENTER);

        titleFont.setSize(this.printingService.sizeToUseToFitTextInSpace(BOLD_FONT, titles.getVatTitle(), positions.getPriceWithVatXPos() - positions.getVatXPos()));
        this.printingService.writeTextAtPos(positions.getVatXPos(),
                positions.getFirstLineYPos(),
                positions.getPriceWithVatXPos() - positions.getVatXPos(),
                titles.getVatTitle(),
                titleFont,
                FontAlign.CENTER);

        titleFont.setSize(this.printingService.sizeToUseToFitTextInSpace(BOLD_FONT, titles.getPriceWithVatTitle(), positions.getTableEndXPos() - positions.getPriceWithVatXPos()));
        this.printingService.writeTextAtPos(positions.getPriceWithVatXPos(),
                positions.getFirstLineYPos(),
                positions.getTableEndXPos() - positions.getPriceWithVatXPos(),
                titles.getPriceWithVatTitle(),
                titleFont,
                FontAlign.CENTER);
    }

    /**
     * Display the SumTable's columns's values.
     *
     * @param positions The positions to use when we'll write on the document.
     * @param values    The values to write in our SumTable's columns.
     */
    private void printSumTableValues(SumTablePositions positions, SumTableValues values) {
        this.printingService.setFont(PLAIN_FONT.deriveFont(PLAIN_FONT.getFontSize() - 2));

        this.printingService.writeTextAtPos(positions.getVatCodeXPos(),
                positions.getSecondLineYPos(),
                values.getVatCode());

        this.printingService.writeTextAtPos(positions.getVatRateXPos() + X_PADDING,
                positions.getSecondLineYPos(),
                values.getVatRate());

        this.printingService.writeTextAtPos(positions.getPriceWithoutVatXPos() + X_PADDING,
                positions.getSecondLineYPos(),
                values.getPriceWithoutVat());

        this.printingService.writeTextAtPos(positions.getVatXPos() + X_PADDING,
                positions.getSecondLineYPos(),
                values.getVat());

        this.printingService.writeTextAtPos(positions.getPriceWithVatXPos() + X_PADDING,
                positions.getSecondLineYPos(),
                values.getPriceWithVat());
    }

    /**
     * Display the borders of both SumTable's rows.
     *
     * @param positions The SumTable's positions to use.
     */
    private void printSumTableBorders(SumTablePositions positions) {
        // Heights are absolute values, so they are independent of which direction goDown moves on
        // the page.
        float firstRowHeight = Math.abs(positions.getTableStartYPos() - positions.getTableMiddleLineYPos());
        float secondRowHeight = Math.abs(positions.getTableMiddleLineYPos() - positions.getTableEndYPos());

        this.printSumTableRowBorders(positions, firstRowHeight, positions.getTableStartYPos());
        this.printSumTableRowBorders(positions, secondRowHeight, positions.getTableMiddleLineYPos());
    }

    /**
     * Display dimensions for a single row of the SumTable.
     *
     * @param positions The positions to use when we'll write on the document.
     * @param rowHeight Row's height.
     * @param topYPos   Row's top Y position.
     */
    private void printSumTableRowBorders(SumTablePositions positions, float rowHeight, float topYPos) {
        this.printingService.setLineColor(Color.BLACK);

        this.printingService.drawRect(new Rectangle(positions.getTableStartXPos(),
                topYPos,
                positions.getVatRateXPos() - positions.getTableStartXPos(),
                rowHeight));

        this.printingService.drawRect(new Rectangle(positions.getVatRateXPos(),
                topYPos,
                positions.getPriceWithoutVatXPos() - positions.getVatRateXPos(),
                rowHeight));

        this.printingService.drawRect(new Rectangle(positions.getPriceWithoutVatXPos(),
                topYPos,
                positions.getVatXPos() - positions.getPriceWithoutVatXPos(),
                rowHeight));

        this.printingService.drawRect(new Rectangle(positions.getVatXPos(),
                topYPos,
                positions.getPriceWithVatXPos() - positions.getVatXPos(),
                rowHeight));

        this.printingService.drawRect(new Rectangle(positions.getPriceWithVatXPos(),
                topYPos,
                positions.getTableEndXPos() - positions.getPriceWithVatXPos(),
                rowHeight));

    }

    /**
     * Display the SumTable's 3 lines of text right below the SumTable.
     *
     * @param positions The SumTable's positions to use.
     * @param titles    The titles to print beside the prices.
     * @param values    The values to use in our SumTable's columns.
     * @return Bottom text's bounding box's dimensions.
     */
    private Rectangle printSumTableBottomText(SumTablePositions positions, SumTableTitles titles, SumTableValues values) {
        Rectangle bottomTextBorders = new Rectangle();

        // The bottom text uses 11 points, 2 larger than bold. The line step equals that size.
        float fontHeight = BOLD_FONT.getFontSize() + 2;
        SPFont font = BOLD_FONT.deriveFont(fontHeight);

        this.printingService.setFont(font);

        //Last SumTable's Y position is given as a parameter and we have to define others
        bottomTextBorders.setYPos(this.printingService.goDown(positions.getTableEndYPos(), 5, fontHeight));
        float firstLineYPos = this.printingService.goDown(bottomTextBorders.getTop(), fontHeight);
        float secondLineYPos = this.printingService.goDown(firstLineYPos, fontHeight);
        float thirdLineYPos = this.printingService.goDown(firstLineYPos, fontHeight * 2);

        //And display everything
        float priceWithoutVatWidth = this.printingService.getStringWidth(font, values.getPriceWithoutVat());
        float vatWidth = this.printingService.getStringWidth(font, values.getVat());
        float priceWithVatWidth = this.printingService.getStringWidth(font, values.getPriceWithVat());

        float widestPriceLength = Math.max(Math.max(priceWithoutVatWidth, vatWidth), priceWithVatWidth);

        //Calculate the beginning of the titles side by side the prices and right align the prices based on the widest one
        float titlesEndXPos = positions.getTableEndXPos() - widestPriceLength - 5;
        float priceWithoutVatTitleXPos = AlignUtils.getRightAlignStartPoint(this.printingService.getStringWidth(font, titles.getPriceWithoutVatUnderTableTitle()), titlesEndXPos);
        float vatPriceTitleXPos = AlignUtils.getRightAlignStartPoint(this.printingService.getStringWidth(font, titles.getVatPriceUnderTableTitle()), titlesEndXPos);
        float priceWithVatTitleXPos = AlignUtils.getRightAlignStartPoint(this.printingService.getStringWidth(font, titles.getPriceWithVatUnderTableTitle()), titlesEndXPos);

        //Display titles
        this.printingService.writeTextAtPos(priceWithoutVatTitleXPos, firstLineYPos, titles.getPriceWithoutVatUnderTableTitle());
        this.printingService.writeTextAtPos(vatPriceTitleXPos, secondLineYPos, titles.getVatPriceUnderTableTitle());
        this.printingService.writeTextAtPos(priceWithVatTitleXPos, thirdLineYPos, titles.getPriceWithVatUnderTableTitle());

        //Display prices
        this.printingService.writeTextAtPos(positions.getTableEndXPos(), firstLineYPos, 0, values.getPriceWithoutVat(), font, FontAlign.RIGHT);
        // The VAT value is formatted again from the raw number, not taken from the stored string.
        this.printingService.writeTextAtPos(positions.getTableEndXPos(), secondLineYPos, 0, this.formatPrice(values.getVatPrice()), font, FontAlign.RIGHT);
        this.printingService.writeTextAtPos(positions.getTableEndXPos(), thirdLineYPos, 0, values.getPriceWithVat(), font, FontAlign.RIGHT);

        //Finish our returned rectangle's dimensions
        bottomTextBorders.setXPos(Math.min(Math.min(priceWithoutVatTitleXPos, vatPriceTitleXPos), priceWithVatTitleXPos));
        bottomTextBorders.setWidth(positions.getTableEndXPos() - bottomTextBorders.getXPos());
        bottomTextBorders.setHeight(bottomTextBorders.getTop() - thirdLineYPos);

        return bottomTextBorders;
    }

}
