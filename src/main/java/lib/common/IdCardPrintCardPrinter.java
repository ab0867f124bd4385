/*
 * Prints ID cards on a card printer for readers matching an SQL where condition, ordered by
 * surname and first name, giving their identifiers to the standard card-printer base with an
 * IdCardDrawer sized from the card constants.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.FrameworkTextResource;
import de.lorvatra.print.IdCardPrintStdCardPrinter;
import de.lorvatra.wuic.GlobalInWuicStd;

import java.util.Vector;

import lib.data.DoLeser;

public class IdCardPrintCardPrinter extends IdCardPrintStdCardPrinter {

    public IdCardPrintCardPrinter(Vector<Identifier> ids, FrameworkTextResource frameworkTextResource) {
        super(ids, new IdCardDrawer((int) CARD_HEIGHT, (int) CARD_WIDTH), frameworkTextResource);
    }

    public static void print(String whereCondition, String printerName) {
        DoLeser doLeser = new DoLeser();
        Vector<Identifier> ids = new Vector<Identifier>();
        doLeser.select("*", whereCondition, "Nachname, Vorname");
        while (doLeser.nextRow()) {
            ids.add(doLeser.getIdentifier());
        }
        doLeser.closeQuery();
        // Uses the standard global text resource, where IdCardPrint.print takes one from its
        // caller.
        IdCardPrintCardPrinter print = new IdCardPrintCardPrinter(ids, GlobalInWuicStd.getInstanceStd());
        print.setPrinter(printerName);
        print.print(R.getString("Ausweise_drucken"));
    }

}
