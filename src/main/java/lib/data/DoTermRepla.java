/*
 * Maps the TermRepla table of term pairs: each original term of at most 254 characters with its
 * replacement. Rows are found by the term through the single index over Begriff.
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
 * Term replacements: a term of the program's texts and the term the library wants to see
 * instead.
 */
public class DoTermRepla extends DataObject {

	public static final String TABLE_NAME = "TermRepla";

	/**
	 * Begriff is the column DoTermReplaCached reads into its term set, so it has to stay the key
	 * of the index below.
	 */
	public static final AbstractAttribute[] attributes = {
		new VarcharAttribute("Begriff", "Begriff", 254),
		new VarcharAttribute("Ersatzbegriff", "Ersatz", 254)
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("Begriff") }, 1)
	};

	public DoTermRepla() {
		this(Global.getInstance());
	}

	public DoTermRepla(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
