/*
 * Reads every row of the reminder sequence (media label, reader name, title, loan, return and
 * reminder dates), joins each row's fields with semicolons, and shows the lines in a text dialog.
 * The constructor runs all of this straight away.
 */
package lib.report;

import de.lorvatra.wuic.StandardDialog;

import java.util.Vector;

import lib.data.DoMahnFolge;

public class MahnAnzeigeTemp {

	public MahnAnzeigeTemp () {
		this.show();
	}

	private void show() {
		Vector<String> items = new Vector<String>();
		DoMahnFolge doMahnFolge = new DoMahnFolge();
		doMahnFolge.selectAll();
		while (doMahnFolge.nextRow()) {
			items.add(doMahnFolge.getText("MedienEtik") + "; "
					+ doMahnFolge.getText("Nachname") + "; "
					+ doMahnFolge.getText("Vorname") + "; "
					+ doMahnFolge.getText("Titel") + "; "
					+ doMahnFolge.getDate("AuslDatum") + "; "
					+ doMahnFolge.getDate("Rueckgabe") + "; "
					+ doMahnFolge.getDate("Mahndatum"));
		}
		doMahnFolge.closeQuery();
		StandardDialog.presentText(null, items, "hi");
	}

}
