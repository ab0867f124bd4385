package lib.common.catalogQuote.dto;

import de.lorvatra.dataobj.Identifier;

/**
 * A catalogue entry offered for a quote: its identifier, EAN, title and the number of copies the
 * library has.
 */
public class CatalogQuoteTableDto {

	public Identifier identifier;
	public String EAN;
	public String title;
	public int availableQuantity;
}
