package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.util.MustCalendar;

import java.sql.Connection;

import lib.common.Global;

/**
 * Loan history: DoAusl copies each loan here when it ends. In a history row Rueckgabe is the day
 * the medium came back. One row per return: a copy lent to and returned by one reader twice on one
 * day leaves two equal rows, so the key is not unique.
 */
public final class DoAuslHist extends DataObject {

	public static final String TABLE_NAME = "AuslHist";

	public static final AbstractAttribute[] attributes = {
		A.MEDIEN_NI,
		A.LESER_NI,
		new DateAttribute("Ausleihdatum", "AuslDatum"),
		new DateAttribute("R\u00fcckgabedatum", "Rueckgabe"),
		new NumericAttribute("Anzahl Verl\u00e4ngerung", "AnzVerl"),
		A.ERFASS_ANW
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MEDIEN_NI), new IndexItem(A.LESER_NI), new IndexItem("AuslDatum"), new IndexItem("Rueckgabe") }, Index.NON_UNIQUE_KEY),
		new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem("AuslDatum") }, 0)
	};

	public DoAuslHist() {
		this(Global.getInstance());
	}

	public DoAuslHist(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoAuslHist(Connection connection) {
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

	public void setReturnDateToday() {
		setDate("Rueckgabe", MustCalendar.getTodaySqlDate());
	}

	public boolean deleteAllForReader(int leserNi) {
		return deleteAll(new WhereConditionForPrepStmts(A.LESER_NI, leserNi));
	}

	public boolean deleteAllForMedia(int medienNi) {
		return deleteAll(new WhereConditionForPrepStmts(A.MEDIEN_NI, medienNi));
	}
}
