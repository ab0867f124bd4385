/*
 * Mutable holder pairing a reader identifier and a medium identifier with an end date; all three
 * stay null until their setters are called.
 */
package lib.dto;

import de.lorvatra.dataobj.Identifier;

import java.util.Date;

public class LoanByReaderDto {

	private Identifier leserNi;
	private Identifier medienNi;
	private Date endDate;
	
	public Identifier getLeserNi() {
		return leserNi;
	}
	
	public void setLeserNi(Identifier leserNi) {
		this.leserNi = leserNi;
	}
	
	public Identifier getMedienNi() {
		return medienNi;
	}
	
	public void setMedienNi(Identifier medienNi) {
		this.medienNi = medienNi;
	}

	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
}
