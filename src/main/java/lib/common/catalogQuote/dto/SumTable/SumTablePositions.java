/*
 * Float coordinates for laying out the sum table: one X position for each value column plus the
 * table's horizontal start and end, and five vertical positions for the table and its lines. Each
 * setter stores its value unchanged and each getter returns it, and a value never set reads as 0.
 */
package lib.common.catalogQuote.dto.SumTable;

/**
 * Column and line positions of the sum table of a catalogue quote.
 */
public class SumTablePositions {

	/**
	 * There are seven horizontal positions: the table's start and end and one for each of the five
	 * value columns. Nothing here checks that the columns lie between start and end or come in any
	 * order.
	 */
	private float tableEndXPos;
	private float priceWithVatXPos;
	private float vatXPos;
	private float priceWithoutVatXPos;
	private float vatRateXPos;
	private float vatCodeXPos;
	private float tableStartXPos;
	/**
	 * The five vertical positions are independent of each other and of the X positions, so moving
	 * the table down means updating each one.
	 */
	private float tableStartYPos;
	private float tableMiddleLineYPos;
	private float tableEndYPos;
	private float firstLineYPos;
	private float secondLineYPos;

	public float getTableEndXPos() {
		return tableEndXPos;
	}

	public void setTableEndXPos(float tableEndXPos) {
		this.tableEndXPos = tableEndXPos;
	}

	public float getPriceWithVatXPos() {
		return priceWithVatXPos;
	}

	public void setPriceWithVatXPos(float priceWithVatXPos) {
		this.priceWithVatXPos = priceWithVatXPos;
	}

	public float getVatXPos() {
		return vatXPos;
	}

	public void setVatXPos(float vatXPos) {
		this.vatXPos = vatXPos;
	}

	public float getPriceWithoutVatXPos() {
		return priceWithoutVatXPos;
	}

	public void setPriceWithoutVatXPos(float priceWithoutVatXPos) {
		this.priceWithoutVatXPos = priceWithoutVatXPos;
	}

	public float getVatRateXPos() {
		return vatRateXPos;
	}

	public void setVatRateXPos(float vatRateXPos) {
		this.vatRateXPos = vatRateXPos;
	}

	public float getVatCodeXPos() {
		return vatCodeXPos;
	}

	public void setVatCodeXPos(float vatCodeXPos) {
		this.vatCodeXPos = vatCodeXPos;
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

	public float getTableMiddleLineYPos() {
		return tableMiddleLineYPos;
	}

	public void setTableMiddleLineYPos(float tableMiddleLineYPos) {
		this.tableMiddleLineYPos = tableMiddleLineYPos;
	}

	public float getTableEndYPos() {
		return tableEndYPos;
	}

	public void setTableEndYPos(float tableEndYPos) {
		this.tableEndYPos = tableEndYPos;
	}

	public float getFirstLineYPos() {
		return firstLineYPos;
	}

	public void setFirstLineYPos(float firstLineYPos) {
		this.firstLineYPos = firstLineYPos;
	}

	public float getSecondLineYPos() {
		return secondLineYPos;
	}

	public void setSecondLineYPos(float secondLineYPos) {
		this.secondLineYPos = secondLineYPos;
	}
}
