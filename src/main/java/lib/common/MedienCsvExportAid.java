package lib.common;

import de.lorvatra.middle.CsvExportAid;

import lib.data.DoMedien;
import lib.data.DoNichtVf;
import lib.data.DoProjekt;
import lib.data.DoStandort;

/**
 * Writes the columns of the current copy of a DoMedien into a CSV line. Keys of other tables are
 * written as the description of the referenced row.
 */
public class MedienCsvExportAid extends CsvExportAid {

	private DoMedien doMedien;
	private DoNichtVf doNichtVf;
	private DoStandort doStandort;
	private DoProjekt doProjekt;

	public MedienCsvExportAid(DesktopExtendedSessionResources esr, DoMedien doMedien) {
		super(esr, doMedien);
		this.doMedien = doMedien;
		register(doNichtVf = new DoNichtVf(esr));
		register(doStandort = new DoStandort(esr));
		register(doProjekt = new DoProjekt(esr));
	}

	/**
	 * When a lookup finds nothing, an empty value keeps the column count unchanged.
	 */
	protected void addColumnValue(String columnName, StringBuffer line) {
		if ("NichtVfNi".equals(columnName)) {
			addValue(doNichtVf.load(doMedien.getInt(columnName)) ? doNichtVf.getText("NichtVfBz") : "", line);
		} else if ("StOrtNi".equals(columnName)) {
			addValue(doStandort.load(doMedien.getInt(columnName)) ? doStandort.getText("StOrtBz") : "", line);
		} else if ("ProjektNi".equals(columnName)) {
			addValue(doProjekt.load(doMedien.getInt(columnName)) ? doProjekt.getText("ProjektBz") : "", line);
		} else {
			super.addColumnValue(columnName, line);
		}
	}
}
