/*
 * Maps the Religion table: a RELIGIONID key, a description of up to 254 characters and a SORTPOS
 * value. DoSprache, DoStandort and DoSchadCodes list the same SORTPOS attribute object.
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
 * Entity. Religions, referenced by ReligionId of DoLeser and DoKata.
 */
public final class DoReligion extends DataObject {

	public static final String TABLE_NAME = "Religion";

	/**
	 * The key and the sort position are attribute objects from A, so their field definitions are
	 * shared with the other classes that list them; only the description is built here.
	 */
	public static final AbstractAttribute[] attributes = {
		A.RELIGIONID,
		new VarcharAttribute("Bezeichnung Religion", "ReligionBz", 254),
		A.SORTPOS
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.RELIGIONID) }, 1)
	};

	public DoReligion() {
		this(Global.getInstance());
	}

	public DoReligion(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
