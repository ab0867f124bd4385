/*
 * Maps the BedarfPl table of demand plannings, each with a title, school year, capture date and
 * user, a one-character status and order-list details. getApplicableIdentifierValueInt finds the
 * most recently captured planning whose status is "0" or "1". delete first removes the planning's
 * rows from BedarPos and BestellP, then deletes the planning row itself. It does this through
 * helper objects that are created lazily on this object's connection and registered with it.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.DateAttribute;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;
import de.lorvatra.dataobj.WhereCondition;

import java.sql.Connection;

import lib.common.Global;

/**
 * Entity: demand planning.
 */
public class DoBedarfPl extends DataObject {

	public static final String TABLE_NAME 		= "BedarfPl";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute	("Lfd. Nr der Bedarfsplanung",	"BedarfPlNi"),
		new VarcharAttribute	("Titel der Bedarfsplanung",	"BedarfPlBz", 254),
		new VarcharAttribute	("Schuljahr",					"Schuljahr", 254),
		new DateAttribute		("Erfassungsdatum",				"ErfassDat"),
		new VarcharAttribute	("Erfassungsanwender",			"ErfassAnw", 20),
		new CharAttribute		("Status",						"BearStatus", 1),
		new DateAttribute		("Bestelldatum",				"Bestellung"),
		new VarcharAttribute	("Bestellnummer",				"BestellNr", 20),
		new VarcharAttribute	("Titel der Bestellliste",		"BestliTit", 254),
		new VarcharAttribute	("Untertitel der Bestellliste",	"BestliUtit", 254)};

	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("BedarfPlNi", 0) }, 1	),
		new Index( new IndexItem[] { new IndexItem("ErfassDat", 0) }, 0 )};

	/**
	 * Both helpers stay null until the first delete; after that they are reused for later deletes.
	 */
	private DoBedarPos	doBedarPos;
	private DoBestellP	doBestellP;


	// Konstruktor

	public DoBedarfPl() {
		super(Global.getInstance());
	}

	public DoBedarfPl(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoBedarfPl(Connection connection) {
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
	 * @return juengste offene oder erfasste Bedarfsplanung, -1 wenn keine vorhanden
	 */
	public int getApplicableIdentifierValueInt() {
		WhereCondition wc = new WhereCondition(this);
		// The two status conditions are joined with appendOr, so a row matches when BearStatus is
		// "0" or "1".
		wc.append("BearStatus", "0");
		wc.appendOr("BearStatus", "1");
		// Ordering by ErfassDat descending puts the newest captured planning first, so only the
		// first row is examined.
		select("*", wc, "ErfassDat desc");
		if (nextRow()) {
			// The query is closed on both branches; -1 signals that no planning has status "0" or
			// "1".
			closeQuery();
			return getIdentifyValueInt();
		} else {
			closeQuery();
			return -1;
		}
	}


	// Ueberschreibene Methoden

	@Override
	public boolean delete() {

		// The connection is shared so the child deletes run on the same connection as the planning
		// delete.
		if (doBedarPos == null) {
			register(doBedarPos = new DoBedarPos(getConnection()));
		}
		// Child rows are removed first, keyed by this planning's identifier, before super.delete
		// removes the planning row. The boolean results of the child deletes are not checked.
		doBedarPos.deleteAll(getIdentifyValueInt());	// Positionen zur Bedarfsplanung loeschen

		if (doBestellP == null) {
			register(doBestellP = new DoBestellP(getConnection()));
		}
		doBestellP.deleteAll(getIdentifyValueInt());	// Positionen zur Bestellliste loeschen

		return super.delete();

	}

}
