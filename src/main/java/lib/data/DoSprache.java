/*
 * Maps the Sprache table of catalogue languages: an internal number, a description of up to 60
 * characters and the shared SORTPOS column.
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
 * Entity. Languages of catalogue entries, referenced by Katalog.SpracheNi.
 */
public final class DoSprache extends DataObject {

	public static final String TABLE_NAME = "Sprache";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Sprache, interne Nummer", "SpracheNi"),
		new VarcharAttribute("Bezeichnung Sprache", "SpracheBz", 60),
		A.SORTPOS
	};

	/**
	 * Only the internal number is indexed, named by the string "SpracheNi", which must match the
	 * field name of the NumericAttribute above. The sort position has no index.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SpracheNi") }, 1)
	};

	public DoSprache() {
		this(Global.getInstance());
	}

	public DoSprache(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
