package lib.common;

import de.lorvatra.dataobj.DataTextObjectWithDelimiter;
import de.lorvatra.io.CSVImport;
import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import lib.data.A;
import lib.data.DoKata;
import lib.data.DoMedArt;
import lib.data.DoMedien;

/**
 * Base of the imports of catalogue data from delimited text files: the first line names the
 * columns, every further line becomes a catalogue record, with a copy if the line has a copy
 * number. Subclasses map the column names of their format in setColumnIndex.
 */
public abstract class KatalogCSVImport extends CSVImport {

	/** Columns of the source file, 1-based; 0 means the column is absent. */
	protected static class ColumnPointer {
		int colTitel = 0;
		int colAutor = 0;
		int colVerlag = 0;
		int colVerlagsOrt = 0;
		int colISBN = 0;
		int colReihe = 0;
		int colSystemId = 0;
		int colBand = 0;
		int colErscheinungsjahr = 0;
		int colAuflage = 0;
		int colUmfangsangabe = 0;
		int colNotiz = 0;
		int colMedArtKb = 0;
		int colMedienEtik = 0;
	}

	/** Header cells read at least, even if some of them are empty. */
	private static final int MAX_COL_CHECK = 50;

	protected DoKata doKata;
	protected DoMedien doMedien;
	private DoMedArt doMedArt;

	private String unknownColumns;

	public KatalogCSVImport(ExtendedSessionResources esd) {
		super(esd);
		register(doKata = new DoKata(esd));
		doKata.setSilentUpdate(true);
		register(doMedien = new DoMedien(esd));
		doMedien.setSilentUpdate(true);
		register(doMedArt = new DoMedArt(esd));
	}

	/** Mandatory columns, one set per accepted variant; to be overwritten by subclasses. */
	protected String[][] getMandatory() {
		return null;
	}

	/**
	 * Checks the file for the mandatory columns and keeps its charset for the import.
	 *
	 * @return the message for the user if the check fails, else null
	 */
	public String checkFile(String filePath, String charsetName) {
		try {
			checkFileReturnCharset(filePath, getMandatory(), charsetName);
		} catch (NoDataFoundException e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Reads the header line (the first row of inp) and maps each column name by setColumnIndex.
	 */
	protected ColumnPointer getColumnPointer(DataTextObjectWithDelimiter inp) throws NoDataFoundException {
		ColumnPointer cp = new ColumnPointer();
		if (!inp.nextRow()) {
			throw new NoDataFoundException(this, getMessage(getMandatory()));
		}
		unknownColumns = null;
		// empty cells within the first MAX_COL_CHECK columns are skipped, beyond them the first
		// empty cell ends the header
		int columnIndex = 0;
		while (true) {
			columnIndex++;
			String headerField = inp.getText(columnIndex).trim();
			if (headerField.length() > 0) {
				setColumnIndex(headerField, columnIndex, cp);
			} else if (columnIndex >= MAX_COL_CHECK) {
				break;
			}
		}
		if (unknownColumns != null) {
			Logger.getInstance().info(getClass(), unknownColumns + " will not be included");
		}
		return cp;
	}

	/**
	 * Maps the general column names (as in a catalogue export). Names not recognized are listed in
	 * the log.
	 */
	protected void setColumnIndex(String columnName, int columnIndex, ColumnPointer cp) {
		if (columnName.equalsIgnoreCase("Titel")) {
			cp.colTitel = columnIndex;
		} else if (columnName.equalsIgnoreCase("Autor")) {
			cp.colAutor = columnIndex;
		} else if (columnName.equalsIgnoreCase("Verlag")) {
			cp.colVerlag = columnIndex;
		} else if (columnName.equalsIgnoreCase("Verlagsort")) {
			cp.colVerlagsOrt = columnIndex;
		} else if (columnName.equalsIgnoreCase("ISBN")) {
			cp.colISBN = columnIndex;
		} else if (columnName.equalsIgnoreCase("Reihe")) {
			cp.colReihe = columnIndex;
		} else if (columnName.equalsIgnoreCase("SystemId") || columnName.equalsIgnoreCase("Systematik")) {
			cp.colSystemId = columnIndex;
		} else if (columnName.equalsIgnoreCase("Bandangabe") || columnName.equalsIgnoreCase("Band")) {
			cp.colBand = columnIndex;
		} else if (columnName.equalsIgnoreCase("Erscheinungsjahr") || columnName.equalsIgnoreCase("ErschJahr")) {
			cp.colErscheinungsjahr = columnIndex;
		} else if (columnName.equalsIgnoreCase("Auflage")) {
			cp.colAuflage = columnIndex;
		} else if (columnName.equalsIgnoreCase("Umfang") || columnName.equalsIgnoreCase("Umfangsangabe")) {
			cp.colUmfangsangabe = columnIndex;
		} else if (columnName.equalsIgnoreCase("Annotation") || columnName.equalsIgnoreCase("Notiz")) {
			cp.colNotiz = columnIndex;
		} else if (columnName.equalsIgnoreCase("MedArtKb") || columnName.equalsIgnoreCase("Medienart")) {
			cp.colMedArtKb = columnIndex;
		} else if (columnName.equalsIgnoreCase("MedienEtik") || columnName.equalsIgnoreCase("Medien-Barcode")) {
			cp.colMedienEtik = columnIndex;
		} else if (unknownColumns == null) {
			unknownColumns = columnName;
		} else {
			unknownColumns += ", " + columnName;
		}
	}

	/**
	 * Imports the data rows. Rows without title and author are skipped. A copy number becomes the
	 * barcode of a new copy with useId (and a copy with that barcode updates its own record instead
	 * of adding one), else it is kept as accession number of the copy. A new copy whose ISBN is in
	 * the catalogue goes to the title found, not to a new record. In evaluation mode only as
	 * many records are added as the catalogue limit leaves.
	 */
	protected void importDetail(DataTextObjectWithDelimiter inp, ColumnPointer cp, boolean useId) {
		int limit = Integer.MAX_VALUE;
		if (Global.isEvaluation()) {
			limit = Global.MAX_CATALOG - Global.getInstance().getCatalogCount();
			Logger.getInstance().info(getClass(), "import limit reduced to " + limit);
		}
		int imported = 0;
		int added = 0;
		while ((aliveConfirmer == null || aliveConfirmer.isToRun()) && inp.nextRow()) {
			String titel = getText(inp, cp.colTitel);
			String autor = getText(inp, cp.colAutor);
			if (titel.length() == 0 && autor.length() == 0) {
				continue;
			}
			String copyNumber = getText(inp, cp.colMedienEtik);
			boolean existingCopy = useId && copyNumber.length() > 0 && doMedien.loadByBarcode(copyNumber);
			String isbn = getText(inp, cp.colISBN);
			if (existingCopy) {
				doKata.load(doMedien.getInt(A.KATALOG_NI));
			} else if (isbn.length() == 0 || !doKata.loadByISBN(isbn)) {
				if (added >= limit) {
					Logger.getInstance().info(getClass(), "catalogue limit of the evaluation version reached");
					break;
				}
				doKata.newRowWithNextIdentifierAllocation();
				doKata.setText("MedArtKb", DoMedArt.StaticShortDescriptions[0]);
				added++;
			}
			setStatusInformation(titel);
			doKata.setText("Titel", titel);
			doKata.setText("Autor", autor);
			doKata.setBoolean("VerfWerk", autor.length() > 0);
			setTextIfPresent(inp, cp.colVerlag, "Verlag");
			setTextIfPresent(inp, cp.colVerlagsOrt, "Verlagsort");
			setTextIfPresent(inp, cp.colISBN, "ISBN");
			setTextIfPresent(inp, cp.colReihe, "Reihe");
			setTextIfPresent(inp, cp.colSystemId, "SystemId");
			setTextIfPresent(inp, cp.colBand, "Bandangabe");
			setTextIfPresent(inp, cp.colAuflage, "Auflage");
			setTextIfPresent(inp, cp.colUmfangsangabe, "Umfang");
			setTextIfPresent(inp, cp.colNotiz, "Annotation");
			// only a known media type short description is taken
			String medArtKb = getText(inp, cp.colMedArtKb);
			if (medArtKb.length() > 0) {
				if (doMedArt.load(medArtKb)) {
					doKata.setText("MedArtKb", medArtKb);
				} else {
					Logger.getInstance().info(getClass(), "unknown media type " + medArtKb + " for " + titel);
				}
			}
			if (cp.colErscheinungsjahr > 0) {
				// "ca. 1998" gives 1998; a text without digits is kept as remark
				String jahr = getText(inp, cp.colErscheinungsjahr);
				String digits = StringFunctions.extractDigitPart(jahr);
				if (digits.length() > 0 && digits.length() <= 4) {
					doKata.setInt("ErschJahr", Integer.parseInt(digits));
				} else if (jahr.length() > 0) {
					doKata.setText("ErschBem", jahr);
				}
			}
			doKata.save();
			importCount++;
			imported++;
			if (!existingCopy && copyNumber.length() > 0) {
				doMedien.newRowWithNextIdentifierAllocation();
				doMedien.setInt("KatalogNi", doKata.getIdentifyValueInt());
				doMedien.setText(useId ? "MedienEtik" : "ZugangsNr", copyNumber);
				doMedien.save();
			}
		}
		Logger.getInstance().info(getClass(), imported + " catalogue records imported, " + added + " of them new");
	}

	private void setTextIfPresent(DataTextObjectWithDelimiter inp, int column, String columnName) {
		if (column > 0) {
			doKata.setText(columnName, getText(inp, column));
		}
	}

	private static String getText(DataTextObjectWithDelimiter inp, int column) {
		return column > 0 ? inp.getText(column).trim() : "";
	}
}
