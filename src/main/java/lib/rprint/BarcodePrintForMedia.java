/*
 * Prints media labels. getIDs collects the identifiers of the media matching a caller-supplied
 * where condition, ordered by MedienEtik, and passes them with a form id to the IdCardPrintStd
 * constructor. printIdCard then draws one label per identifier.
 */
package lib.rprint;

import de.lorvatra.dataobj.Identifier;

import java.util.Vector;

import lib.common.Parameter;
import lib.data.A;
import lib.data.DoKata;
import lib.data.DoMedien;
import lib.ouic.ExtendedSessionData;

public class BarcodePrintForMedia extends IdCardPrintStd {

	protected DoMedien doMedien;

	protected DoKata doKata;

	/**
	 * Static so it can run inside the super(...) argument list before the object exists;
	 * whereCondition goes into the select as given.
	 */
	public static Vector<Identifier> getIDs(ExtendedSessionData sessionData, String whereCondition) {
		DoMedien doMedien = new DoMedien(sessionData);
		Vector<Identifier> ids = new Vector<Identifier>();
		doMedien.select("*", whereCondition, "MedienEtik");
		while (doMedien.nextRow()) {
			ids.add(doMedien.getIdentifier());
		}
		doMedien.closeQuery();
		return ids;
	}

	public BarcodePrintForMedia(ExtendedSessionData sessionData, String whereCondition, int formId) {
		super(sessionData, getIDs(sessionData, whereCondition), formId);
	}

	@Override
	protected void printIdCard(Identifier id) {
		
		// Fresh data objects for each label, so no record carries over between identifiers.
		doMedien = new DoMedien(sessionData);
		doKata = new DoKata(sessionData);

		Parameter parm = Parameter.getInstance();

		doMedien.load(id);
		doKata.load(doMedien.getInt(A.KATALOG_NI));
			
		// The barcode is always drawn. Each text part below is drawn only when its X or Y position
		// is positive, so setting both to 0 or less hides it.
		drawBarcode(doMedien.getText("MedienEtik"), parm.getValueAsInt(Parameter.MEDIALABEL_BARCODE_POS_X), parm.getValueAsInt(Parameter.MEDIALABEL_BARCODE_POS_Y));

		if (parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_X) > 0 || parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_Y) > 0) {					
			drawString(doMedien.getText("MedienEtik"), parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_X), parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_Y),
					parm.getValueAsInt(Parameter.MEDIALABEL_ID_FONT_SIZE), false);
		}
		if (parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_X) > 0 || parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_Y) > 0) {
			drawString(doKata.getSignature(),
					parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_X), parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_Y),
					parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_FONT_SIZE), false);
		}
		if (parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_X) > 0 || parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_Y) > 0) {
			drawString(doKata.getRAKline1(), 
					parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_X), parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_Y),
					parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_FONT_SIZE), false);
		}
	}
		
}
