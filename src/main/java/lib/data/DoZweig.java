/*
 * Maps the Zweig table of school branches or profiles: an id, a description of at most 254
 * characters and a sort position, indexed by the id.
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
 * Entity. School branches / profiles, referenced by ZweigId of DoLeser and DoKata.
 */
public final class DoZweig extends DataObject {

	public static final String TABLE_NAME = "Zweig";

	/**
	 * The ZweigId here is the value that LoanDataObject compares between a catalogue or usage row
	 * and the reader when it picks the years of use.
	 */
	public static final AbstractAttribute[] attributes = {
		A.ZWEIGID,
		new VarcharAttribute("Bezeichnung Zweig / Profil", "ZweigBz", 254),
		A.SORTPOS
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.ZWEIGID) }, 1)
	};

	public DoZweig() {
		this(Global.getInstance());
	}

	public DoZweig(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
