package lib.data;

/**
 * Data of one invoice to a reader: its number and booking reference, with the invoiced media.
 */
public class InvoiceData extends LetterData {

	public int invoiceNbr;
	public String buchungszeichen;

	public InvoiceData() {
	}

	/** The invoice of the reader and media of a letter (e.g. a reminder); the media list is shared. */
	public InvoiceData(LetterData other) {
		super(other);
	}
}
