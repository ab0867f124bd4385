/*
 * Lists every invoice as a line with the media label and the reader's surname and first name,
 * shown in a text dialog. For each invoice row, the media and reader records are loaded by their
 * numbers, reusing one instance of each.
 */
package lib.report;

import de.lorvatra.wuic.StandardDialog;

import java.util.Vector;

import lib.data.DoLeser;
import lib.data.DoMedien;
import lib.data.DoRechnung;

public class RechAnzeigeTemp {

	public RechAnzeigeTemp () {
		this.show();
	}

	private void show() {
		Vector<String> items = new Vector<String>();
		DoRechnung doRechnung = new DoRechnung();
		DoMedien doMedien = new DoMedien();
		DoLeser doLeser = new DoLeser();

		doRechnung.select("*");
		while (doRechnung.nextRow()) {
			doMedien.load(doRechnung.getInt("MedienNi"));
			doLeser.load(doRechnung.getInt("LeserNi"));
			items.add(
					doMedien.getText("MedienEtik") + "; "
					+ doLeser.getText("Nachname") + "; "
					+ doLeser.getText("Vorname"));
		}
		doRechnung.closeQuery();
		StandardDialog.presentText(null, items, "hi");
	}

}
