/*
 * Describes the table of reasons for removing media: a number, a description of up to 60
 * characters and a sort position. It is indexed by number, and by sort position plus description.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.VarcharAttribute;

import java.sql.Connection;

import lib.common.Global;

public final class DoMedAbgGrnd extends DataObject
{
	public static final String TABLE_NAME = "MedAbgGrNi";
	
	/**
	 * Attributes and indices are private here, so other classes reach them only through
	 * getAttributes and getIndices.
	 */
	private static final AbstractAttribute[] attributes = {
		A.MED_ABG_GRND_NI,
		new VarcharAttribute("Abgangsgrund-Bezeichnung", "MedAbgGrBz", 60),
		A.SORTPOS
	};
	
	private static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MED_ABG_GRND_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.SORTPOS), new IndexItem("MedAbgGrBz") }, 0)
	};

	/**
	 * Passes the global details straight to the superclass instead of going through the other
	 * constructor.
	 */
	public DoMedAbgGrnd() {
		super(Global.getInstance());
	}

	public DoMedAbgGrnd(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoMedAbgGrnd(Connection connection) {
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
}
