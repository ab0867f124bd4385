/*
 * Maps media types, keyed by a three-character short code, with description, loan period,
 * extension period and a hidden flag. A static list of short codes, chosen by the default
 * language, lets isPhysical tell physical from non-physical types. Deleting a type is refused
 * while any catalog entry still uses its code. That check goes through a catalog object created on
 * first use.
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
import de.lorvatra.dataobj.LoadableByDescription;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

public final class DoMedArt extends DataObject implements LoadableByDescription
{
	public static final String TABLE_NAME = "MedArt";
	
	public static final AbstractAttribute[] attributes = {
		new CharAttribute("Kurzbezeichnung Medienart", "MedArtKb", 3),
		new VarcharAttribute("Bezeichnung Medienart", "MedArtBz", 60),
		A.FRIST,
		new NumericAttribute("Verlängerungsfrist in Tagen", "FristVerl"),
		new BooleanAttribute("In Auswahl verbergen", "verbergen")
	};
	
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("MedArtKb", 0) }, 1)
	};
			
	/**
	 * Both lists hold the same type at the same position, so index-based checks work in either
	 * language. The choice is made once, when the class loads.
	 */
	public static final String[] StaticShortDescriptions = Global.getDefaultLanguage() == 1 ?
		new String[] { "Bk", "Pd", "CD", "MC", "Gm", "Es", "eBk", "eAu", "eMu", "eVi", "ePa", "DVD", "BD" } :
		new String[] { "Buc", "Zei", "CD", "MC", "Spi", "Auf", "eBk", "eAu", "eMu", "eVi", "ePa", "DVD", "BD" };
	/** Indices 5 to 10 of the short descriptions denote non-physical media. */
	public static boolean isPhysical(String medArtKb) {
		// Null or any unknown code yields true, since only the six listed codes yield false.
		return !StaticShortDescriptions[5].equals(medArtKb)
			&& !StaticShortDescriptions[6].equals(medArtKb)
			&& !StaticShortDescriptions[7].equals(medArtKb)
			&& !StaticShortDescriptions[8].equals(medArtKb)
			&& !StaticShortDescriptions[9].equals(medArtKb)
			&& !StaticShortDescriptions[10].equals(medArtKb);
	}
	
	public DoMedArt() {
		this(Global.getInstance());
	}

	public DoMedArt(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoMedArt(Connection connection) {
		super(connection);
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes() {
		return attributes;
	}

	public Index[] getIndices() {
		return indices;
	}

	public String getDescriptionColumnName() {
		return "MedArtBz";
	}

	/**
	 * Created on first use, registered with this object, and reused for later checks.
	 */
	private DoKata doKataForUseCheck;
	
	/**
	 * Returns false when any catalog row has this short code in MedArtKb, and true otherwise.
	 */
	public boolean isDeletionAllowed(Identifier identifier) {
		if (doKataForUseCheck == null) {
			register(doKataForUseCheck = new DoKata());
		}
		if (doKataForUseCheck.contains("MedArtKb", identifier.getStringIdentifier())) {
			return false;
		}
		return true;
	}
		

}
