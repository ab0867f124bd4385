package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import java.sql.Connection;

import lib.common.Global;

/**
 * Reasons why a medium is not available. A positive Frist allows a special loan of that many days
 * despite the reason; 0 blocks the loan.
 */
public final class DoNichtVf extends DataObject {

	public static final String TABLE_NAME = "NichtVf";

	public static final AbstractAttribute[] attributes = {
		A.NICHTVF_NI,
		A.NICHTVF_BZ,
		A.FRIST
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.NICHTVF_NI) }, 1)
	};

	public DoNichtVf() {
		this(Global.getInstance());
	}

	public DoNichtVf(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoNichtVf(Connection connection) {
		super(connection);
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
