/*
 * Maps the client table, which holds a number, a description of up to 254 characters and a sort
 * position. Clients can be loaded by their exact description.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.WhereCondition;

import lib.common.Global;

public final class DoMandant extends DataObject
{
	public static final String TABLE_NAME = "Mandant";
	
	public static final AbstractAttribute[] attributes = {
		A.MANDANT_NI,
		new CharAttribute("Mandant, Bezeichnung", "MandantBz", 254),
		A.SORTPOS
	};

	/**
	 * The first index is on the client number alone. The second orders by sort position and then
	 * description.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem(A.MANDANT_NI) }, 1),
		new Index(new IndexItem[] { new IndexItem(A.SORTPOS), new IndexItem("MandantBz") }, 0)
	};
	
	public DoMandant() {
		this(Global.getInstance());
	}

	public DoMandant(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
	 * Returns true when a row has exactly this description, and that row stays current. The where
	 * condition is built outside the lock; only the query and the fetch run inside it.
	 */
	public boolean loadByMandantBz(String mandantBz) {
		boolean result = false;
	    WhereCondition wc = new WhereCondition(this);
	    wc.append("MandantBz", mandantBz);
	    synchronized(this) {
		    select("*", wc);
		    result = nextRow();
			closeQuery();
		}
		return result;
	}
}
