package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectAddOn;

/**
 * Builds the names of a person from the columns of a reader row (DoLeser, or a join with Leser),
 * with the academic title.
 */
public class DoLeserAddOn extends DataObjectAddOn {

	public DoLeserAddOn(DataObject dataObject) {
		super(dataObject);
	}

	/**
	 * Last name first, e.g. "Mustermann, Dr. Klaus"; without a first name "Mustermann".
	 */
	public String getTitledFullName(String colTitle, String colLastName, String colFirstName) {
		String firstName = join(dataObject.getText(colTitle), dataObject.getText(colFirstName));
		String lastName = dataObject.getText(colLastName).trim();
		if (firstName.length() == 0) {
			return lastName;
		}
		return lastName.length() == 0 ? firstName : lastName + ", " + firstName;
	}

	/**
	 * First name first, e.g. "Dr. Klaus Mustermann".
	 */
	public String getTitledFullNameVN(String colTitle, String colLastName, String colFirstName) {
		return join(join(dataObject.getText(colTitle), dataObject.getText(colFirstName)), dataObject.getText(colLastName));
	}

	/** Joins two parts with a blank, leaving out empty parts. */
	private static String join(String first, String second) {
		return (first.trim() + " " + second.trim()).trim();
	}
}
