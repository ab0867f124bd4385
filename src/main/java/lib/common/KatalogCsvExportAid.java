package lib.common;

import de.lorvatra.middle.CsvExportAid;

import lib.data.DoFachber;
import lib.data.DoKata;
import lib.data.DoKlarSyst;
import lib.data.DoMandant;
import lib.data.DoSperrKat;
import lib.data.DoSprache;

/**
 * Writes the columns of the current catalogue record of a DoKata into a CSV line. Keys of other
 * tables are written as the description of the referenced row.
 */
public class KatalogCsvExportAid extends CsvExportAid {

	private DoKata doKata;
	private DoKlarSyst doKlarSyst;
	private DoSperrKat doSperrKat;
	private DoFachber doFachber;
	private DoSprache doSprache;
	private DoMandant doMandant;

	public KatalogCsvExportAid(DesktopExtendedSessionResources esr, DoKata doKata) {
		super(esr, doKata);
		this.doKata = doKata;
		register(doKlarSyst = new DoKlarSyst(esr));
		register(doSperrKat = new DoSperrKat(esr));
		register(doFachber = new DoFachber(esr));
		register(doSprache = new DoSprache(esr));
		register(doMandant = new DoMandant(esr));
	}

	/**
	 * The classification is written with all its levels. When a lookup finds nothing, an empty
	 * value keeps the column count unchanged.
	 */
	protected void addColumnValue(String columnName, StringBuffer line) {
		if ("KlarSystNi".equals(columnName)) {
			int klarSystNi = doKata.getInt(columnName);
			addValue(klarSystNi > 0 ? doKlarSyst.getAll(klarSystNi) : "", line);
		} else if ("SperrKatNi".equals(columnName)) {
			addValue(doSperrKat.load(doKata.getInt(columnName)) ? doSperrKat.getText("SperrKatBz") : "", line);
		} else if ("FachberNi".equals(columnName)) {
			addValue(doFachber.load(doKata.getInt(columnName)) ? doFachber.getText("FachberBz") : "", line);
		} else if ("SpracheNi".equals(columnName)) {
			addValue(doSprache.load(doKata.getInt(columnName)) ? doSprache.getText("SpracheBz") : "", line);
		} else if ("MandantNi".equals(columnName)) {
			addValue(doMandant.load(doKata.getInt(columnName)) ? doMandant.getText("MandantBz") : "", line);
		} else {
			super.addColumnValue(columnName, line);
		}
	}
}
