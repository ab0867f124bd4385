/*
 * Stores plain float coordinates for drawing the page number box. Each setter stores its value
 * unchanged and each getter returns it, and a value not yet set reads as 0. No check ties the
 * start and end positions together, so their order and units are whatever the caller supplies.
 */
package lib.common.catalogQuote.dto;

/**
 * Positions of the page number box of a catalogue quote page.
 */
public class PageIndexPositions {

	/**
	 * There are three horizontal and five vertical positions, and this class computes none of them
	 * from another, so a caller that moves the box must set every one.
	 */
	private float tableEndXPos;
	private float pageStringXPos;
	private float tableStartXPos;
	private float tableStartYPos;
	private float firstTextLineYPos;
	private float firstLineYPos;
	private float secondTextLineYPos;
	private float tableEndYPos;

	public float getTableEndXPos() {
		return tableEndXPos;
	}

	public void setTableEndXPos(float tableEndXPos) {
		this.tableEndXPos = tableEndXPos;
	}

	public float getPageStringXPos() {
		return pageStringXPos;
	}

	public void setPageStringXPos(float pageStringXPos) {
		this.pageStringXPos = pageStringXPos;
	}

	public float getTableStartXPos() {
		return tableStartXPos;
	}

	public void setTableStartXPos(float tableStartXPos) {
		this.tableStartXPos = tableStartXPos;
	}

	public float getTableStartYPos() {
		return tableStartYPos;
	}

	public void setTableStartYPos(float tableStartYPos) {
		this.tableStartYPos = tableStartYPos;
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

	public float getTableEndYPos() {
		return tableEndYPos;
	}

	public void setTableEndYPos(float tableEndYPos) {
		this.tableEndYPos = tableEndYPos;
	}
}
