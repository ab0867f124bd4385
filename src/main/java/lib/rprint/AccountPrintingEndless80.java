/*
 * Produces the account listing on narrow continuous paper. construct sets the paper to 212.6 by
 * 5000 with a 185-wide imageable area. fillList writes the header lines, the reader's
 * identification, the ordinary loans with a running count, then any reservations, and ends with a
 * horizontal line. Unlike the A4 variant it lists only DoAuslLeserKata loans, and its loan layout
 * depends on learnigAid, which the base constructor sets.
 */
package lib.rprint;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.print.FontSpecification;
import de.lorvatra.util.DateString;
import de.lorvatra.util.StringFunctions;

import java.util.Vector;

import lib.common.Parameter;
import lib.data.DoAuslLeserKata;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoVormerkung;
import lib.ouic.ExtendedSessionData;

public class AccountPrintingEndless80 extends AccountPrinting {

	public AccountPrintingEndless80(ExtendedSessionData sessionData, Vector<Identifier> identifiers) {
		super(sessionData, identifiers);
		// Both constructors that call super call construct; the int constructor reaches it through
		// the Identifier one.
		construct();
	}
	
	public AccountPrintingEndless80(ExtendedSessionData sessionData, int identifyValueInt) {
		this(sessionData, new Identifier(identifyValueInt));
	}

	public AccountPrintingEndless80(ExtendedSessionData sessionData, Identifier identifier) {
		super(sessionData, identifier);
		construct();
	}

	private void construct() {
		setPaperSize(212.6, 5000);
		setImageableArea(12, 32, 185, 4870);
	}

	@Override
	public String getPrinterJobName() {
		return "Account Printing";
	}

	protected void fillList() {
		// Keeps the default font's name and style but fixes its size at 10, and stores it in
		// defaultFont so later setFont calls restore this size.
		defaultFont = new FontSpecification(getDefaultFont().getName(), getDefaultFont().getStyle(), 10);
		setFont(defaultFont);
		String headLines = Parameter.getInstance().getValue(Parameter.ACCOUNT_HEADER);
		setDefaultProportion(new int[] {35});
		String[] lines = StringFunctions.getStringLines(headLines);
		for (int i = 0; i < lines.length; i++)
			add(new String[] {lines[i]});
		doLeser = new DoLeser(sessionData.getConnection());
		doLeser.load(leserId);
		setDefaultProportion(new int[] {35});
		if (Parameter.getInstance().getValueAsBoolean(Parameter.SHOW_NAME_IN_ACCOUNT_PRINTING)) {
			// getReaderInfo needs doLeser, which is loaded just above.
			add(new String[] {getReaderInfo()});
		}
		add(new String[] {sessionData.getAppResStr("Ausweis-Nummer") + ": " + doLeser.getText("AusweisId")});
		add(new String[] {sessionData.getAppResStr("Stand") + ": " + new DateString().getEditableDateStringShort()});
		setFont(defaultFont);
		addEmptyLine(0.5);
		doAuslLeserKata = new DoAuslLeserKata(sessionData.getConnection());
		doAuslLeserKata.selectForLeser(leserId);
		setDefaultProportion(new int[] {35, 10});
		if (learnigAid) {
			addTableHeader(new String[] {
				sessionData.getAppResStr("Nr.") + " / " + sessionData.getAppResStr("Titel"), 
				sessionData.getAppResStr("Rueckg.")});			
		}
		else {
			addTableHeader(new String[] {
				sessionData.getAppResStr("Titel"), 
				sessionData.getAppResStr("Rueckg.")});
		}
		int loanCount = 0;
		while (isToRun() && doAuslLeserKata.nextRow()) {
			loanCount ++;
			DateString rueckgabe = new DateString(sessionData.getLocale(), doAuslLeserKata.getDate("Rueckgabe"));
			// With learnigAid each loan takes two rows: the label and return date in 35/10
			// columns, then the title across width 46, then a 0.3 gap. The proportions are reset
			// for every loan because the title row changes them.
			if (learnigAid) {
				setDefaultProportion(new int[] {35, 10});
				add(new String[] {
						doAuslLeserKata.getText("MedienEtik"), 
						rueckgabe.getEditableDateStringShort()});
				setDefaultProportion(new int[] {46});
				add(new String[] {doAuslLeserKata.getText("Titel")});				
				addEmptyLine(0.3);				
			}
			else {
				add(new String[] {
						doAuslLeserKata.getText("Titel"), 
						rueckgabe.getEditableDateStringShort()});				
			}
		}
		doAuslLeserKata.closeQuery();
		setDefaultProportion(new int[] {35});
		// loanCount counts only the rows actually printed, so a run stopped by isToRun shows a
		// partial number.
		add(new String[] {sessionData.getAppResStr("Ausleihen_insgesamt") + ": " + Integer.toString(loanCount)});

		DoVormerkung doVormerkung = new DoVormerkung(sessionData.getConnection());
		doVormerkung.select("*", "LeserNi = " + leserId.getIntIdentifier());
		// As in the A4 listing, the first nextRow decides whether the reservations section appears
		// at all, and the do-while prints that row first.
		if (doVormerkung.nextRow()) {
			addEmptyLine();
			add(sessionData.getAppResStr("Vormerkungen"));
			addEmptyLine(0.5);
			setDefaultProportion(new int[] {10, 100});
			addTableHeader(new String[] {
				sessionData.getAppResStr("MA"), 
				sessionData.getAppResStr("Titel")});
			DoKata doKata = new DoKata(sessionData.getConnection());
			do {
				doKata.load(doVormerkung.getInt("KatalogNi")); 
				add(new String[] {
					doKata.getText("MedArtKb"),
					doKata.getText("Titel")});
			} while(isToRun() && doVormerkung.nextRow());
			doVormerkung.closeQuery();
		}
		addHLine();
	}

}
