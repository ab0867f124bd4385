/*
 * Declares the IdentCnt table: an entity name and the last identifier number handed out for it,
 * keyed by a single index on Entity. Only the framework getters are defined, so reading or raising
 * the counter happens through inherited DataObject calls.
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
 * Entity. The last identifier given out per entity; TableCreator copies the old Identity table
 * into it.
 */
public final class DoIdent extends DataObject {

	public static final String TABLE_NAME = "IdentCnt";

	public static final AbstractAttribute[] attributes = {
		new VarcharAttribute("Entit\u00e4t", "Entity", 30),
		new NumericAttribute("Letzte vergebene Identnummer", "IdentNr")
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("Entity") }, 1)
	};

	public DoIdent() {
		this(Global.getInstance());
	}

	public DoIdent(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
