/*
 * Maps the Vormerkung reservation table and adds queries for it. loadFirst narrows to the earliest
 * reservation by VormerkDat. Three delete methods remove the reservations of a reader, of a
 * catalogue entry, or of one pair of both. Each delete builds a WhereConditionForPrepStmts and
 * hands it to the base deleteAll.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.TimestampAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;

import lib.common.Global;

/**
 * Reservations: one row per reader and catalogue entry, with the time of reservation and a
 * priority. Readers are served in the order of VormerkDat.
 */
public final class DoVormerkung extends DataObject {

	public static final String TABLE_NAME = "Vormerkung";

	public static final AbstractAttribute[] attributes = {
		A.KATALOG_NI,
		A.LESER_NI,
		new TimestampAttribute("Vormerkdatum", "VormerkDat"),
		new NumericAttribute("Priorit\u00e4t", "Prioritaet")
	};

	/**
	 * The first index runs over catalogue entry and reader, and the second over reader and
	 * reservation date, which fits listing a reader's reservations by date.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.KATALOG_NI), new IndexItem(A.LESER_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem("VormerkDat") }, 0)
	};

	public DoVormerkung() {
		this(Global.getInstance());
	}

	public DoVormerkung(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	/**
	 * Lets a caller pass its own JDBC connection, as LoanDataObject does for its helper objects.
	 */
	public DoVormerkung(Connection connection) {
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

	/** Loads the earliest matching reservation: the queue is served in the order of VormerkDat. */
	@Override
	public boolean loadFirst(WhereConditionForPrepStmts whereCondition) {
		return loadFirst(whereCondition, "VormerkDat");
	}

	/**
	 * Both values go into one condition, so only the reservations of this reader for this
	 * catalogue entry are deleted.
	 */
	public boolean deleteAll(int leserNi, int katalogNi) {
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
		wc.append(A.LESER_NI, leserNi);
		wc.append(A.KATALOG_NI, katalogNi);
		return deleteAll(wc);
	}

	public boolean deleteAllForReader(int leserNi) {
		return deleteAll(new WhereConditionForPrepStmts(A.LESER_NI, leserNi));
	}

	public boolean deleteAllForKatalog(int katalogNi) {
		return deleteAll(new WhereConditionForPrepStmts(A.KATALOG_NI, katalogNi));
	}
}
