/*
 * Holds one Vector of wrapped text lines for each column of a catalogue quote row: EAN, title,
 * quantity, unit price and price. Each setter stores the given Vector itself, and each getter
 * returns that same reference, so a change made on either side is seen by the other. A vector that
 * was never set reads as null.
 */
package lib.common.catalogQuote.dto;

import java.util.Vector;

/**
 * The wrapped lines of each cell of one main table row of a catalogue quote.
 */
public class CatalogEntryVectorDto {

	/**
	 * The five vectors are independent, and nothing here keeps them at the same length.
	 */
	private Vector<String> eanStringVector;
	private Vector<String> titleStringVector;
	private Vector<String> quantityStringVector;
	private Vector<String> unitPriceStringVector;
	private Vector<String> priceStringVector;

	public Vector<String> getEanStringVector() {
		return eanStringVector;
	}

	public void setEanStringVector(Vector<String> eanStringVector) {
		this.eanStringVector = eanStringVector;
	}

	public Vector<String> getTitleStringVector() {
		return titleStringVector;
	}

	public void setTitleStringVector(Vector<String> titleStringVector) {
		this.titleStringVector = titleStringVector;
	}

	public Vector<String> getQuantityStringVector() {
		return quantityStringVector;
	}

	public void setQuantityStringVector(Vector<String> quantityStringVector) {
		this.quantityStringVector = quantityStringVector;
	}

	public Vector<String> getUnitPriceStringVector() {
		return unitPriceStringVector;
	}

	public void setUnitPriceStringVector(Vector<String> unitPriceStringVector) {
		this.unitPriceStringVector = unitPriceStringVector;
	}

	public Vector<String> getPriceStringVector() {
		return priceStringVector;
	}

	public void setPriceStringVector(Vector<String> priceStringVector) {
		this.priceStringVector = priceStringVector;
	}
}
