/*
 * Maps bilingual profiles, each with an id, a name and a sort position. hasGotAnyRecord tells
 * whether the table holds any row. getDeletionHindrance reports which other tables still reference
 * a profile through BILINGUAL_ID. It checks readers and catalog entries through helper objects
 * created lazily on this object's connection.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.util.HintContainer;

import java.sql.Connection;

import lib.common.Global;
import lib.common.R;

/*
* Entity. Bilingual profiles.
*/
public final class DoBilingual extends DataObject {

	public static final String TABLE_NAME 		= "Bilingual";

	public static final AbstractAttribute[] attributes = {
		A.BILINGUAL_ID,
		new VarcharAttribute	("Bezeichnung Bilingual-Profil",	"BilingBz",	254),
		A.SORTPOS};

	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem(A.BILINGUAL_ID, 0) }, 1	)};


	// Helper objects for use checks
	private DoLeser	doLeserForUseCheck;
	/**
	 * Both helpers stay null until getDeletionHindrance first needs them; they are then registered
	 * with this object and reused.
	 */
	private DoKata	doKataForUseCheck;


	// Konstruktoren

	public DoBilingual() {
		this(Global.getInstance());
	}

	public DoBilingual(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoBilingual(Connection connection) {
		super(connection);
	}


	// Implementierung DataObject

	@Override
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
	 * Wertet die Tabelle aus, um zu erkennen, ob die Tabelle leer ist.
	 */
	public boolean hasGotAnyRecord() {
		// Only the id column is selected, since the query serves just to test whether any row
		// comes back.
		return isQueryFindingRecords("select " + A.BILINGUAL_ID.getFieldName() + " from Bilingual");
	}

	public HintContainer getDeletionHindrance(Identifier identifier) {
		// An empty container means no reference was found. It gets at most two hints, one for
		// readers and one for the catalog.
		HintContainer hc = new HintContainer();
		if (doLeserForUseCheck == null) {
			register(doLeserForUseCheck = new DoLeser(getConnection()));
		}
		// The identifier is compared in its string form against the referencing column.
		if (doLeserForUseCheck.contains(A.BILINGUAL_ID, identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Leser"));
		}
		if (doKataForUseCheck == null) {
			register(doKataForUseCheck = new DoKata(getConnection()));
		}
		if (doKataForUseCheck.contains(A.BILINGUAL_ID, identifier.getStringIdentifier())) {
			hc.addHint(R.getString("Katalog"));
		}
		return hc;
	}
}
