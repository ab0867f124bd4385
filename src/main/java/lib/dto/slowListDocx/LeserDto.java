/*
 * Holds one reader's identifier, name, phone numbers and e-mail addresses, plus a list of that
 * reader's loan entries. Equality and hashing rest only on the identifier's integer value, so two
 * instances with the same identifier count as the same reader even if their contact data differ.
 * Loans are added by mutating the list returned from getAusleiheList rather than through a setter.
 */
package lib.dto.slowListDocx;

import de.lorvatra.dataobj.Identifier;

import java.util.ArrayList;
import java.util.List;

public class LeserDto {

	private Identifier identifier;
	private String firstName;
	private String lastName;
	private String privatePhone;
	private String officePhone;
	private String privateEmail;
	private String officeEmail;
	/**
	 * Starts empty and is never replaced, so every caller of getAusleiheList works on this one
	 * list.
	 */
	private final List<AusleiheDto> ausleiheList = new ArrayList<>();

	public LeserDto(	Identifier identifier,
			 String firstName,
			 String lastName,
			 String privatePhone,
			 String officePhone,
			 String privateEmail,
			 String officeEmail) {
		this.identifier = identifier;
		this.firstName = firstName;
		this.lastName = lastName;
		this.privatePhone = privatePhone;
		this.officePhone = officePhone;
		this.privateEmail = privateEmail;
		this.officeEmail = officeEmail;
	}

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPrivatePhone() {
		return privatePhone;
	}

	public void setPrivatePhone(String privatePhone) {
		this.privatePhone = privatePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getPrivateEmail() {
		return privateEmail;
	}

	public void setPrivateEmail(String privateEmail) {
		this.privateEmail = privateEmail;
	}

	public String getOfficeEmail() {
		return officeEmail;
	}

	public void setOfficeEmail(String officeEmail) {
		this.officeEmail = officeEmail;
	}

	/**
	 * Returns the field itself, not a copy, so adding to the result changes this reader's loans.
	 */
	public List<AusleiheDto> getAusleiheList() {
		return ausleiheList;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LeserDto)) {
			return false;
		}
		// Throws NullPointerException when either reader has a null identifier. Only the integer
		// value is compared, not the Identifier objects.
		return getIdentifier().getIntIdentifier() == ((LeserDto) obj).getIdentifier().getIntIdentifier();
	}

	@Override
	public int hashCode() {
		// Uses the same integer as equals, so equal readers hash alike, as HashSet and HashMap
		// require.
		return getIdentifier().getIntIdentifier();
	}

}
