/*
 * Maps the Sperrung table of reader block reasons, a numbered list of descriptions of up to 60
 * characters. It adds one lookup by description, which runs a query, reads at most the first row
 * and closes the query again.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import lib.common.Global;

/**
 * Reasons for blocking a reader, referenced by Leser.SperrungNi.
 */
public final class DoSperrung extends DataObject {

	public static final String TABLE_NAME = "Sperrung";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Sperrgrund, interne Nummer", "SperrungNi"),
		new VarcharAttribute("Sperrgrund", "SperrungBz", 60)
	};

	/**
	 * The second index on SperrungBz covers the column that loadBySperrungBz filters on.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SperrungNi") }, 1),
		new Index(new IndexItem[] { new IndexItem("SperrungBz") }, 0)
	};

	public DoSperrung() {
		this(Global.getInstance());
	}

	public DoSperrung(DataObjectConstructionDetails dataObjectConstructionDetails) {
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

	/**
	 * Loads the first reason with exactly this description. Returns false when there is none.
	 */
	public boolean loadBySperrungBz(String sperrungBz) {
		// The lock spans select, nextRow and closeQuery because all three work on this object's
		// open query. Another thread using the same object in between could read or close a
		// different result.
		synchronized (this) {
			select(new WhereConditionForPrepStmts("SperrungBz", sperrungBz));
			// The outcome of nextRow is kept before closeQuery runs, so the return value still
			// tells whether a matching row was found after the query has been closed.
			boolean result = nextRow();
			closeQuery();
			return result;
		}
	}
}
