/*
 * Maps the Mandant table of numbered clients, each with a description of up to 254 characters and
 * a sort position, and offers a lookup by exact description.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.WhereCondition;

import lib.common.Global;

public final class DoMandant extends DataObject {

	public static final String tableName = "Mandant";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Mandant, interne Nummer", "MandantNi"),
		new CharAttribute("Mandant, Bezeichnung", "MandantBz", 254),
		new NumericAttribute("Pos", "position") };

	/**
	 * Indexed by client number, and separately by position and then description.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("MandantNi", 0) }, 1),
		new Index(new IndexItem[] { new IndexItem("position", 0),
			new IndexItem("MandantBz", 0) }, 0) };

	public DoMandant() {
		this(Global.getInstance());
	}

	public DoMandant(DataObjectConstructionDetails dcd) {
		super(dcd);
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

	public boolean loadByMandantBz(String mandantBz) {
		WhereCondition wc = new WhereCondition(this);
		wc.append("MandantBz", mandantBz);
		// Selects all columns of rows whose MandantBz equals the given value; nextRow then reports
		// whether at least one matched, and the query is closed before that result is returned.
		select("*", wc);
		boolean rc = nextRow();
		closeQuery();
		return rc;
	}
}
