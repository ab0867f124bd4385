/*
 * Prints reader ID cards. For each identifier, printIdCard loads the reader into the shared
 * doLeser and draws the configured elements at positions taken from Parameter: logo, photo, two
 * fixed texts, name, birth date, street, postal line, lending group and barcode. An element is
 * skipped when its X position is 0 or less. Y positions, font sizes and bold flags are read only
 * for elements that are enabled.
 */
package lib.rprint;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.ByteUtil;
import de.lorvatra.util.DateString;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import lib.common.Parameter;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.ouic.ExtendedSessionData;

public class IdCardPrint extends IdCardPrintStd {

	protected DoLeser doLeser;

	private DoAuslGru doAuslGru;

	/**
	 * The Parameter instance is taken when the object is created and read on every draw.
	 */
	private Parameter parm = Parameter.getInstance();
	
	private String logoFileSpec = "clientImages/logoIDcard.jpg";
	
	private boolean logoAvailable;

	public IdCardPrint(ExtendedSessionData sessionData, Vector<Identifier> ids, int formId) {
		super(sessionData, ids, formId);
		doLeser = new DoLeser(sessionData);
		// The logo path is resolved against getRealPath once. If the file is missing, the logo is
		// skipped on every card even when its position is set.
		File logoFile = new File(sessionData.getRealPath() + logoFileSpec);
		logoAvailable = logoFile.exists();
	}
	
	@Override
	protected void printIdCard(Identifier id) {
		
		doLeser.load(id);

		if (parm.getValueAsInt(Parameter.AUSWEIS_LOGO_POS_X) > 0 && logoAvailable) 
			drawImage(logoFileSpec, parm.getValueAsInt(Parameter.AUSWEIS_LOGO_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_LOGO_POS_Y));

		if (parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_X) > 0) {
			// Photo bytes are passed through ByteUtil.encode before drawing; a null value skips
			// the image.
			byte[] photoData = doLeser.getBytes("PassbDaten");
			if (photoData != null) {
				drawImageFromData(ByteUtil.encode(photoData), parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_X), 
						parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_Y), parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_WIDTH));
			}
		}

		if (parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_X) > 0) {
			drawString(parm.getValue(Parameter.AUSWEIS_FIXTEXT), parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_Y),
					parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_FIXTEXT_BOLD));
		}
		
		if (parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_X) > 0) {
			drawString(parm.getValue(Parameter.AUSWEIS_FIXTEXT2), parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_Y),
					parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_FIXTEXT2_BOLD));
		}
		
		if (parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_X) > 0) {
			drawString(doLeser.getTitledFullName(), parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_Y),
					parm.getValueAsInt(Parameter.AUSWEIS_LESER_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_LESER_BOLD));
		}
		
		if (parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_X) > 0) {
			Date geb = doLeser.getDate("Geboren");
			// A null birth date draws nothing rather than an empty field.
			if (geb != null) {
				drawString(new DateString(sessionData.getLocale(), geb).getEditableDateString(),
						parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_Y),
						parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_GEBOREN_BOLD));
			}
		}

		if (parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_X) > 0) {
			drawString(doLeser.getText("Strasse"), parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_Y),
					parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_STRASSE_BOLD));
		}
			
		if (parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_X) > 0) {
			// A country id that is non-blank after trim prefixes the postcode with a hyphen, e.g.
			// "A", "1010", "Wien" becomes "A-1010 Wien".
			String landPrefix = doLeser.getText("LandId").trim();
			if (landPrefix.length() > 0) 
				landPrefix += "-";
			drawString(landPrefix + doLeser.getText("PLZ") + " " + doLeser.getText("Ort"), 
					parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_Y),
					parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_PLZ_ORT_BOLD));
		}
		
		if (parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_X) > 0) {
			if (doAuslGru == null) {
				doAuslGru = new DoAuslGru(sessionData);				
			}
			int auslGruNi = doLeser.getInt("AuslGruNi");
			// Readers with group number 0 or less get no group line; DoAuslGru is created on first
			// need and reused across cards.
			if (auslGruNi > 0) {
				doAuslGru.load(auslGruNi);
				drawString(doAuslGru.getText("AuslGruBz"),
						parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_Y),
						parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_FONT_SIZE), parm.getValueAsBoolean(Parameter.AUSWEIS_AUSLEIHGRUPPE_BOLD));
			}
		}
		
		// Unlike the text elements, the barcode has no font settings, and it also requires a
		// non-empty AusweisId.
		if (parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_X) > 0 && doLeser.getText("AusweisId").length() > 0) {					
			drawBarcode(doLeser.getText("AusweisId"), parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_X), parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_Y));
		}

	}
}
