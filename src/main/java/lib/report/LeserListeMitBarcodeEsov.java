/*
 * Prints a reader roster with photo and card barcode for each reader, grouped by lending group
 * (AuslGru). cachePages loads optional language and course lookup tables, then picks either one
 * group or every matching group plus a final pass for readers without a group. printAuslGru
 * queries the readers of one group and lays each out as a fixed-height block. The layout uses the
 * page bounds set by getPageFormat and setMargins, a running y position (curY) and the fonts built
 * in cachePages. Setters must be called before print, since cachePages and printAuslGru read the
 * fields during caching.
 */
package lib.report;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.IdManager;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.Logger;
import de.lorvatra.print.CachedPrintingIncludingBarcodes;
import de.lorvatra.print.MotivePageFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.standard.PrinterName;

import lib.common.Global;
import lib.common.R;
import lib.data.A;
import lib.data.DoAuslGru;
import lib.data.DoFrmdSpra;
import lib.data.DoKurse;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;

public class LeserListeMitBarcodeEsov extends CachedPrintingIncludingBarcodes {

	/**
	 * Stand-alone entry point: configures the id tables and database connection, prints the roster
	 * to a named printer with a fixed header text, then closes the connection; any exception is
	 * only logged.
	 */
	public static void main(String args[]) {
		try {
			IdManager.setIdTableNames("IdentCnt", "Entity", "IdentNr");
			Global.getInstance().connectionSpecification = new ConnectionSpecification("Perpustakaan");
			Global.getInstance().createOrCheckConnections();
			LeserListeMitBarcodeEsov leserLaufzettel = new LeserListeMitBarcodeEsov();
			leserLaufzettel.setPrinter("Microsoft XPS Document Writer");
			leserLaufzettel.setFixtext("Fixtext");
			leserLaufzettel.print("Reader listing");
			Global.getInstance().closeMainConnection();
		} catch (Exception e) {
			Logger.getInstance().error(LeserListeMitBarcodeEsov.class, e);
		}
	}

	/**
	 * Group number and location number filters; -1 means unset, and only values above 0 are
	 * applied in cachePages.
	 */
	private int auslGruNi = -1;
	private int stOrtNi = -1;
	private String fixtext = "";
	private String sortVariant;
	private boolean separateGender;
	private Font headerFont;
	private Font largeFont;
	private DoLeser doLeser;
	private DoAuslGru doAuslGruFo;
	private boolean nextYear;
	private boolean withoutArchive;
	private boolean inColor;
	private boolean printCourses;
	/**
	 * One flag per foreign-language slot; index i controls column FrSpra(i+1)Id. The empty default
	 * skips loading the language table.
	 */
	private Boolean[] printLanguages = new Boolean[] {};
	/**
	 * Key-to-label lookups filled in cachePages; langDict only when any language slot exists,
	 * kursDict only when courses are printed.
	 */
	Map<String, String> langDict = new HashMap<String, String>();
	Map<String, String> kursDict = new HashMap<String, String>();

	public void setAuslGruNi(int auslGruNi) {
		// Group and location filters exclude each other: setting one resets the other to -1.
		this.stOrtNi = -1;
		this.auslGruNi = auslGruNi;
	}

	public void setStOrtNi(int stOrtNi) {
		this.auslGruNi = -1;
		this.stOrtNi = stOrtNi;
	}

	public void setFixtext(String fixtext) {
		this.fixtext = fixtext;
	}

	public void setSortVariant(String sortVariant) {
		this.sortVariant = sortVariant;
	}

	public void setGenderSeparation(boolean separateGender) {
		this.separateGender = separateGender;
	}

	public void setNextYear(boolean nextYear) {
		this.nextYear = nextYear;
	}

	public void setWithoutArchive(boolean withoutArchive) {
		this.withoutArchive = withoutArchive;
	}

	private MotivePageFormat pageFormat;

	protected MotivePageFormat getPageFormat(PrinterJob printerJob) {
		if (printerJob == null) {
			Logger.getInstance().debug(this.getClass(), "printerJob is null");
		} else {
			Logger.getInstance().debug(this.getClass(), "Default page format imagable: X = " + printerJob.defaultPage().getImageableX() + ", Y = " + printerJob.defaultPage().getImageableY() + ", Width=" + printerJob.defaultPage().getImageableWidth() + ", Height = " + printerJob.defaultPage().getImageableHeight() + " / page width = " + printerJob.defaultPage().getWidth() + ", page height = " + printerJob.defaultPage().getHeight());
		}

		// The page format is built once and cached; later calls return the same instance even for
		// another printer job.
		if (pageFormat == null) {
			if (printerJob != null) {
				pageFormat = new MotivePageFormat(printerJob.defaultPage());
				Paper paper = new Paper();
				double width = pageFormat.getWidth();
				double height = pageFormat.getHeight();

				if (width > 297 && width < 298 && height > 419 && height < 420) {
					// an A6 sized default page is replaced by A4 size
					width = 595.2755737304688D;
					height = 841.8897705078125D;
				}

				paper.setSize(width, height);
				// Margins are passed through getPx on each side, so the imageable width is the
				// page width minus twice the left/right margin, and likewise for height.
				int marginLeftRight = 20;
				int marginTopBottom = 10;
				Logger.getInstance().debug(this.getClass(), "Setting ImageableArea: " + getPx(marginLeftRight) + ", " + getPx(marginTopBottom) + ", " + (width - getPx(marginLeftRight) * 2) + ", " + (height - getPx(marginTopBottom) * 2));
				paper.setImageableArea(getPx(marginLeftRight), getPx(marginTopBottom), width - getPx(marginLeftRight) * 2, height - getPx(marginTopBottom) * 2);
				pageFormat.setPaper(paper);
			} else {
				// Without a printer job nothing is cached, so a later call with a job still builds
				// the format.
				pageFormat = null;
			}
		}
		return pageFormat;
	}

	@Override
	protected void setMargins(PageFormat format) {
		super.setMargins(format);
		// Imageable bounds are truncated to int; the right and bottom ends are origin plus extent.
		// For example, X 28.3 and width 538.6 give a right end of 566.
		int possibleLeftBeginning = (int) format.getImageableX();
		int possibleRightEnding = (int) (format.getImageableX() + format.getImageableWidth());
		int possibleTopBeginning = (int) format.getImageableY();
		int possibleBottomEnding = (int) (format.getImageableY() + format.getImageableHeight());

		setLeftPrintStart(possibleLeftBeginning);
		setRightPrintEnding(possibleRightEnding);
		setTopPrintStart(possibleTopBeginning);
		setBottomPrintEnding(possibleBottomEnding);
	}

	protected void cachePages() {
		// Header font is the current font two sizes larger; the large font is also bold and is
		// used for the coloured info lines.
		this.headerFont = new Font(this.currentFont.getFamily(), this.currentFont.getStyle(), this.currentFont.getSize() + 2);
		this.largeFont = new Font(this.currentFont.getFamily(), this.currentFont.getStyle() | Font.BOLD, this.currentFont.getSize() + 2);
		DoAuslGru doAuslGru = new DoAuslGru();
		this.doAuslGruFo = new DoAuslGru();
		this.doLeser = new DoLeser();
		// The language table is loaded only if the caller supplied at least one language flag.
		if (this.printLanguages.length > 0) {
			DoFrmdSpra doFrmdSpra = new DoFrmdSpra();
			doFrmdSpra.select("*");
			while (doFrmdSpra.nextRow()) {
				langDict.put(doFrmdSpra.getText(A.FRMDSPRAKB), doFrmdSpra.getText("FrmdSpraBz"));
			}
			doFrmdSpra.closeQuery();
		}
		if (this.printCourses) {
			DoKurse doKurse = new DoKurse();
			doKurse.select("*");
			while (doKurse.nextRow()) {
				kursDict.put(doKurse.getText(A.KURS_KB), doKurse.getText("KursBez"));
			}
		}

		// A chosen group prints only that group; otherwise groups are read in sort-position then
		// name order, optionally limited by location and excluding archived ones.
		if (this.auslGruNi > 0) {
			doAuslGru.load(this.auslGruNi);
			printAuslGru(doAuslGru.getText("AuslGruBz"), this.auslGruNi);
		} else {
			WhereCondition wc = new WhereCondition();
			if (this.stOrtNi > 0) wc.append("StOrtNi", this.stOrtNi);
			if (this.withoutArchive) wc.append("AuslGruIstArchiv", false);
			doAuslGru.select("*", wc, A.SORTPOS.getFieldName() + ", AuslGruBz");
			while (doAuslGru.nextRow()) {
				printAuslGru(doAuslGru.getText("AuslGruBz"), doAuslGru.getInt("AuslGruNi"));
			}
			doAuslGru.closeQuery();
			// The final pass with number 0 prints readers that have no group, under the "no entry"
			// label.
			printAuslGru(R.getString("Ohne_Angabe"), 0);
		}
	}

	private void printAuslGru(String auslGruBz, int auslGruNi) {
		String orderBy;
		// Sort order follows the name shown first in each block: "N" puts surname first, any other
		// value first name first. Gender separation adds Geschlecht as the leading key so that
		// each gender forms a contiguous run.
		if (this.separateGender) {
			if ("N".equals(this.sortVariant)) {
				orderBy = "Geschlecht, Nachname, Vorname";
			} else {
				orderBy = "Geschlecht, Vorname, Nachname";
			}
		} else {
			if ("N".equals(this.sortVariant)) {
				orderBy = "Nachname, Vorname";
			} else {
				orderBy = "Vorname, Nachname";
			}
		}
		// In next-year mode, readers are chosen by their follow-up group. Groups whose AuslGruBzF
		// equals this label are collected, for example numbers 4 and 7 give "4, 7, ", trimmed to
		// "4, 7". The query takes readers in those groups with no follow-up group set, or readers
		// whose follow-up group is this one.
		if (Global.isEsov() && this.nextYear) {
			// single quotes are doubled to keep the SQL literal intact
			String whereClause = (this.withoutArchive ? "(AuslGruIstArchiv IS NULL OR AuslGruIstArchiv = 0) AND " : "") + "AuslGruBzF = '" + String.valueOf(auslGruBz).replace("'", "''") + "'";
			this.doAuslGruFo.select("*", whereClause, A.SORTPOS.getFieldName() + ", AuslGruBz");
			whereClause = "";
			while (this.doAuslGruFo.nextRow()) {
				whereClause += Integer.toString(this.doAuslGruFo.getInt("AuslGruNi")) + ", ";
			}
			this.doAuslGruFo.closeQuery();
			if (whereClause.length() > 0) {
				whereClause = "((FoAuslGrNi IS NULL OR FoAuslGrNi = 0) AND AuslGruNi IN (" + whereClause.substring(0, whereClause.length() - 2) + "))";
				// For the no-group pass (0) the follow-up clause is omitted.
				if (auslGruNi != 0) {
					whereClause += " OR FoAuslGrNi = " + auslGruNi;
				}
			} else {
				// No matching groups yields a condition that selects no readers.
				whereClause = "1=0";
			}
			this.doLeser.select("*", whereClause, orderBy);
		} else {
			this.doLeser.select("*", "AuslGruNi = " + auslGruNi, orderBy);
		}
		boolean inverse = false;
		String lastSex = null;
		while (this.doLeser.nextRow()) {
			String sex = this.doLeser.getText("Geschlecht");

			// Each reader block is 84 units high; a new page starts when curY has passed the
			// bottom minus 74.
			int blockFeed = 84;

			// Example: with the bottom at 800, a curY of 730 exceeds 726 and forces a new page.
			// The first reader and a change of gender (when separating) also start a page.
			if (lastSex == null || this.curY > this.getBottomPrintEnding() - (blockFeed - 10) || (this.separateGender && !sex.equals(lastSex))) {
				newPage();
				// The y position moves down one header line before the group name, gender label
				// and header text are printed on it. It moves down again afterward so that blocks
				// start below the header.
				this.curY += this.firstGraphics.getFontMetrics(this.headerFont).getHeight();
				print(auslGruBz, this.headerFont, this.getLeftPrintStart(), (int) this.curY);
				String sexBz = R.getString("undefiniert");
				if ("M".equalsIgnoreCase(sex)) {
					sexBz = R.getString("maennlich");
				} else if ("W".equalsIgnoreCase(sex)) {
					sexBz = R.getString("weiblich");
				}
				if (this.separateGender) {
					print(sexBz, this.headerFont, this.getLeftPrintStart() + getPx(60.0), (int) this.curY);
					print(this.fixtext, this.headerFont, this.getLeftPrintStart() + getPx(110.0), (int) this.curY);
				} else {
					print(this.fixtext, this.headerFont, this.getLeftPrintStart() + getPx(60.0), (int) this.curY);
				}
				this.curY += this.firstGraphics.getFontMetrics(this.headerFont).getHeight();
				// Each page restarts with the photo on the left.
				inverse = false;
			}

			printLine((int) this.curY - 5);

			String ausweisId = this.doLeser.getText("AusweisId");
			int xPhoto = this.getLeftPrintStart();
			// The barcode starts 130 units left of the right edge and moves further left for
			// longer IDs: 41 for more than 12 characters, 28 for 11–12, 20 for 9–10. For example,
			// an 11-character ID starts at right end minus 158.
			int xBarcode = this.getRightPrintEnding() - 130;
			if (ausweisId.length() > 12) {
				xBarcode -= 41;
			} else if (ausweisId.length() > 10) {
				xBarcode -= 28;
			} else if (ausweisId.length() > 8) {
				xBarcode -= 20;
			}

			// Alternate blocks swap sides: the photo goes 100 units from the right edge and the
			// barcode to the left start.
			if (inverse) {
				xPhoto = this.getRightPrintEnding() - 100;
				xBarcode = this.getLeftPrintStart();
			}

			int deltaXnames = getPx(60.0);
			int deltaY = 15;
			String imagePath = this.doLeser.getText("Passbild");
			if ((imagePath != null) && ((imagePath.length() > 0))) {
				// The photo top is raised by the font ascent so that it lines up with the top of
				// the first name line.
				printIamge(imagePath, xPhoto, (int) this.curY + deltaY - firstGraphics.getFontMetrics(this.currentFont).getAscent());
			}
			if ("N".equals(this.sortVariant)) {
				print(this.doLeser.getText("Nachname"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY);
				print(this.doLeser.getText("Vorname"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 2);
			} else {
				print(this.doLeser.getText("Vorname"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY);
				print(this.doLeser.getText("Nachname"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 2);
			}

			// Extra lines sit at 15-unit steps below the block top: courses on row 3, languages on
			// row 4, and the copy count on row 5. In the other mode, street and postcode/town take
			// rows 3 and 4.
			if (Global.isEsov()) {
				if (this.printCourses) {
					String coursText = "";
					DoLeserKurse doLeserKurse = new DoLeserKurse();
					// Course keys come distinct per reader. Keys missing from kursDict are logged
					// and skipped, and the found labels are joined without a separator.
					doLeserKurse.select("DISTINCT KursKb", "LeserNi = " + this.doLeser.getInt("LeserNi"));
					while (doLeserKurse.nextRow()) {
						String courseKey = doLeserKurse.getText("KursKb");
						String thisCourse = kursDict.get(courseKey);
						if (thisCourse != null) {
							coursText = coursText + thisCourse;
						} else {
							Logger.getInstance().debug(this.getClass(), "Kurs '" + courseKey + "' für Leser '" + this.doLeser.getInt("LeserNi") + "' nicht gefunden;");
						}
					}
					if ((coursText != null) && (!coursText.isEmpty()))
						print(R.getString("Kurse") + ": " + coursText, largeFont, this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 3, GetColor(Color.green));
				}
				String langText = "";
				for (int langId = 0; langId < printLanguages.length; langId++) {
					if (printLanguages[langId]) {
						// Slot index 0 reads column FrSpra1Id; empty keys are skipped and unknown
						// keys are logged.
						String curLangKey = doLeser.getText("FrSpra" + Integer.toString(langId + 1) + "Id");
						if ((curLangKey != null) && (!curLangKey.isEmpty())) {
							String thisLang = langDict.get(curLangKey);
							if (thisLang != null) {
								langText = langText + thisLang;
							} else {
								Logger.getInstance().debug(this.getClass(), "Sprache '" + curLangKey + "' für Leser '" + this.doLeser.getInt("LeserNi") + "' / 'FrSpra" + Integer.toString(langId + 1) + "Id' nicht gefunden;");
							}
						}
					}
				}
				if ((langText != null) && (!langText.isEmpty()))
					print(R.getString("Fremdsprachen") + ": " + langText, largeFont, this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 4, GetColor(Color.orange));
				// A positive Buchsatz prints a "hand out n times" line in red, or in black when
				// not in colour.
				if (this.doLeser.getInt("Buchsatz") > 0) {
					print(this.doLeser.getInt("Buchsatz") + R.getString("-fach_aushaendigen"), largeFont, this.getLeftPrintStart() + deltaXnames, (int) (this.curY + deltaY * 5), GetColor(Color.red));
				}
			} else {
				print(this.doLeser.getText("Strasse"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 3);
				print(this.doLeser.getText(A.PLZ) + " " + this.doLeser.getText("Ort"), this.getLeftPrintStart() + deltaXnames, (int) this.curY + deltaY * 4);
			}

			// Readers without a card ID get no barcode.
			if (ausweisId.length() > 0) {
				printBarcode(ausweisId, xBarcode, (int) this.curY + deltaY);
			}

			this.curY += blockFeed;
			// inverse toggles per block so that photo and barcode sides alternate down the page.
			inverse = !inverse;
			lastSex = sex;
		}
		this.doLeser.closeQuery();
	}

	@Override
	protected void afterPrinting() {
		super.afterPrinting();
		// Reports the number of cached pages and the chosen printer's name, or a default-printer
		// text when no print service is set.
		Global.getInstance().delegeteGlobalMessage(printablePages.size() + " " + R.getString("Seiten_gedruckt") + " -> " + (printService != null ? printService.getAttribute(PrinterName.class) : R.getString("Ausgabe_auf_Standarddrucker")));
	}

	private Color GetColor(Color colored) {
		// Colour is applied only when colour printing is enabled; otherwise all coloured lines
		// print black.
		return inColor ? colored : Color.black;
	}

	public void SetInColor(Boolean inColor) {
		this.inColor = inColor;
	}

	public void SetCourses(boolean selected) {
		this.printCourses = selected;
	}

	public void SetLanguages(Boolean[] printLanguages) {
		this.printLanguages = printLanguages;
	}

}
