package lib.tasks.database;

import de.lorvatra.io.Logger;

import lib.data.A;
import lib.data.DoClosed;
import lib.data.DoSpecialDay;

/**
 * Database update to version 64: copies the closing days of the old Closed table into
 * SpecialDay as periods of type CLOSED. Needs the global IdManager for the new numbers.
 */
public class MigrateDoClosedToDoSpecialDays {

	public void migrateToV64() {
		DoClosed doClosed = new DoClosed();
		DoSpecialDay doSpecialDay = new DoSpecialDay();
		int counter = 0;
		doClosed.select("*");
		while (doClosed.nextRow()) {
			// Rows without a start day never closed anything and are left out.
			if (doClosed.getDate("DtClosed") != null) {
				doSpecialDay.newRowWithNextIdentifierAllocation();
				doSpecialDay.setDate(A.SPECIAL_DAY_START.getFieldName(), doClosed.getDate("DtClosed"));
				doSpecialDay.setDate(A.SPECIAL_DAY_END.getFieldName(), doClosed.getDate("DtClosedTo"));
				doSpecialDay.setText(A.SPECIAL_DAY_DESCRIPTION.getFieldName(), doClosed.getText("ClosedBz"));
				doSpecialDay.setText(A.SPECIAL_DAY_TYPE.getFieldName(), DoSpecialDay.SpecialDayType.CLOSED.toString());
				doSpecialDay.insert();
				counter++;
			}
		}
		doClosed.closeQuery();
		doClosed.free();
		doSpecialDay.free();
		Logger.getInstance().info(getClass(), counter + " closing days migrated to SpecialDay");
	}
}
