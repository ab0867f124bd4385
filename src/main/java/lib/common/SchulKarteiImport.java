/*
 * Reads pupils through LeserImport, requiring the columns ESTAT_ID, Nachname and Vorname and
 * mapping school-specific column names.
 */
package lib.common;

public class SchulKarteiImport extends LeserImport {

	public static final String schuelerMandatory[][] = {{"ESTAT_ID", "Nachname", "Vorname"}};

	public SchulKarteiImport (DesktopExtendedSessionResources esd) {
		super(esd);
		setPreferredDelimiter(new char[] {'|',';',','});
	}
	
	protected String[][] getSchuelerMandatory() {
		return schuelerMandatory;
	}

	/**
	 * ESTAT_ID, Schule and Konfession, matched ignoring case, go to their own pointer fields; any
	 * other name is handled by LeserImport.
	 */
	protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
		if (columnName.equalsIgnoreCase("ESTAT_ID")) {
			cp.colId = columnIndex;
		} else if (columnName.equalsIgnoreCase("Schule")) {
			cp.colInstitution = columnIndex;
		} else if (columnName.equalsIgnoreCase("Konfession")) {
			cp.colReligion = columnIndex;
		} else {
			super.setColumnIndex(columnName, columnIndex, cp);
		}
	}
}
