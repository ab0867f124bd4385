/*
 * Mutable set of float coordinates for drawing the main table: x positions for each column plus
 * the table start and end, and y positions for the header overline, underline and text, plus
 * maxYForTable. Each accessor stores or returns one field without checks, so no order between
 * positions is enforced (for example, start before end). Positions that are never set read 0.
 */
package lib.common.catalogQuote.dto.mainTable;

/**
 * Column and line positions of the main table (one row per catalogue entry) of a catalogue quote page.
 */
public class MainTablePositions {

	/**
	 * Each column x position is its own field, so changing tableStartXPos or tableEndXPos does not
	 * move any column.
	 */
	private float eanXPos;
	private float tableStartXPos;
	private float tableEndXPos;
	private float titleXPos;
	private float priceXPos;
	private float unitPriceXPos;
	private float neededQuantityXPos;
	/**
	 * Stored like every other position, with no link to the header y values. Changing it does not
	 * shift them, and they do not shift it.
	 */
	private float maxYForTable;
	/**
	 * The three header y values are independent. Moving the overline does not move the text or the
	 * underline, so each must be set on its own.
	 */
	private float headerOverlineYPos;
	private float headerUnderlineYPos;
	private float headerTextYPos;

	public float getEanXPos() {
		return eanXPos;
	}

	public void setEanXPos(float eanXPos) {
		this.eanXPos = eanXPos;
	}

	public float getTableStartXPos() {
		return tableStartXPos;
	}

	public void setTableStartXPos(float tableStartXPos) {
		this.tableStartXPos = tableStartXPos;
	}

	public float getTableEndXPos() {
		return tableEndXPos;
	}

	public void setTableEndXPos(float tableEndXPos) {
		this.tableEndXPos = tableEndXPos;
	}

	public float getTitleXPos() {
		return titleXPos;
	}

	public void setTitleXPos(float titleXPos) {
		this.titleXPos = titleXPos;
	}

	public float getPriceXPos() {
		return priceXPos;
	}

	public void setPriceXPos(float priceXPos) {
		this.priceXPos = priceXPos;
	}

	public float getUnitPriceXPos() {
		return unitPriceXPos;
	}

	public void setUnitPriceXPos(float unitPriceXPos) {
		this.unitPriceXPos = unitPriceXPos;
	}

	public float getNeededQuantityXPos() {
		return neededQuantityXPos;
	}

	public void setNeededQuantityXPos(float neededQuantityXPos) {
		this.neededQuantityXPos = neededQuantityXPos;
	}

	public float getMaxYForTable() {
		return maxYForTable;
	}

	public void setMaxYForTable(float maxYForTable) {
		this.maxYForTable = maxYForTable;
	}

	public float getHeaderOverlineYPos() {
		return headerOverlineYPos;
	}

	public void setHeaderOverlineYPos(float headerOverlineYPos) {
		this.headerOverlineYPos = headerOverlineYPos;
	}

	public float getHeaderUnderlineYPos() {
		return headerUnderlineYPos;
	}

	public void setHeaderUnderlineYPos(float headerUnderlineYPos) {
		this.headerUnderlineYPos = headerUnderlineYPos;
	}

	public float getHeaderTextYPos() {
		return headerTextYPos;
	}

	public void setHeaderTextYPos(float headerTextYPos) {
		this.headerTextYPos = headerTextYPos;
	}
}
