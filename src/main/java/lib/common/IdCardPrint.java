/*
 * Prints ID cards on a regular printer for all readers matching an SQL where condition, sorted by
 * surname and first name. It collects their identifiers, builds an IdCardDrawer on the ID-card
 * form chosen by the AUSWEIS_FORM parameter, sets the configured default font, and hands both to
 * the form-printing base class along with the given form ID.
 */
package lib.common;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.Forms;
import de.lorvatra.middle.FrameworkTextResource;
import de.lorvatra.print.FormPrintingForIDs;
import de.lorvatra.wuic.GlobalInWuicStd;

import java.util.Vector;

import lib.data.DoLeser;

public class IdCardPrint extends FormPrintingForIDs {

    public IdCardPrint(Vector<Identifier> ids, int formId, FrameworkTextResource frameworkTextResource) {
        super(ids, new IdCardDrawer(Forms.getIDCardForm(Parameter.getInstance().getValueAsInt(Parameter.AUSWEIS_FORM))),
                frameworkTextResource, formId);

        setDefaultFontName(Parameter.getInstance().getValue(Parameter.AUSWEIS_FONT_NAME));
    }

    /**
     * Standalone run: opens the global connections, prints cards for readers whose Nachname starts
     * with "Me" on the printer set for this class, then closes the main connection and exits.
     */
    public static void main(String[] args) {
        Global.getInstance().connectionSpecification = new ConnectionSpecification("Perpustakaan");
        Global.getInstance().createOrCheckConnections();

        print("Nachname like 'Me%'", Parameter.getInstance().getValueAsInt(Parameter.AUSWEIS_FORM), Global
                .getInstance().getParametersForPrintingUser().getPrinterName(IdCardPrint.class),
                GlobalInWuicStd.getInstanceStd());

        Global.getInstance().closeMainConnection();
        System.exit(0);
    }

    public static void print(String whereCondition, int formId, String printerName,
            FrameworkTextResource frameworkTextResource) {
        DoLeser doLeser = new DoLeser();
        Vector<Identifier> ids = new Vector<Identifier>();
        // The where condition goes into the select as given; all IDs are collected and the query
        // closed before printing starts.
        doLeser.select("*", whereCondition, "Nachname, Vorname");
        while (doLeser.nextRow()) {
            ids.add(doLeser.getIdentifier());
        }
        doLeser.closeQuery();
        IdCardPrint print = new IdCardPrint(ids, formId, frameworkTextResource);
        print.setPrinter(printerName);
        print.print(R.getString("Ausweise_drucken"));
    }

}
