/*
 * Maps the MedArt table of media types, keyed by a three-character short code, with a name, loan
 * and renewal periods in days, and a flag for hiding the type in selections. Deletion of a type is
 * refused while DoKata still has rows using its code. StaticShortDescriptions holds a fixed list
 * of short codes.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

public final class DoMedArt extends DataObject {

	public static final String tableName = "MedArt";

	private DoKata doKataForUseCheck;

	public static final AbstractAttribute[] attributes = {
		new CharAttribute("Kurzbezeichnung Medienart", "MedArtKb", 3),
		new VarcharAttribute("Bezeichnung Medienart", "MedArtBz", 60),
		new NumericAttribute("Ausleihfrist in Tagen", "Frist"),
		new NumericAttribute("Verlängerungsfrist in Tagen", "FristVerl"),
		new BooleanAttribute("In Auswahl verbergen", "verbergen") };

	public static final Index[] indices = { new Index(
		new IndexItem[] { new IndexItem("MedArtKb", 0) }, 1) };

	/**
	 * Both arrays hold 13 codes in matching positions; the choice between them is made once, at
	 * class initialisation, by whether Global's default language is 1.
	 */
	public final static String[] StaticShortDescriptions = (Global.getDefaultLanguage() == 1 ? new String[] {
		"Bk", "Pd", "CD", "MC", "Gm", "Es", "eBk", "eAu", "eMu", "eVi", "ePa", "DVD", "BD"
	} : new String[] { "Buc", "Zei", "CD", "MC", "Spi", "Auf", "eBk", "eAu", "eMu", "eVi", "ePa", "DVD", "BD" });

	public DoMedArt() {
		this(Global.getInstance());
	}

	public DoMedArt(DataObjectConstructionDetails dcd) {
		super(dcd);
	}

	public DoMedArt(Connection connection) {
		super(connection);
	}

	public String getTableName() {
		return tableName;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	@Override
	public boolean isDeletionAllowed(Identifier key) {
		// a media type still referenced by catalog entries must not be deleted
		if (doKataForUseCheck == null) {
			// Created and registered on the first check, then reused by later checks on this
			// object.
			doKataForUseCheck = new DoKata();
			register(doKataForUseCheck);
		}
		// The key's string identifier is the media-type code, compared against DoKata's MedArtKb
		// column.
		if (doKataForUseCheck.contains("MedArtKb", key.getStringIdentifier())) {
			return false;
		}
		return true;
	}
}
