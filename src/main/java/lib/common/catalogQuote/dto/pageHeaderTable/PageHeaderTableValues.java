/*
 * Mutable holder of eight strings, in which most printed values sit beside a title field.
 * Accessors store and return the references without checks, so an unset text reads as null.
 */
package lib.common.catalogQuote.dto.pageHeaderTable;

/**
 * Titles and values printed in the page header table of a catalogue quote.
 */
public class PageHeaderTableValues {

	private String quoteTitle;
	private String quoteDateTitle;
	private String clientIDTitle;
	/**
	 * The client identifier is held as text, so any formatting it carries is kept exactly as
	 * given.
	 */
	private String clientIDString;
	/**
	 * The pairs do not share name stems: quoteTitle goes with quoteID, quoteDateTitle with
	 * quoteDate, clientIDTitle with clientIDString, and subjectTitle with subject.
	 */
	private String quoteID;
	private String quoteDate;
	private String subjectTitle;
	private String subject;

	public String getQuoteTitle() {
		return quoteTitle;
	}

	public void setQuoteTitle(String quoteTitle) {
		this.quoteTitle = quoteTitle;
	}

	public String getQuoteDateTitle() {
		return quoteDateTitle;
	}

	public void setQuoteDateTitle(String quoteDateTitle) {
		this.quoteDateTitle = quoteDateTitle;
	}

	public String getClientIDTitle() {
		return clientIDTitle;
	}

	public void setClientIDTitle(String clientIDTitle) {
		this.clientIDTitle = clientIDTitle;
	}

	public String getClientIDString() {
		return clientIDString;
	}

	public void setClientIDString(String clientIDString) {
		this.clientIDString = clientIDString;
	}

	public String getQuoteID() {
		return quoteID;
	}

	public void setQuoteID(String quoteID) {
		this.quoteID = quoteID;
	}

	public String getQuoteDate() {
		return quoteDate;
	}

	public void setQuoteDate(String quoteDate) {
		this.quoteDate = quoteDate;
	}

	public String getSubjectTitle() {
		return subjectTitle;
	}

	public void setSubjectTitle(String subjectTitle) {
		this.subjectTitle = subjectTitle;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
