package lib.common.catalogQuote.dto.SumTable;

/**
 * All data of the sum table of a catalogue quote: values, titles, cell widths and positions.
 */
public class SumTableMainDto {

	private SumTableValues values;
	private SumTableTitles titles;
	private SumTableCellWidths cellWidths;
	private SumTablePositions positions;

	public SumTableValues getValues() {
		return values;
	}

	public void setValues(SumTableValues values) {
		this.values = values;
	}

	public SumTableTitles getTitles() {
		return titles;
	}

	public void setTitles(SumTableTitles titles) {
		this.titles = titles;
	}

	public void setCellWidths(SumTableCellWidths cellWidths) {
		this.cellWidths = cellWidths;
	}

	public SumTablePositions getPositions() {
		return positions;
	}

	public void setPositions(SumTablePositions positions) {
		this.positions = positions;
	}
}
