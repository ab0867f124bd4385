/*
 * Carries the data of one reader through a reminder mail run as plain getter and setter pairs,
 * with no checks or derived values. Every field starts as null, unlike LeserGruDueTextDto, whose
 * texts start empty, so code reading a fresh object must expect null.
 */
package lib.dto;

import de.lorvatra.dataobj.Identifier;

/**
 * Mutable holder for one reader in a reminder mail run: names, mail addresses of reader and
 * guardian, salutation and report message.
 */
public class SlowMailReaderDto {
	/**
	 * The reader's identifier; leserGruNi holds the reader group, also as an Identifier rather
	 * than an int.
	 */
	private Identifier identifier;
	private Identifier leserGruNi;
	/**
	 * titledFullNameErBe is a second full name kept apart from titledFullName; the class does not
	 * derive one from the other.
	 */
	private String titledFullName;
	private String titledFullNameErBe;
	private String lastName;
	private String salutation;
	private String reportMsg;
	/**
	 * Three separate mail addresses: the guardian's, a private one and a professional one.
	 * Choosing among them is left to the caller.
	 */
	private String mailGuardian;
	private String privateMail;
	private String professionalMail;

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public Identifier getLeserGruNi() {
		return leserGruNi;
	}

	public void setLeserGruNi(Identifier leserGruNi) {
		this.leserGruNi = leserGruNi;
	}

	public String getTitledFullName() {
		return titledFullName;
	}

	public void setTitledFullName(String titledFullName) {
		this.titledFullName = titledFullName;
	}

	public String getTitledFullNameErBe() {
		return titledFullNameErBe;
	}

	public void setTitledFullNameErBe(String titledFullNameErBe) {
		this.titledFullNameErBe = titledFullNameErBe;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getReportMsg() {
		return reportMsg;
	}

	public void setReportMsg(String reportMsg) {
		this.reportMsg = reportMsg;
	}

	public String getMailGuardian() {
		return mailGuardian;
	}

	public void setMailGuardian(String mailGuardian) {
		this.mailGuardian = mailGuardian;
	}

	public String getPrivateMail() {
		return privateMail;
	}

	public void setPrivateMail(String privateMail) {
		this.privateMail = privateMail;
	}

	public String getProfessionalMail() {
		return professionalMail;
	}

	public void setProfessionalMail(String professionalMail) {
		this.professionalMail = professionalMail;
	}
}
