/*
 * Left-pads single-digit year values with "0" in five tables: the reader, course and
 * catalog-course tables use JAHRGANG, and the catalog and catalog-usage tables use Klassenstu.
 * Each pass selects rows whose field is greater than the empty string, parses the text, and
 * rewrites only positive numbers one character long. For example, "7" becomes "07", while "0",
 * "12", "07" and "a" are left as they are. The tables are processed one after another, each query
 * closed before the next opens. A single counter totals the changes across all passes for
 * getAmount and getFinalMessage.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;

import lib.data.A;
import lib.data.DoKata;
import lib.data.DoKataKurse;
import lib.data.DoKataNutz;
import lib.data.DoKurse;
import lib.data.DoLeser;

public class JahrgangManipulation implements InterruptibleProcess2 {
	private ExtendedSessionResources esr;
	/**
	 * Reset at the start of perform; counts changed rows over all five tables.
	 */
	private int counter;

	public JahrgangManipulation(ExtendedSessionResources esr) {
		this.esr = esr;
	}

	public String getName() {
		return esr.getAppResStr("Jahrgang-Manipulation");
	}

	public void perform(DataObjectConstructionDetails docd, AliveConfirmer ac, StatusInfoPresenter sip) {
		DoLeser doLeser = new DoLeser(docd);
		doLeser.setSilentUpdate(true);
		WhereCondition wc = new WhereCondition(doLeser);
		// Comparing with "" excludes empty values from the selection.
		wc.append(A.JAHRGANG, ">", "");
		doLeser.select(wc);
		counter = 0;
		String jahrgang;
		while(doLeser.nextRow()) {
			jahrgang = doLeser.getText(A.JAHRGANG);
			try {
				int value = Integer.valueOf(jahrgang);
				// The length check leaves already padded values such as "07" unchanged, so running
				// this again changes nothing. Negative values such as "-1" fail the value test.
				if(value>0 && jahrgang.length()==1) {
					counter++;
					sip.setStatusInformation("(user) "+counter);
					doLeser.setText(A.JAHRGANG, "0"+jahrgang);
					doLeser.save();
				}
			} catch (NumberFormatException e) {				
			}
		}
		doLeser.closeQuery();
		DoKata doKata = new DoKata(docd);
		doKata.setSilentUpdate(true);
		wc = new WhereCondition(doKata);
		wc.append("Klassenstu", ">", "");
		doKata.select(wc);
		while(doKata.nextRow()) {
			jahrgang = doKata.getText("Klassenstu");
			try {
				int value = Integer.valueOf(jahrgang);
				if(value>0 && jahrgang.length()==1) {
					counter++;
					sip.setStatusInformation("(book) "+counter);
					doKata.setText("Klassenstu", "0"+jahrgang);
					doKata.save();
				}
			} catch (NumberFormatException e) {				
			}
		}
		doKata.closeQuery();
		DoKataNutz doKataNutz = new DoKataNutz(docd);
		doKataNutz.setSilentUpdate(true);
		wc = new WhereCondition(doKataNutz);
		wc.append("Klassenstu", ">", "");
		doKataNutz.select(wc);
		while(doKataNutz.nextRow()) {
			jahrgang = doKataNutz.getText("Klassenstu");
			try {
				int value = Integer.valueOf(jahrgang);
				if(value>0 && jahrgang.length()==1) {
					counter++;
					sip.setStatusInformation("(book) "+counter);
					doKataNutz.setText("Klassenstu", "0"+jahrgang);
					doKataNutz.save();
				}
			} catch (NumberFormatException e) {				
			}
		}
		doKataNutz.closeQuery();
		DoKurse doKurse = new DoKurse(docd);
		doKurse.setSilentUpdate(true);
		wc = new WhereCondition(doKurse);
		wc.append(A.JAHRGANG, ">", "");
		doKurse.select(wc);
		while(doKurse.nextRow()) {
			jahrgang = doKurse.getText(A.JAHRGANG);
			try {
				int value = Integer.valueOf(jahrgang);
				if(value>0 && jahrgang.length()==1) {
					counter++;
					sip.setStatusInformation("(book) "+counter);
					doKurse.setText(A.JAHRGANG, "0"+jahrgang);
					doKurse.save();
				}
			} catch (NumberFormatException e) {				
			}
		}
		doKurse.closeQuery();
		DoKataKurse doKataKurse = new DoKataKurse(docd);
		doKataKurse.setSilentUpdate(true);
		wc = new WhereCondition(doKataKurse);
		wc.append(A.JAHRGANG, ">", "");
		doKataKurse.select(wc);
		while(doKataKurse.nextRow()) {
			jahrgang = doKataKurse.getText(A.JAHRGANG);
			try {
				int value = Integer.valueOf(jahrgang);
				if(value>0 && jahrgang.length()==1) {
					counter++;
					sip.setStatusInformation("(book) "+counter);
					doKataKurse.setText(A.JAHRGANG, "0"+jahrgang);
					doKataKurse.save();
				}
			} catch (NumberFormatException e) {				
			}
		}
		doKataKurse.closeQuery();
		// All five data objects are freed only after every pass has finished.
		doLeser.free();
		doKata.free();
		doKataNutz.free();
		doKurse.free();
		doKataKurse.free();
	}
	public int getAmount() {
		return counter;
	}
	public String getFinalMessage(){
		// Combines the total number of changes with the localized changes text.
		return getAmount()+" "+esr.getFrameworkResourceString("TEXT_CHANGES");
	}
}
