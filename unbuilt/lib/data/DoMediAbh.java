/*
 * Maps the MediAbh table, where each row has its own number, refers to a media number, and carries
 * a label of up to 20 characters and a damage description. Rows are indexed by their own number,
 * by label and by media number, and can be loaded by label.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

public final class DoMediAbh extends DataObjectWithSessionData {

	public static final String tableName = "MediAbh";

	public static final AbstractAttribute[] attributes = { new NumericAttribute("Mediennummer intern", "MediAbhNi"),
		new NumericAttribute("Mediennummer intern", "MedienNi"), new CharAttribute("Medien-Etikett", "MedienEtik", 20),
		new VarcharAttribute("Beschädigung", "Beschaed", 60) };

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("MediAbhNi", 0) }, 1),
		new Index(new IndexItem[] { new IndexItem("MedienEtik", 0) }, 0),
		new Index(new IndexItem[] { new IndexItem("MedienNi", 0) }, 0) };

	public DoMediAbh() {
		this(Global.getInstance());
	}

	public DoMediAbh(DataObjectConstructionDetails dcd) {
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

	public boolean loadByBarcode(String newBarcode) {
		boolean rc;
		// single quotes are doubled so the barcode stays inside the SQL string literal
		String escapedBarcode = newBarcode == null ? null : newBarcode.replace("'", "''");
		// A null barcode becomes the text null inside the quotes. A failed select returns false at
		// once, without calling nextRow or closeQuery.
		if (!select("*", "MedienEtik = '" + escapedBarcode + "'")) {
			return false;
		}
		// True when at least one row has this label; the query is closed whether or not a row was
		// found.
		rc = nextRow();
		closeQuery();
		return rc;
	}
}
