/*
 * Plain holder of five column title strings, each with a matching getter and setter. Nothing is
 * validated or defaulted, so a title that was never set reads as null.
 */
package lib.common.catalogQuote.dto.mainTable;

/**
 * Column titles of the main table of a catalogue quote.
 */
public class MainTableHeaderTitles {

	/**
	 * Titles are kept exactly as given, so an empty string and null stay distinct.
	 */
	private String ean;
	private String title;
	private String quantity;
	private String unitPrice;
	private String price;

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
