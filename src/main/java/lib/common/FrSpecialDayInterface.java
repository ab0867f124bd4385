/*
 * Validates a list of special-day periods before they are kept. Each period that is not marked for
 * deletion must have its dates in order, span at most 364 days, and not touch any period of the
 * inverse day type, which getInverseDayList reads from the database. An implementer supplies the
 * two day types, the inverse window name, and the callbacks selectLine and setRemainingStatus.
 * Through these callbacks checkValues points at the first failing row and shows its message.
 */
package lib.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.data.A;
import lib.data.DoSpecialDay;
import lib.dto.SpecialDay;

public interface FrSpecialDayInterface {
	
    public abstract DoSpecialDay.SpecialDayType getTypeOfDay();

    public abstract DoSpecialDay.SpecialDayType getInverseTypeOfDay();

    public abstract String getInverseDayWindowName();

    public abstract List<SpecialDay> toSpecialDayList();

    public abstract void setRemainingStatus(String statusText);

    public abstract void selectLine(int rowNumber);

    /**
     * Reads only the start and end columns of rows whose type equals getInverseTypeOfDay, in query
     * order. Each row becomes a two-element array with the start at index 0 and the end at index
     * 1, the layout checkValues expects for its second argument. With no matching rows the list is
     * empty.
     */
    public default List<Date[]> getInverseDayList() {
	List<Date[]> inverseDayList = new ArrayList<Date[]>();
	DoSpecialDay doInverseDay = new DoSpecialDay();
	doInverseDay.ensureMetaDataIsAvailableForAllColumns();
	doInverseDay
		.select(A.SPECIAL_DAY_START.getFieldName() + ", " + A.SPECIAL_DAY_END.getFieldName(),
			A.SPECIAL_DAY_TYPE.getFieldName() + " = '"
			+ this.getInverseTypeOfDay().toString() + "'");
	while (doInverseDay.nextRow()) {
	    inverseDayList.add(new Date[] { doInverseDay.getDate(A.SPECIAL_DAY_START.getFieldName()),
		    doInverseDay.getDate(A.SPECIAL_DAY_END.getFieldName()) });
	}
	return inverseDayList;
    };
    
    enum OverlappingDate {
	DATE_IS_NOT_OVERLAPPING, BEGINNING_DATE_IS_OVERLAPPING, ENDING_DATE_IS_OVERLAPPING, DATE_IS_OVERLAPPING
    }

    /**
     * Stops at the first failing row: it selects that row, sets the status text and returns false.
     * It returns true only when every non-deleted row passes, which includes an empty list.
     */
    public default boolean checkValues(List<SpecialDay> currentDayList, List<Date[]> inverseDayList) {
	for (int i = 0; i < currentDayList.size(); i++) {
	    SpecialDay specialDay = currentDayList.get(i);
	    if (!specialDay.isToDelete) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// A missing date becomes empty text, so the message placeholders are still replaced.
		String dateBeginningStr = (specialDay.beginingDate == null) ? ""
			: dateFormat.format(specialDay.beginingDate);
		String dateEndingStr = (specialDay.endingDate == null) ? ""
			: dateFormat.format(specialDay.endingDate);
		// 1st test: order of the dates and length of the period
		if ((specialDay.beginingDate != null) && (specialDay.endingDate != null)) {
		    // Equal dates pass; only a start after the end fails. Rows with just one date skip
		    // both period checks.
		    if (specialDay.beginingDate.compareTo(specialDay.endingDate) > 0) {
			selectLine(i);
			setRemainingStatus(R.getString("Bis-Angabe_kleiner_als_Von-Angabe"));
			return false;
		    }
		    // 364 days in milliseconds
		    if (specialDay.endingDate.getTime() - specialDay.beginingDate.getTime() > 31449600000l) {
			// The span is the raw millisecond difference. So 1 Jan to 31 Dec of a non-leap year
			// (364 days) passes, while 1 Jan to 1 Jan of the next year (365 days) fails.
			selectLine(i);
			setRemainingStatus(R.getString("Zeitraum_zu_gross"));
			return false;
		    }
		}
		// 2nd test for overlapping inverse list (normal day - event day)
		OverlappingDate isOverlapping = OverlappingDate.DATE_IS_NOT_OVERLAPPING;
		// Placeholders only; both are overwritten whenever an overlap is found, and that is the
		// only case in which they are read.
		Date problematicBeginningDate = new Date();
		Date problematicEndingDate = null;
		// The loop condition ends the scan at the first overlapping inverse period, so the message
		// names that one.
		for (int j = 0; j < inverseDayList.size()
			&& isOverlapping == OverlappingDate.DATE_IS_NOT_OVERLAPPING; j++) {
		    isOverlapping = isOverlapping(specialDay.beginingDate, specialDay.endingDate,
			    inverseDayList.get(j)[0], inverseDayList.get(j)[1]);
		    if (isOverlapping != OverlappingDate.DATE_IS_NOT_OVERLAPPING) {
			problematicBeginningDate = inverseDayList.get(j)[0];
			problematicEndingDate = inverseDayList.get(j)[1];
		    }
		}
		if (isOverlapping != OverlappingDate.DATE_IS_NOT_OVERLAPPING) {
		    String message;
		    selectLine(i);
		    if (isOverlapping == OverlappingDate.BEGINNING_DATE_IS_OVERLAPPING) {
			message = R.getString("FrSpecialDays_beginningDateIsOverlapping").replace("{BEGIN_DATE}",
				dateBeginningStr);
		    } else {
			if (isOverlapping == OverlappingDate.ENDING_DATE_IS_OVERLAPPING) {
			    message = R.getString("FrSpecialDays_endingDateIsOverlapping").replace("{END_DATE}",
				    dateEndingStr);
			} else {
			    message = R.getString("FrSpecialDays_dateIsOverlapping").replace("{BEGIN_DATE}",
				    dateBeginningStr).replace("{END_DATE}", dateEndingStr);
			}
		    }
		    // {OVERLAPPING_DATE} gets the clashing period's start, plus the resource text "bis"
		    // and its end when it has one. These dates use Date.toString, not the yyyy-MM-dd
		    // format used for the row's own dates.
		    message = message.replace("{INV_SPEC_DAY}", getInverseDayWindowName()).replace("{OVERLAPPING_DATE}",
			    String.format("%s%s", problematicBeginningDate.toString(),
				    (problematicEndingDate == null) ? ""
					    : " " + R.getString("bis") + " " + problematicEndingDate));
		    setRemainingStatus(message);
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * Classifies how period A (the row) meets period B (an inverse period); a null end means a
     * single day. The first matching test wins. Equal starts, or A starting on B's end, give
     * BEGINNING. A ending on either end of B gives ENDING. A starting strictly inside B gives
     * BEGINNING, and A ending strictly inside B gives ENDING. Otherwise A spanning B gives
     * DATE_IS_OVERLAPPING. Equality compares exact milliseconds. Example: with B 5–7 March, A 1–6
     * March returns ENDING, while A 1–10 March fails all earlier tests and returns
     * DATE_IS_OVERLAPPING.
     */
    private OverlappingDate isOverlapping(Date beginningDateA, Date endingDateA, Date beginningDateB,
	    Date endingDateB) {
	// A period without a start never counts as overlapping, on either side.
	if ((beginningDateA == null)||(beginningDateB == null)) {
	    return OverlappingDate.DATE_IS_NOT_OVERLAPPING;
	} else {
	    if ((beginningDateA.equals(beginningDateB)) || ((endingDateB!=null) && beginningDateA.equals(endingDateB)))
	    {
		return OverlappingDate.BEGINNING_DATE_IS_OVERLAPPING;
	    } else {
		if ((endingDateA != null) && ((endingDateA.equals(beginningDateB) || endingDateA.equals(endingDateB)))) {
		    return OverlappingDate.ENDING_DATE_IS_OVERLAPPING;
		} else {
		    if ((endingDateB != null) && (beginningDateA.after(beginningDateB) && beginningDateA.before(endingDateB))) {
			return OverlappingDate.BEGINNING_DATE_IS_OVERLAPPING;
		    }
		}
	    }
	}
	if ((endingDateA != null) && (endingDateB != null) && (endingDateA.after(beginningDateB) && endingDateA.before(endingDateB))) {
	    return OverlappingDate.ENDING_DATE_IS_OVERLAPPING;
	} else {
	    // When B has no end its start stands in, so a single-day B lying strictly between A's
	    // dates is caught here.
	    if ((endingDateA != null) && (beginningDateA.before((endingDateB != null) ? endingDateB : beginningDateB) && endingDateA.after(beginningDateB))) {
		return OverlappingDate.DATE_IS_OVERLAPPING;
	    }

	}

	return OverlappingDate.DATE_IS_NOT_OVERLAPPING;
    }

}
