/*
 * Maps BestellP order lines, each holding a quantity for one demand planning and one catalog
 * number. load addresses a line by that pair. deleteAll removes every line of one planning and is
 * called from DoBedarfPl.delete.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import java.sql.Connection;

import lib.common.Global;

/**
 * Entity
 * <br><br>Every order line in an order list has got the order quantity (Menge) on a given title.
 */
public class DoBestellP extends DataObject {

	public static final String TABLE_NAME 		= "BestellP";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute	("Lfd. Nr der Bedarfsplanung",	"BedarfPlNi"),
		new NumericAttribute	("Katalognummer intern",	"KatalogNi"),
		new NumericAttribute	("Menge",					"Menge") };

	/**
	 * The first index orders the key pair as planning, then catalog number. The second holds the
	 * same pair reversed, starting with KatalogNi.
	 */
	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("BedarfPlNi"), new IndexItem("KatalogNi") }, 1),
		new Index( new IndexItem[] { new IndexItem("KatalogNi"), new IndexItem("BedarfPlNi") }, 0) };


	// Konstruktor

	public DoBestellP() {
		super(Global.getInstance());
	}

	public DoBestellP(DataObjectConstructionDetails docd) {
		super(docd);
	}

	public DoBestellP(Connection connection) {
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


	public boolean load(int bedarfPlNi, int katalogNi) {
		// The key values are passed in the column order of the first index: planning first, then
		// catalog number.
		return load(new Identifier(new Object[] { Integer.valueOf(bedarfPlNi), Integer.valueOf(katalogNi) }));
	}

	/**
	 * Deletes all order positions of the given demand planning
	 */
	public boolean deleteAll(int bedarfPlNi) {
		// For example, bedarfPlNi 7 gives the condition "BedarfPlNi = 7". The result of
		// deleteFreeConditioned is returned.
		return deleteFreeConditioned("BedarfPlNi = " + bedarfPlNi);
	}
}
