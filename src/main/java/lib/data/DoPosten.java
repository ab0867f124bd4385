/*
 * Maps the Posten table of standard invoice items, keyed by POSTEN_KB. DoRechnung lists the same
 * POSTEN_KB and PREIS attribute objects, so an invoice line can name a standard item and carry a
 * price in the same column form.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * Entity. Standard invoice items with their price.
 */
public final class DoPosten extends DataObject {

	public static final String TABLE_NAME = "Posten";

	/**
	 * Only the description is built here, as a varchar of at most 254 characters; the key and the
	 * price come from A.
	 */
	public static final AbstractAttribute[] attributes = {
		A.POSTEN_KB,
		new VarcharAttribute("Standard-Posten, Bezeichnung", "PostenBz", 254),
		A.PREIS
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.POSTEN_KB) }, 1)
	};

	public DoPosten() {
		this(Global.getInstance());
	}

	public DoPosten(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
