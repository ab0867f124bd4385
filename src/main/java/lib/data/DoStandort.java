/*
 * Maps the StandOrt table of locations, with STORTNI from A as the key, a description of up to 60
 * characters and SORTPOS.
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
 * Entity. Locations of media and loan groups, referenced by StOrtNi.
 */
public final class DoStandort extends DataObject {

	public static final String TABLE_NAME = "StandOrt";

	/**
	 * The key and the sort position are shared attribute objects from A, so their definitions live
	 * in A; only the description column is built here.
	 */
	public static final AbstractAttribute[] attributes = {
		A.STORTNI,
		new VarcharAttribute("Bezeichnung Standort", "StOrtBz", 60),
		A.SORTPOS
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.STORTNI) }, 1)
	};

	public DoStandort() {
		this(Global.getInstance());
	}

	public DoStandort(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
