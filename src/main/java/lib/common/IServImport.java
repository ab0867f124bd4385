/*
 * Imports student readers from a delimited file that must have Import-ID, Nachname and Vorname
 * columns, mapping the Import-ID column to the reader ID and leaving every other column to the
 * parent import.
 */
package lib.common;

public class IServImport extends LeserImport {

    public final static String[][] schuelerMandatory = {
        { "Import-ID", "Nachname", "Vorname" }
    };

    public IServImport(ExtendedSessionResources esd) {
        super(esd);
        // Semicolon, comma and pipe are offered as delimiters, in that order.
        setPreferredDelimiter(new char[] { ';', ',', '|' });
    }

    @Override
    protected String[][] getSchuelerMandatory() {
        return schuelerMandatory;
    }

    @Override
    protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
        if (columnName.equalsIgnoreCase("Import-ID")) {
            cp.colId = columnIndex;
        } else {
            super.setColumnIndex(columnName, columnIndex, cp);
        }
    }

}
