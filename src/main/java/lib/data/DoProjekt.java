/*
 * Maps the Projekt table with a numeric internal number and a description of up to 254 characters.
 * Unlike most tables here, both columns are declared locally and are not taken from A.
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
 * Entity. Projects that media can be assigned to through Medien.ProjektNi.
 */
public final class DoProjekt extends DataObject {

	public static final String TABLE_NAME = "Projekt";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Projekt, interne Nummer", "ProjektNi"),
		new VarcharAttribute("Bezeichnung Projekt", "ProjektBz", 254)
	};

	/**
	 * The index names its column by the string "ProjektNi", so this string must stay equal to the
	 * field name given to the NumericAttribute above. The two have to be renamed together, because
	 * nothing links them but the matching text.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("ProjektNi") }, 1)
	};

	public DoProjekt() {
		this(Global.getInstance());
	}

	public DoProjekt(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
