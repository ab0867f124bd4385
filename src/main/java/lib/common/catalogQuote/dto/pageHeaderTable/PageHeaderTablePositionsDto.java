/*
 * Mutable set of fifteen float coordinates for the page header table: eight y values and seven x
 * values. Every accessor reads or writes one field without validation or derivation, so a value
 * left unset reads 0 and no order among the values is enforced.
 */
package lib.common.catalogQuote.dto.pageHeaderTable;

/**
 * Positions of the page header table (quote number, date, client number, subject), in the coordinates of the printing service.
 */
public class PageHeaderTablePositionsDto {

	/**
	 * The y fields follow this order: table top, first text line, first line, second text line,
	 * second line, third text line, table bottom, bottom text. Nothing here checks that the values
	 * rise or fall in that order, so a caller can store them crossed.
	 */
	private float tableTopYPos;
	private float firstTextLineYPos;
	private float firstLineYPos;
	private float secondTextLineYPos;
	private float secondLineYPos;
	private float thirdTextLineYPos;
	private float tableBottomYPos;
	private float tableBottomTextYPos;
	/**
	 * startXPos and endXPos are separate from the five x values between them. Moving either edge
	 * leaves clientIDXPos, quoteXPos, dateXPos, subjectTitleXPos and subjectXPos where they were.
	 */
	private float startXPos;
	private float clientIDXPos;
	private float quoteXPos;
	private float dateXPos;
	private float subjectTitleXPos;
	private float subjectXPos;
	private float endXPos;

	public float getTableTopYPos() {
		return tableTopYPos;
	}

	public void setTableTopYPos(float tableTopYPos) {
		this.tableTopYPos = tableTopYPos;
	}

	public float getFirstTextLineYPos() {
		return firstTextLineYPos;
	}

	public void setFirstTextLineYPos(float firstTextLineYPos) {
		this.firstTextLineYPos = firstTextLineYPos;
	}

	public float getFirstLineYPos() {
		return firstLineYPos;
	}

	public void setFirstLineYPos(float firstLineYPos) {
		this.firstLineYPos = firstLineYPos;
	}

	public float getSecondTextLineYPos() {
		return secondTextLineYPos;
	}

	public void setSecondTextLineYPos(float secondTextLineYPos) {
		this.secondTextLineYPos = secondTextLineYPos;
	}

	public float getSecondLineYPos() {
		return secondLineYPos;
	}

	public void setSecondLineYPos(float secondLineYPos) {
		this.secondLineYPos = secondLineYPos;
	}

	public float getThirdTextLineYPos() {
		return thirdTextLineYPos;
	}

	public void setThirdTextLineYPos(float thirdTextLineYPos) {
		this.thirdTextLineYPos = thirdTextLineYPos;
	}

	public float getTableBottomYPos() {
		return tableBottomYPos;
	}

	public void setTableBottomYPos(float tableBottomYPos) {
		this.tableBottomYPos = tableBottomYPos;
	}

	public float getTableBottomTextYPos() {
		return tableBottomTextYPos;
	}

	public void setTableBottomTextYPos(float tableBottomTextYPos) {
		this.tableBottomTextYPos = tableBottomTextYPos;
	}

	public float getStartXPos() {
		return startXPos;
	}

	public void setStartXPos(float startXPos) {
		this.startXPos = startXPos;
	}

	public float getClientIDXPos() {
		return clientIDXPos;
	}

	public void setClientIDXPos(float clientIDXPos) {
		this.clientIDXPos = clientIDXPos;
	}

	public float getQuoteXPos() {
		return quoteXPos;
	}

	public void setQuoteXPos(float quoteXPos) {
		this.quoteXPos = quoteXPos;
	}

	public float getDateXPos() {
		return dateXPos;
	}

	public void setDateXPos(float dateXPos) {
		this.dateXPos = dateXPos;
	}

	public float getSubjectTitleXPos() {
		return subjectTitleXPos;
	}

	public void setSubjectTitleXPos(float subjectTitleXPos) {
		this.subjectTitleXPos = subjectTitleXPos;
	}

	public float getSubjectXPos() {
		return subjectXPos;
	}

	public void setSubjectXPos(float subjectXPos) {
		this.subjectXPos = subjectXPos;
	}

	public float getEndXPos() {
		return endXPos;
	}

	public void setEndXPos(float endXPos) {
		this.endXPos = endXPos;
	}
}
