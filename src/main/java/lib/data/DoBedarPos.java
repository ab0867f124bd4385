/*
 * Maps the BedarPos table, where each row ties a demand planning, a lending group and a catalog
 * entry together and holds a usage duration and a purchase flag. The three-argument load addresses
 * one row by all three numbers. The two delete methods remove rows in bulk by a single column, and
 * DoBedarfPl.delete uses deleteAll before it removes the planning itself.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import java.sql.Connection;

import lib.common.ExtendedDataObjectConstructionDetails;
import lib.common.Global;

/**
 * Entity: positions of a demand planning per lending group and catalog entry.
 */
public class DoBedarPos extends DataObject {

	public static final String TABLE_NAME 		= "BedarPos";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute	("Lfd. Nr der Bedarfsplanung",		"BedarfPlNi"),
		A.KATALOG_NI,
		A.AUSLGRUNI,
		A.NUTZUNGSDAUER,
		new BooleanAttribute	("Kauf-Vermerk",					"KaufVerm") };

	/**
	 * The first index lists BedarfPlNi, AuslGruNi and KatalogNi. The second holds the same columns
	 * in reverse order, starting with KatalogNi.
	 */
	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("BedarfPlNi"), new IndexItem(A.AUSLGRUNI), new IndexItem("KatalogNi") }, 1	),
		new Index( new IndexItem[] { new IndexItem("KatalogNi"), new IndexItem(A.AUSLGRUNI), new IndexItem("BedarfPlNi") }, 0 )};


	// Konstruktor

	public DoBedarPos() {
		super(Global.getInstance());
	}

	public DoBedarPos(ExtendedDataObjectConstructionDetails edocd) {
		super(edocd);
	}

	public DoBedarPos(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoBedarPos(Connection connection) {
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


	public boolean load(int bedarfPlNi, int auslGruNi, int katalogNi) {
		// The key values are passed in the column order of the first index: planning, then lending
		// group, then catalog entry.
		return load(new Identifier(new Object[] { Integer.valueOf(bedarfPlNi), Integer.valueOf(auslGruNi), Integer.valueOf(katalogNi) }));
	}

	/**
	 * Deletes all positions of the given demand planning.
	 * @param bedarfPlNi
	 */
	public boolean deleteAll(int bedarfPlNi) {
		// The condition is built by concatenating the int, so no quoting is needed; for example,
		// bedarfPlNi 7 gives "BedarfPlNi = 7". The result of deleteFreeConditioned is returned to
		// the caller.
		return deleteFreeConditioned("BedarfPlNi = " + bedarfPlNi);
	}

	/**
	 * Loescht alle Positionen der angegebenen Ausleihgruppe.
	 */
	public void deleteAllForAuslGru( int auslGruNi) {
		// Uses the same condition form on AuslGruNi, but the result of deleteFreeConditioned is
		// not returned.
		deleteFreeConditioned("AuslGruNi = " + auslGruNi);
	}
}
