/*
 * Maps the Reihe table, a numbered list of series names of up to 254 characters. Both columns are
 * declared locally.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * Entity. Series names offered for the Reihe field of catalogue entries.
 */
public final class DoReihe extends DataObject {

	public static final String TABLE_NAME = "Reihe";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Reihe, interne Nummer", "ReiheNi"),
		new VarcharAttribute("Reihe", "ReiheBz", 254)
	};

	/**
	 * Besides the index on the internal number, a second index on ReiheBz lets a series be looked
	 * up by its name. Both indexes refer to their columns by string, so these strings must match
	 * the field names in attributes.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("ReiheNi") }, 1),
		new Index(new IndexItem[] { new IndexItem("ReiheBz") }, 0)
	};

	public DoReihe() {
		this(Global.getInstance());
	}

	public DoReihe(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
