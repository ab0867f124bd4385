/*
 * Maps the Zweigst table of branch libraries: a short-name key and a name of at most 60
 * characters, with one index over the key. The getters return the static arrays shared by every
 * instance.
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
 * Entity. Branch libraries, keyed by a three-character short name.
 */
public final class DoZweigst extends DataObject {

	public static final String TABLE_NAME = "Zweigst";

	public static final AbstractAttribute[] attributes = {
		A.ZWEIGST_KB,
		new VarcharAttribute("Bezeichnung der Zweigstelle", "ZweigstBz", 60)
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.ZWEIGST_KB) }, 1)
	};

	/**
	 * Uses the application-wide Global instance as its construction details; the second
	 * constructor takes any others.
	 */
	public DoZweigst() {
		this(Global.getInstance());
	}

	public DoZweigst(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
