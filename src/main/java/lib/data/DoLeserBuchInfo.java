/*
 * Maps the LeserBuch table, which links a reader number to a catalog number and stores a
 * three-character buy-or-borrow decision plus who recorded the row and when. The int overloads
 * wrap their numbers into Identifier objects and pass them to the inherited load, or build SQL
 * conditions for deletion. The Identifier overloads of isLinked, link and unlink unwrap their keys
 * back to ints. A link is checked by loading the row keyed by both numbers, created by inserting a
 * new row, and removed by deleting every row that matches the condition.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.AssoDataObject;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;
import lib.common.SessionInterface;

public class DoLeserBuchInfo extends AssoDataObject {

	public static final String tableName = "LeserBuch";

	public static final AbstractAttribute[] attributes = { A.LESER_NI, A.KATALOG_NI,
		new CharAttribute("Entscheidung Kauf / Leihe", "EntscheiKL", 3), new DateAttribute("Erfassungsdatum", "ErfassDat"),
		new VarcharAttribute("Erfassungsanwender", "ErfassAnw", 20) };

	/**
	 * Composite index over reader and catalog number, in the same order as the Identifier built by
	 * load(int, int).
	 */
	public static final Index[] indices = { new Index(new IndexItem[] { new IndexItem(A.LESER_NI), new IndexItem(A.KATALOG_NI) },
		1) };

	public DoLeserBuchInfo() {
		this(Global.getInstance());
	}

	public DoLeserBuchInfo(SessionInterface si) {
		super(si);
	}

	public DoLeserBuchInfo(DataObjectConstructionDetails dcd) {
		super(dcd);
	}

	public DoLeserBuchInfo(Connection connection) {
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

	public boolean load(int leserNi, int katalogNi) {
		// The Identifier parts follow attribute order, reader first, so reader 5 and catalog 12
		// look up the row with LeserNi 5 and KatalogNi 12.
		return load(new Identifier(new Object[] { new Integer(leserNi), new Integer(katalogNi) }));
	}

	@Override
	public boolean isLinked(Identifier key1, Identifier key2) {
		return load(key1.getIntIdentifier(), key2.getIntIdentifier());
	}

	public void link(int leserNi, int katalogNi) {
		link(new Identifier(new Integer(leserNi).intValue()), new Identifier(new Integer(katalogNi).intValue()));
	}

	@Override
	public void link(Identifier key1, Identifier key2) {
		// Only the two key columns are set here; the decision, date and user columns keep whatever
		// newRow leaves in them.
		newRow();
		setInt(A.LESER_NI, key1.getIntIdentifier());
		setInt(A.KATALOG_NI, key2.getIntIdentifier());
		insert();

	}

	@Override
	public void unlink(Identifier key1, Identifier key2) {
		unlink(key1.getIntIdentifier(), key2.getIntIdentifier());

	}

	public void unlink(int leserNi, int katalogNi) {
		deleteFreeConditioned("LeserNi = " + leserNi + " and KatalogNi = " + katalogNi);
	}

	public boolean deleteAllForReader(int leserNi) {
		// Unlike deleteAllForKatalog, this passes on the boolean result of the deletion.
		return deleteFreeConditioned("LeserNi = " + leserNi);
	}

	public void deleteAllForKatalog(int katalogNi) {
		deleteFreeConditioned("KatalogNi = " + katalogNi);
	}

}
