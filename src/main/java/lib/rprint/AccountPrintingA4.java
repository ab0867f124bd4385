/*
 * Builds an A4 account listing for one reader: a configured header, the reader's identification
 * lines, then one loans table, then a reservations table if any exist. The loans table is fed by
 * three queries in turn: ordinary loans, rows from DoAuslK, and licences from DoLizenz.
 * getBarcodeWidthPlus runs before the table header so the barcode column can be widened for long
 * licence keys. It reuses the doLizenz field, which the licence loop later selects again. Each
 * loop stops early when isToRun turns false and closes its query afterwards.
 */
package lib.rprint;

import de.lorvatra.appletserver.SessionData;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;
import de.lorvatra.io.Logger;
import de.lorvatra.print.FontSpecification;
import de.lorvatra.util.DateString;
import de.lorvatra.util.StringFunctions;

import java.util.Vector;

import lib.common.Parameter;
import lib.data.A;
import lib.data.DoAuslK;
import lib.data.DoAuslLeserKata;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoLizenz;
import lib.data.DoMedArt;
import lib.data.DoVormerkung;
import lib.ouic.ExtendedSessionData;

public class AccountPrintingA4 extends AccountPrinting {

	public AccountPrintingA4(ExtendedSessionData sessionData, Vector<Identifier> identifiers) {
		super(sessionData, identifiers);
	}
	
	public AccountPrintingA4(ExtendedSessionData sessionData, int identifyValueInt) {
		this(sessionData, new Identifier(identifyValueInt));
	}

	public AccountPrintingA4(ExtendedSessionData sessionData, Identifier identifier) {
		super(sessionData, identifier);
	}

	@Override
	public String getPrinterJobName() {
		return "Account Printing";
	}
	
	protected void fillList() {
		setFont(new FontSpecification(1, getDefaultFont().getSize() + 1));
		addTitle(getAppResStr("Konto"));
		String headLines = Parameter.getInstance().getValue(Parameter.ACCOUNT_HEADER);
		setDefaultProportion(new int[] {35});
		String[] lines = StringFunctions.getStringLines(headLines);
		for (int i = 0; i < lines.length; i++)
			add(new String[] {lines[i]});
		doLeser = new DoLeser(sessionData);
		doLeser.load(leserId);
		setDefaultProportion(new int[] {10,25});
		if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_NAME_IN_ACCOUNT_PRINTING)) {
			add(new String[] {getAppResStr("Name,_Vorname") + ":", doLeser.getText("Nachname") + ", " + doLeser.getText("Vorname")});
		}
		add(new String[] {getAppResStr("Ausweis-Nummer") + ":", doLeser.getText("AusweisId")});
		add(new String[] {getAppResStr("Stand") + ":", new DateString().getEditableDateStringShort()});
		addEmptyLine();
		setFont(new FontSpecification(1, getDefaultFont().getSize()));
		add(getAppResStr("Ausleihen"));
		addEmptyLine(0.5);
		resetFont();
		doAuslLeserKata = new DoAuslLeserKata(sessionData);
		doAuslLeserKata.selectForLeser(leserId);
		int barcodeWidthPlus = getBarcodeWidthPlus(leserId, sessionData);
		// Width moves between the title and barcode columns so the total stays 126, e.g. with
		// barcodeWidthPlus 11 the proportions become 10, 69, 31, 16.
		setDefaultProportion(new int[] {10, 80-barcodeWidthPlus, 20+barcodeWidthPlus, 16});
		addTableHeader(new String[] {
			getAppResStr("MA"), 
			getAppResStr("Titel"), 
			getAppResStr("Barcode"), 
			getAppResStr("Rueckgabe")});
		// isToRun lets a cancelled print stop partway through the table; the query is still closed
		// after the loop.
		while (isToRun() && doAuslLeserKata.nextRow()) {
			DateString rueckgabe = new DateString(sessionData.getLocale(), doAuslLeserKata.getDate("Rueckgabe"));
			add(new String[] {
				doAuslLeserKata.getText("MedArtKb"), 
				doAuslLeserKata.getText("RAKkurz"), 
				doAuslLeserKata.getText("MedienEtik"), 
				rueckgabe.getEditableDateStringShort()});
		}
		doAuslLeserKata.closeQuery();
		
		WhereConditionForPrepStmts wc;
		
		if (doAuslK == null) {
			doAuslK = new DoAuslK(sessionData);				
		}
		// Second source for the same table: DoAuslK rows for this reader, with media type and
		// title taken from the catalogue record and LeihCode shown in the barcode column.
		wc = new WhereConditionForPrepStmts(doAuslK);
		wc.append(A.LESER_NI, leserId.getIntIdentifier());
		doAuslK.select(wc);
		
		while (isToRun() && doAuslK.nextRow()) {
			if (doKata == null) {
				doKata = new DoKata(sessionData);
			}
			doKata.load(doAuslK.getInt(A.KATALOG_NI));
			DateString rueckgabe = new DateString(doAuslK.getDate("Rueckgabe"));
			Vector<String> colValues = new Vector<String>();
			colValues.add(doKata.getText("MedArtKb"));
			colValues.add(doKata.getText("RAKkurz"));
			colValues.add(doKata.getText("LeihCode"));
			colValues.add(rueckgabe.getEditableDateStringShort());
			add(colValues);
		}
		doAuslK.closeQuery();

		
		if (doLizenz == null) {
			doLizenz = new DoLizenz(sessionData);				
		}
		wc = new WhereConditionForPrepStmts(doLizenz);
		wc.append(A.LESER_NI, leserId.getIntIdentifier());
		doLizenz.select(wc);
		while (isToRun() && doLizenz.nextRow()) {
			// Defaults for a licence whose catalogue number is 0 or less: the short description at
			// index 6 and the generic eBook title. A positive number replaces both with values
			// from the catalogue.
			String medArtKb = DoMedArt.StaticShortDescriptions[6];
			String title = getAppResStr("unbestimmtes_eBook");
			if (doLizenz.getInt(A.KATALOG_NI) > 0) {
				if (doKata == null)
					{doKata = new DoKata(sessionData);}
				doKata.load(doLizenz.getInt(A.KATALOG_NI));
				medArtKb = doKata.getText("MedArtKb");
				title = doKata.getText("RAKkurz");
			}
			DateString rueckgabe = new DateString(doLizenz.getDate("Rueckgabe"));
			Vector<String> colValues = new Vector<String>();
			colValues.add(medArtKb);
			colValues.add(title);
			colValues.add(doLizenz.getLizenzSchlToPresent());
			colValues.add(rueckgabe.getEditableDateStringShort());
			add(colValues);
		}
		doLizenz.closeQuery();

		// Reservations use a plain string condition. The first nextRow both tests for rows and
		// positions on the first one, so the do-while prints that row before advancing; with no
		// rows the whole section is left out.
		DoVormerkung doVormerkung = new DoVormerkung(sessionData);
		doVormerkung.select("*", "LeserNi = " + leserId.getIntIdentifier());
		if (doVormerkung.nextRow()) {
			addEmptyLine();
			setFont(new FontSpecification(1, getDefaultFont().getSize()));
			add(getAppResStr("Vormerkungen"));
			resetFont();
			addEmptyLine(0.5);
			setDefaultProportion(new int[] {10, 100});
			addTableHeader(new String[] {
				getAppResStr("MA"), 
				getAppResStr("Titel")});
			// This local DoKata shadows the field of the same name.
			DoKata doKata = new DoKata(sessionData);
			do {
				doKata.load(doVormerkung.getInt("KatalogNi")); 
				add(new String[] {
					doKata.getText("MedArtKb"),
					doKata.getText("RAKkurz")});
			} while(isToRun() && doVormerkung.nextRow());
			doVormerkung.closeQuery();
		}

	}

	/**
	 * Returns the extra barcode-column width for the longest licence key: each character beyond 10
	 * adds 2.2, truncated to int, e.g. a 15-character key gives (15-10)*2.2 = 11. Keys of 10
	 * characters or fewer give values of zero or below, which never exceed the start value 0, so
	 * the result is never negative.
	 */
	private int getBarcodeWidthPlus(Identifier leserId, SessionData sessionData) {
		int result = 0;
		
		if (doLizenz == null) {
			doLizenz = new DoLizenz(sessionData);				
		}
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(doLizenz);
		wc.append(A.LESER_NI, leserId.getIntIdentifier());
		doLizenz.select("LizenzSchl", wc);
		while (doLizenz.nextRow()) {
			String lizenzSchl = doLizenz.getLizenzSchlToPresent();
			double plus = (lizenzSchl.length() - 10) * 2.2;
			if (plus > result)
				result = (int)plus;
		}
		doLizenz.closeQuery();
		if (result > 0) {
			Logger.getInstance().debug(getClass(), "additional barcode width = " + result);
		}
		return result;
	}

}
