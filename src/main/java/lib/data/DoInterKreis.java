/*
 * Maps the InterKreis table of circles of interest, each with an internal number, a name held in a
 * character column of length 254, and a sort position. A second index orders entries by sort
 * position and then by name. The no-argument constructor takes its construction details from
 * Global.getInstance().
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;

import java.sql.Connection;

import lib.common.Global;

/**
 * Entity : circles of interest.
 */
public final class DoInterKreis extends DataObject {

	public static final String TABLE_NAME 		= "InterKreis";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute	("Interessenkreis, interne Nummer",		"IntKreisNi"),
		new CharAttribute		("Interessenkreis",						"InterKreis",	254),
		A.SORTPOS};

	/**
	 * The first index holds IntKreisNi alone. The second holds SORTPOS followed by the InterKreis
	 * name column.
	 */
	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("IntKreisNi", 0) }, 1	),
		new Index( new IndexItem[] { new IndexItem(A.SORTPOS), new IndexItem("InterKreis", 0) }, 0 )};


	// Konstruktoren
	public DoInterKreis() {
		this(Global.getInstance());
	}

	public DoInterKreis(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoInterKreis(Connection connection) {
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


}
