/*
 * Maps the SchlagwKet table, whose only column is the catch word chain itself, so that value is
 * also the column of its single index. setSchlagwortkette is the one typed setter, and it writes
 * that column on the current object.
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

/**
 * Entity. Catch word chains used in the catalogue; DoKata keeps them in step with the catch words
 * it saves, and the OPAC lists them.
 */
public final class DoSchlagwKet extends DataObject {

	public static final String TABLE_NAME = "SchlagwKet";

	public static final AbstractAttribute[] attributes = {
		new VarcharAttribute("Schlagwortkette", "SchlagwKet", 254)
	};

	/**
	 * The index covers the whole row, since the chain is the only column.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SchlagwKet") }, 1)
	};

	public DoSchlagwKet() {
		this(Global.getInstance());
	}

	public DoSchlagwKet(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoSchlagwKet(Connection connection) {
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

	/**
	 * Sets the only column, which is also the indexed one. Changing it on a loaded row therefore
	 * changes the value by which that row is found. The column holds at most 254 characters.
	 */
	public void setSchlagwortkette(String schlagwortkette) {
		setText("SchlagwKet", schlagwortkette);
	}
}
