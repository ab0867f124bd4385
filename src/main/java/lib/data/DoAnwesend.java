/*
 * Maps the Anwesend table for the data object framework, giving its name, four columns and two
 * indices through the getters the base class calls. deleteAllForReader selects one reader's rows
 * and deletes them one at a time while stepping through the query.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.TimeAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;

import lib.common.Global;

/**
 * Attendance: one row per visit of a reader, with date and time.
 */
public final class DoAnwesend extends DataObject {

	public static final String TABLE_NAME = "Anwesend";

	public static final AbstractAttribute[] attributes = {
		A.ANWESEND_NI,
		A.LESER_NI,
		new DateAttribute("Anwesenheitsdatum", "AnwDatum"),
		new TimeAttribute("Anwesenheitszeit", "AnwZeit")
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.ANWESEND_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem("AnwDatum") }, 0)
	};

	/**
	 * Delegates with Global.getInstance() as the argument.
	 */
	public DoAnwesend() {
		this(Global.getInstance());
	}

	public DoAnwesend(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoAnwesend(Connection connection) {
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

	/**
	 * Returns true only if every delete succeeded. With no matching rows it stays true. The
	 * non-short-circuit &= still calls delete() on the rows after a failure.
	 */
	public boolean deleteAllForReader(int leserNi) {
		boolean result = true;
		// The lock covers select through closeQuery because the open query and current row belong
		// to this object. Another thread using the object in between would move the cursor.
		synchronized (this) {
			select(new WhereConditionForPrepStmts(A.LESER_NI, leserNi));
			while (nextRow()) {
				result &= delete();
			}
			closeQuery();
		}
		return result;
	}
}
