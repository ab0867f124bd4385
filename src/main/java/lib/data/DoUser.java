/*
 * Maps the Benutzer table of program users: id, name, a password column of 64 characters, a
 * one-character permission group, a flag for prolonging to a fixed date, and a location. Only the
 * user id is indexed.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * Entity. Program users with their password, permission group and location.
 */
public final class DoUser extends DataObject {

	public static final String TABLE_NAME = "Benutzer";

	public static final AbstractAttribute[] attributes = {
		A.BENUTZER_ID,
		new VarcharAttribute("Benutzername", "BenutzerBz", 60),
		new VarcharAttribute("Passwort (verschl\u00fcsselt)", "BnPasswort", 64),
		new CharAttribute("Berechtigungsgruppe", "GruppenId", 1),
		new BooleanAttribute("Verl\u00e4ngerung mit festem Datum", "VerlaeFix"),
		A.STORTNI
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.BENUTZER_ID) }, 1)
	};

	/**
	 * Uses the application-wide Global instance as its construction details.
	 */
	public DoUser() {
		this(Global.getInstance());
	}

	public DoUser(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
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

	/**
	 * Loads the user with exactly this id. Returns false when there is none.
	 */
	public boolean loadById(String benutzerId) {
		// Passes the id string to the base load unchanged; no trimming or case folding happens
		// here.
		return load(benutzerId);
	}
}
