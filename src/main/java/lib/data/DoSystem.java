/*
 * Maps the Systematik table: one row per classification group, keyed by its id, with a description
 * of at most 254 characters. The getters return the static table name, attribute and index arrays,
 * so every instance shares one definition.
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
 * Entity. Classification groups, referenced by Katalog.SystemId; the OPAC shows their descriptions.
 */
public final class DoSystem extends DataObject {

	public static final String TABLE_NAME = "Systematik";

	public static final AbstractAttribute[] attributes = {
		A.SYSTEMID,
		new VarcharAttribute("Bezeichnung Systematikgruppe", "SystemBz", 254)
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.SYSTEMID) }, 1)
	};

	/**
	 * Builds the object on the application-wide Global instance as its construction details.
	 */
	public DoSystem() {
		this(Global.getInstance());
	}

	public DoSystem(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
