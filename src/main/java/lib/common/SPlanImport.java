package lib.common;

/**
 * Reader import of the teachers from a timetable program's (SPlan) export. A teacher is
 * identified by the abbreviation ("Kürzel"). For teachers that are missing from the file but
 * still have loans, LeserImport does not offer to set the return date to yesterday.
 */
public class SPlanImport extends LeserImport {

	/** Columns an import file must contain. */
	public static final String[][] schuelerMandatory = { { "K\u00fcrzel", "Name", "Vorname" } };

	public SPlanImport(ExtendedSessionResources esd) {
		super(esd);
		// Delimiters tried in this order of preference.
		setPreferredDelimiter(new char[] { ';', '\t', ',', '|' });
	}

	@Override
	protected String[][] getSchuelerMandatory() {
		return schuelerMandatory;
	}

	/**
	 * The abbreviation is kept as such and is the external id of the teacher; other names go to
	 * LeserImport.
	 */
	@Override
	protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
		if (columnName.equalsIgnoreCase("K\u00fcrzel")) {
			cp.colKuerzel = columnIndex;
			cp.colId = columnIndex;
		} else {
			super.setColumnIndex(columnName, columnIndex, cp);
		}
	}
}
