package lib.data;

import java.util.Vector;

/**
 * The invoices to write, one InvoiceData per reader.
 */
public class InvoiceBuffer extends LetterBuffer {

	public Vector<InvoiceData> data = new Vector<>();

	@Override
	protected int getReaderSize() {
		return data.size();
	}

	@Override
	protected LetterData getReader(int index) {
		return data.elementAt(index);
	}
}
