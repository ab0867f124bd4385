/*
 * Backs a logged-in reader's account page that lists current loans and reservations and lets the
 * reader prolong marked loans or delete marked reservations. handle first applies the pressed
 * button to the checkboxes built during the previous render, then clears the lists and reruns both
 * queries. The page then loops nextRow and nextRowRes. Each step adds one checkbox and one
 * identifier, and the getters read the current row.
 */
package lib.opac;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.MustButton;
import de.lorvatra.markup.MustCheckBox;
import de.lorvatra.markup.SessionData;
import de.lorvatra.util.DateString;

import java.util.Vector;

import lib.common.LendTransaction;
import lib.common.Parameter;
import lib.common.R;
import lib.data.DoAusl;
import lib.data.DoKata;
import lib.data.DoMedien;
import lib.data.DoVormerkung;

public class AccountButler extends OpacButler {
	
	
	public DoAusl doAusl;
	public DoMedien doMedien;
	public DoKata doKata;
	public DoVormerkung doVormerkung;
	
	private LendTransaction lendTrans;
	
	/**
	 * selections and identifiers are parallel: the checkbox at index i belongs to the medium
	 * identifier at index i, both appended together in nextRow.
	 */
	private Vector<MustCheckBox> selections = new Vector<MustCheckBox>();
	private Vector<Identifier> identifiers = new Vector<Identifier>();
	public MustButton prolButton;
	public MustButton returnButton;
	
	/**
	 * Parallel pair like selections and identifiers, but for reservation rows appended in
	 * nextRowRes.
	 */
	private Vector<MustCheckBox> selectionsRes = new Vector<MustCheckBox>();
	private Vector<Identifier> identifiersRes = new Vector<Identifier>();
	public MustButton delResButton;
	
	
	public AccountButler(SessionData sessionData) {
		super(sessionData);
		doAusl = new DoAusl(sessionData);
		doMedien = new DoMedien(sessionData);
		doKata = new DoKata(sessionData);
		doVormerkung = new DoVormerkung(sessionData);
		
		lendTrans = new LendTransaction((ExtendedSessionData) sessionData);
		
		prolButton = new MustButton(R.getString("Markierte_verlaengern"), "Verl");
		returnButton = new MustButton(R.getString("Markierte_zurueckgeben"), "Rueck");
		delResButton = new MustButton(R.getString("Markierte_loeschen"), "Delete");
	}
	
	
	public String getUserName() {
		return esd.currentReader.getTitledFullNameWithAusweisId();
	}
	
	
	@Override
	public String getHeader() {
		return Parameter.getInstance().getValue(Parameter.OPAC_HEADER);
	}
	
	
	@Override
	public String getFooter() {
		return Parameter.getInstance().getValue(Parameter.OPAC_FOOTER);
	}
	
	
	@Override
	protected void handle(GeneralizedRequest request) {
		// Sessions not logged in get no action and no query, so the lists stay as they were.
		if (ExtendedSessionData.PERSONALIZATION_LOGGED_IN != esd.personalization) // not identified
			return;
		
		prolButton.fetchYourValueFromRequest(request);
		returnButton.fetchYourValueFromRequest(request);
		delResButton.fetchYourValueFromRequest(request);
		
		if (prolButton.wasPressed()) {
			// Reads the marks into the checkboxes created during the previous render. This must
			// happen before the lists are cleared below.
			for (MustCheckBox mustCheckBox : selections)
				mustCheckBox.fetchYourValueFromRequest(request);
			prolong();
		}
		else
			if (returnButton.wasPressed()) {
				
			}
			else
				if (delResButton.wasPressed()) {
					for (MustCheckBox mustCheckBox : selectionsRes)
						mustCheckBox.fetchYourValueFromRequest(request);
					deleteReservation();
				}
		
		// Clearing happens only after the actions, because prolong and deleteReservation index
		// into the previous render's entries. The new select then lets nextRow rebuild them in
		// step with the rows.
		selections.removeAllElements();
		identifiers.removeAllElements();
		doAusl.select("*", "LeserNi = " + esd.currentReader.getIdentifyValueInt(), "Rueckgabe");
		
		selectionsRes.removeAllElements();
		identifiersRes.removeAllElements();
		doVormerkung.select("*", "LeserNi = " + esd.currentReader.getIdentifyValueInt(), "VormerkDat");
		
	}
	
	
	@Override
	public boolean nextRow() {
		boolean result = doAusl.nextRow();
		if (result) {
			selections.add(new MustCheckBox(""));
			// Loads the medium and its catalog record for the current loan so the page can show
			// title data for this row.
			doMedien.load(doAusl.getInt("MedienNi"), "KatalogNi, MedienEtik");
			doKata.load(doMedien.getInt("KatalogNi"));
			identifiers.add(doMedien.getIdentifier());
		}
		return result;
	}
	
	
	/**
	 * Vector.lastElement throws NoSuchElementException when empty, so call this only after nextRow
	 * has returned true.
	 */
	public MustCheckBox getCheckBox() {
		return selections.lastElement();
	}
	
	
	public boolean isProlongationToOffer() {
		// Offered only for loans that are not overdue and below the configured maximum. For
		// example, with a maximum of 2, AnzVerl 1 gives true and AnzVerl 2 gives false.
		return !doAusl.isDelayed() &&
				doAusl.getInt("AnzVerl") < Parameter.getInstance().getValueAsInt(Parameter.PROLONGATION_MAX_AMOUNT);
	}
	
	
	public String getReturnDate() {
		String result = new DateString(sessionData.locale, doAusl.getDate("Rueckgabe")).getEditableDateStringShort();
		if (doAusl.isDelayed())
			result = "<font color=\"#CC0000\">" + result + "</font>";
		return result;
	}
	
	
	private void prolong() {
		int counter = -1;
		for (MustCheckBox checkBox : selections) {
			counter++;
			if (checkBox.isSelected()) {
				// counter is the index shared with identifiers. A reserved medium is not
				// prolonged; instead a message naming its title is kept for display.
				if (lendTrans.isReservedMedium(identifiers.get(counter).getIntIdentifier())) {
					doMedien.load(identifiers.get(counter));
					doKata.load(doMedien.getInt("KatalogNi"));
					setMessageToKeep(R.getString("Titel_ist_vorgemerkt") + ": " + doKata.getRAKline1());
				}
				else
					doAusl.prolong(identifiers.get(counter).getIntIdentifier());
			}
		}
	}
	
	public boolean nextRowRes() {
		boolean result = doVormerkung.nextRow();
		if (result) {
			selectionsRes.add(new MustCheckBox(""));
			// Loads the reserved title's catalog record so the page can show it for this row.
			doKata.load(doVormerkung.getInt("KatalogNi"));
			identifiersRes.add(doVormerkung.getIdentifier());
		}
		return result;
	}
	
	
	public MustCheckBox getCheckBoxRes() {
		return selectionsRes.lastElement();
	}
	
	
	public String getReserveDate() {
		return new DateString(sessionData.locale, doVormerkung.getDate("VormerkDat")).getEditableDateStringShort();
	}
	
	
	private void deleteReservation() {
		int counter = -1;
		for (MustCheckBox checkBox : selectionsRes) {
			counter++;
			if (checkBox.isSelected()) {
				// Deletes the reservation whose identifier sits at the same index as the marked
				// checkbox.
				doVormerkung.delete(identifiersRes.get(counter));
			}
		}
	}

}
