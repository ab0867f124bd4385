package lib.dto;

import de.lorvatra.dataobj.Identifier;

/**
 * Immutable row of a reader list with the number of the reader's loans: name, academic title,
 * loan group and loan count.
 */
public class ReaderLoanCountDto {

	public final String lastName;
	public final String firstName;
	public final String akademGrad;
	public final Identifier auslGruNi;
	/** Null when the loan group does not exist. */
	public final String auslGruBz;
	public final int loanCount;

	public ReaderLoanCountDto(String lastName, String firstName, String akademGrad, Identifier auslGruNi,
			String auslGruBz, int loanCount) {
		this.lastName = lastName;
		this.firstName = firstName;
		this.akademGrad = akademGrad;
		this.auslGruNi = auslGruNi;
		this.auslGruBz = auslGruBz;
		this.loanCount = loanCount;
	}
}
