/*
 * Maps the RechMahn table, where each row ties an invoice number to a medium, a reader and a
 * reminder date. All four columns are shared attribute objects from A.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import lib.common.Global;

/**
 * Links an invoice number to the reminders of a loan it was written after.
 */
public final class DoRechMahn extends DataObject {

	public static final String TABLE_NAME = "RechMahn";

	public static final AbstractAttribute[] attributes = {
		A.RECHN_NR,
		A.MEDIEN_NI,
		A.LESER_NI,
		A.MAHNDATUM
	};

	/**
	 * The first index combines invoice number, medium and reminder date, so one invoice can link
	 * several reminders of the same medium as long as their dates differ. The second index, on
	 * reader and medium, lets the links of one reader and medium be found without knowing the
	 * invoice number.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.RECHN_NR), new IndexItem(A.MEDIEN_NI), new IndexItem(A.MAHNDATUM) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem(A.MEDIEN_NI) }, 0)
	};

	public DoRechMahn() {
		this(Global.getInstance());
	}

	public DoRechMahn(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}
}
