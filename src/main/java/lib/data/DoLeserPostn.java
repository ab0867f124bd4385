/*
 * Declares the LeserPostn table with the columns A.LESER_NI, A.POSTEN_KB and A.LES_POS_VAL. Its
 * two indices cover the same pair of columns in opposite order, so a lookup can start from either
 * the reader or the item.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import lib.common.Global;

/**
 * Standard invoice items per reader, with a one-character value.
 */
public final class DoLeserPostn extends DataObject {

	public static final String TABLE_NAME = "LeserPostn";

	public static final AbstractAttribute[] attributes = {
		A.LESER_NI,
		A.POSTEN_KB,
		A.LES_POS_VAL
	};

	/**
	 * The first index, with flag 1, is reader then item. The second, with flag 0, is item then
	 * reader.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem(A.POSTEN_KB) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.POSTEN_KB), new IndexItem(A.LESER_NI) }, 0)
	};

	public DoLeserPostn() {
		this(Global.getInstance());
	}

	public DoLeserPostn(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
