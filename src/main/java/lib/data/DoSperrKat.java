/*
 * Maps the SperrKat table of catalogue block reasons: an internal number, a description of at most
 * 60 characters, and FRIST, the same attribute object DoNichtVf uses for its special loan days. It
 * can be opened on the shared Global instance, on explicit construction details or on a Connection
 * chosen by the caller.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

/**
 * Reasons for blocking a catalogue entry. A positive Frist allows a special loan of that many days
 * despite the block; 0 blocks the loan.
 */
public final class DoSperrKat extends DataObject {

	public static final String TABLE_NAME = "SperrKat";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Sperrgrund Katalogisat, interne Nummer", "SperrKatNi"),
		new VarcharAttribute("Sperrgrund Katalogisat", "SperrKatBz", 60),
		A.FRIST
	};

	/**
	 * Only the internal number is indexed. Unlike DoSperrung, this table has no index on the
	 * description.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SperrKatNi") }, 1)
	};

	public DoSperrKat() {
		this(Global.getInstance());
	}

	public DoSperrKat(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoSperrKat(Connection connection) {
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
