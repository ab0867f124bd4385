package lib.data;

/**
 * Data of one invoice to a reader: its number and booking reference, with the invoiced media.
 */
public class InvoiceData extends LetterData {

	public int invoiceNbr;
	public String buchungszeichen;
}
