/*
 * Maps the ParamUser table, which holds a memo value for each pair of parameter id and user id. It
 * uses the same PaWert column definition as DoParam but adds BENUTZER_ID to both the columns and
 * the index.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;

import lib.common.Global;

/**
 * Entity. Parameter values stored per user.
 */
public final class DoParamUser extends DataObject {

	public static final String TABLE_NAME = "ParamUser";

	public static final AbstractAttribute[] attributes = {
		A.PARM_ID,
		A.BENUTZER_ID,
		new MemoAttribute("Parameterwert", "PaWert")
	};

	/**
	 * The index combines the parameter id and the user id in that order, so the same parameter id
	 * can occur in several rows as long as the user ids differ.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.PARM_ID), new IndexItem(A.BENUTZER_ID) }, 1)
	};

	public DoParamUser() {
		this(Global.getInstance());
	}

	public DoParamUser(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
