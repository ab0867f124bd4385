/*
 * Maps the Schlagwort table: a single varchar column of up to 254 characters that holds one catch
 * word per row and is also the column of its only index.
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
 * Entity. Catch words offered for cataloguing.
 */
public final class DoSchlagwort extends DataObject {

	public static final String TABLE_NAME = "Schlagwort";

	public static final AbstractAttribute[] attributes = {
		new VarcharAttribute("Schlagwort", "Schlagwort", 254)
	};

	/**
	 * The index names the column by the string "Schlagwort", which must stay equal to the field
	 * name in attributes.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("Schlagwort") }, 1)
	};

	public DoSchlagwort() {
		this(Global.getInstance());
	}

	public DoSchlagwort(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
