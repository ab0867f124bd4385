/*
 * Declares the Closed table to the data object framework: its name, four columns, and a single
 * index on ClosedNi, all returned by the three overriding getters. It adds no methods of its own,
 * so reading rows goes entirely through the inherited DataObject calls.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * The former table of closing days, read only to move its rows into DoSpecialDay.
 */
public final class DoClosed extends DataObject {

	public static final String TABLE_NAME = "Closed";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Schlie\u00dfung, interne Nummer", "ClosedNi"),
		new DateAttribute("Schlie\u00dfungsdatum", "DtClosed"),
		new DateAttribute("Schlie\u00dfungsdatum bis", "DtClosedTo"),
		new VarcharAttribute("Schlie\u00dfungsgrund", "ClosedBz", 60)
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("ClosedNi") }, 1)
	};

	/**
	 * Unlike DoAnwesend, there is no constructor that takes a Connection. Only the Global instance
	 * or explicit construction details can be used.
	 */
	public DoClosed() {
		this(Global.getInstance());
	}

	public DoClosed(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
