/*
 * Keeps the float widths of the five sum table value texts exactly as the caller sets them, with 0
 * as the default; no measuring happens here.
 */
package lib.common.catalogQuote.dto.SumTable;

/**
 * Widths of the value texts of the sum table, which the column layout depends on.
 */
public class SumTableCellWidths {

	/**
	 * Each width is stored as given, with no check that it is positive or fits the table.
	 */
	private float priceWithVatWidth;
	private float vatWidth;
	private float priceWithoutVatWidth;
	private float vatRateWidth;
	private float vatCodeWidth;

	public float getPriceWithVatWidth() {
		return priceWithVatWidth;
	}

	public void setPriceWithVatWidth(float priceWithVatWidth) {
		this.priceWithVatWidth = priceWithVatWidth;
	}

	public float getVatWidth() {
		return vatWidth;
	}

	public void setVatWidth(float vatWidth) {
		this.vatWidth = vatWidth;
	}

	public float getPriceWithoutVatWidth() {
		return priceWithoutVatWidth;
	}

	public void setPriceWithoutVatWidth(float priceWithoutVatWidth) {
		this.priceWithoutVatWidth = priceWithoutVatWidth;
	}

	public void setVatRateWidth(float vatRateWidth) {
		this.vatRateWidth = vatRateWidth;
	}

	public void setVatCodeWidth(float vatCodeWidth) {
		this.vatCodeWidth = vatCodeWidth;
	}
}
