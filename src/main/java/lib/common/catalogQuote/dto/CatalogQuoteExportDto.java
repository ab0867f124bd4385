package lib.common.catalogQuote.dto;

import java.util.List;

/**
 * A catalogue quote (book order) to print: its number, the client's id and the ordered entries.
 * The entries are flagged as printed while the pages are laid out.
 */
public class CatalogQuoteExportDto {

	/** One ordered title: EAN, title, quantity and unit price. */
	public static class CatalogEntry {

		public final String ean;
		public final String title;
		public final int quantity;
		public final double unitPrice;
		private boolean entryPrinted;

		public CatalogEntry(String ean, String title, int quantity, double unitPrice) {
			this.ean = ean;
			this.title = title;
			this.quantity = quantity;
			this.unitPrice = unitPrice;
		}

		public void setEntryPrinted() {
			entryPrinted = true;
		}

		public boolean isEntryPrinted() {
			return entryPrinted;
		}
	}

	private final int quoteNumber;
	private final String cristalID;
	private final List<CatalogEntry> catalogEntries;

	public CatalogQuoteExportDto(int quoteNumber, String cristalID, List<CatalogEntry> catalogEntries) {
		this.quoteNumber = quoteNumber;
		this.cristalID = cristalID;
		this.catalogEntries = catalogEntries;
	}

	public int getQuoteNumber() {
		return quoteNumber;
	}

	public String getCristalID() {
		return cristalID;
	}

	public List<CatalogEntry> getCatalogEntries() {
		return catalogEntries;
	}
}
