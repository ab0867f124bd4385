/*
 * Maps the Fachber table of subject areas, each with an internal number, a name, a description and
 * a sort position. Besides the number, a second index orders entries by sort position and then by
 * name. The no-argument constructor takes its construction details from Global.getInstance().
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * Entity : subject areas.
 */
public final class DoFachber extends DataObject {

	// DataObject-Eigenschaften

	public static final String TABLE_NAME 		= "Fachber";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute	("Fachbereich, interne Nummer",		"FachberNi"),
		new VarcharAttribute	("Fachbereich, Bezeichnung",		"FachberBz",	60),
		new VarcharAttribute	("Fachbereich, Beschreibung",		"FachbBesch",	254),
		A.SORTPOS};

	/**
	 * The first index holds FachberNi alone. The second holds SORTPOS followed by FachberBz.
	 */
	public static final Index[] indices = {
		new Index( new IndexItem[] { new IndexItem("FachberNi", 0) }, 1	),
		new Index( new IndexItem[] { new IndexItem(A.SORTPOS), new IndexItem("FachberBz", 0) }, 0 )};


	// Konstruktoren

	public DoFachber() {
		this(Global.getInstance());
	}

	public DoFachber(	DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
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
