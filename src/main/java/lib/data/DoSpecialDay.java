package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lib.common.Global;

/**
 * Special days: periods in which the library is closed, and periods in which it is open outside
 * its regular opening days. An empty end means the period is the start day alone.
 */
public final class DoSpecialDay extends DataObject {

	/**
	 * The kind of a special day, stored by its name in SpecialDayType.
	 */
	public enum SpecialDayType {
		CLOSED, OPEN
	}

	public static final String TABLE_NAME = "SpecialDay";

	public static final AbstractAttribute[] attributes = {
		A.SPECIAL_DAY_NI,
		A.SPECIAL_DAY_START,
		A.SPECIAL_DAY_END,
		A.SPECIAL_DAY_DESCRIPTION,
		A.SPECIAL_DAY_TYPE
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.SPECIAL_DAY_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.SPECIAL_DAY_TYPE), new IndexItem(A.SPECIAL_DAY_START) }, 0)
	};

	public DoSpecialDay() {
		this(Global.getInstance());
	}

	public DoSpecialDay(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoSpecialDay(Connection connection) {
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
	 * All periods of the type as [start, end]; the end may be null.
	 */
	public List<Date[]> getPeriods(SpecialDayType type) {
		List<Date[]> periods = new ArrayList<Date[]>();
		synchronized (this) {
			WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(this);
			wc.append(A.SPECIAL_DAY_TYPE.getFieldName(), type.toString());
			select(wc);
			while (nextRow()) {
				periods.add(new Date[] { getDate(A.SPECIAL_DAY_START.getFieldName()), getDate(A.SPECIAL_DAY_END.getFieldName()) });
			}
			closeQuery();
		}
		return periods;
	}

	/**
	 * True if the day lies in one of the periods, both ends included; time of day is ignored.
	 */
	public static boolean contains(List<Date[]> periods, Date day) {
		int dayNumber = getDayNumber(day);
		for (Date[] period : periods) {
			if (period[0] != null && getDayNumber(period[0]) <= dayNumber
					&& dayNumber <= getDayNumber(period[1] != null ? period[1] : period[0])) {
				return true;
			}
		}
		return false;
	}

	/** The day as yyyymmdd, so that days compare as numbers. */
	private static int getDayNumber(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}
}
