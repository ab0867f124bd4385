/*
 * Caption strings for the sum table: five column headings, one for each value column, and three
 * captions for the total lines below the table. Each is stored and returned as given, and is null
 * until set; no localization or formatting happens here.
 */
package lib.common.catalogQuote.dto.SumTable;

/**
 * Column titles of the sum table and the titles of the sum lines below it.
 */
public class SumTableTitles {

	/**
	 * The five headings pair with the five value columns whose widths and X positions are kept in
	 * SumTableCellWidths and SumTablePositions, but nothing enforces that pairing.
	 */
	private String priceWithVatTitle;
	private String vatTitle;
	private String priceWithoutVatTitle;
	private String vatRateTitle;
	private String vatCodeTitle;
	/**
	 * These three captions cover the price without VAT, the VAT amount and the price with VAT, the
	 * same quantities as three column headings, for the lines under the table.
	 */
	private String priceWithoutVatUnderTableTitle;
	private String vatPriceUnderTableTitle;
	private String priceWithVatUnderTableTitle;

	public String getPriceWithVatTitle() {
		return priceWithVatTitle;
	}

	public void setPriceWithVatTitle(String priceWithVatTitle) {
		this.priceWithVatTitle = priceWithVatTitle;
	}

	public String getVatTitle() {
		return vatTitle;
	}

	public void setVatTitle(String vatTitle) {
		this.vatTitle = vatTitle;
	}

	public String getPriceWithoutVatTitle() {
		return priceWithoutVatTitle;
	}

	public void setPriceWithoutVatTitle(String priceWithoutVatTitle) {
		this.priceWithoutVatTitle = priceWithoutVatTitle;
	}

	public String getVatRateTitle() {
		return vatRateTitle;
	}

	public void setVatRateTitle(String vatRateTitle) {
		this.vatRateTitle = vatRateTitle;
	}

	public String getVatCodeTitle() {
		return vatCodeTitle;
	}

	public void setVatCodeTitle(String vatCodeTitle) {
		this.vatCodeTitle = vatCodeTitle;
	}

	public String getPriceWithoutVatUnderTableTitle() {
		return priceWithoutVatUnderTableTitle;
	}

	public void setPriceWithoutVatUnderTableTitle(String priceWithoutVatUnderTableTitle) {
		this.priceWithoutVatUnderTableTitle = priceWithoutVatUnderTableTitle;
	}

	public String getVatPriceUnderTableTitle() {
		return vatPriceUnderTableTitle;
	}

	public void setVatPriceUnderTableTitle(String vatPriceUnderTableTitle) {
		this.vatPriceUnderTableTitle = vatPriceUnderTableTitle;
	}

	public String getPriceWithVatUnderTableTitle() {
		return priceWithVatUnderTableTitle;
	}

	public void setPriceWithVatUnderTableTitle(String priceWithVatUnderTableTitle) {
		this.priceWithVatUnderTableTitle = priceWithVatUnderTableTitle;
	}
}
