package lib.common;

/**
 * Reader import from a text export of the NRW school administration (SchILD-NRW). Its column
 * names are mostly known to LeserImport; the surname may carry a '#' suffix, which LeserImport
 * cuts off for this format.
 */
public class SchildNRWImport extends LeserImport {

	/** Columns an import file must contain. */
	public static final String[][] schuelerMandatory = { { "Interne ID-Nummer", "Nachname", "Vorname" } };

	public SchildNRWImport(ExtendedSessionResources esd) {
		super(esd);
		// Delimiters tried in this order of preference.
		setPreferredDelimiter(new char[] { ';', '|', ',', '\t' });
	}

	@Override
	protected String[][] getSchuelerMandatory() {
		return schuelerMandatory;
	}

	/**
	 * The internal id of the pupil identifies the reader; other names go to LeserImport.
	 */
	@Override
	protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
		if (columnName.equalsIgnoreCase("Interne ID-Nummer")) {
			cp.colId = columnIndex;
		} else {
			super.setColumnIndex(columnName, columnIndex, cp);
		}
	}
}
