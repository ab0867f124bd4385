/*
 * Maps records that tie a damage note to a medium label and a medium number, and loads one of them
 * by its label.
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

public final class DoMediAbh extends DataObjectWithSessionData
{
	public static final String TABLE_NAME = "MediAbh";
	
	/**
	 * Both numeric columns share the same display label but differ in column name.
	 */
	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Mediennummer intern", "MediAbhNi"),
		new NumericAttribute("Mediennummer intern", "MedienNi"),
		new CharAttribute("Medien-Etikett", "MedienEtik", 20),
		new VarcharAttribute("Beschädigung", "Beschaed", 60)
	};
	
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("MediAbhNi", 0) }, 1),
		new Index(new IndexItem[] { new IndexItem("MedienEtik", 0) }, 0),
		new Index(new IndexItem[] { new IndexItem("MedienNi", 0) }, 0)
	};

	public DoMediAbh() {
		this(Global.getInstance());
	}

	public DoMediAbh(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
	 * Doubles single quotes in the barcode before embedding it; a null barcode becomes the text
	 * null inside the quotes. Returns false if select reports failure or no row matches; otherwise
	 * the first match stays current.
	 */
	public boolean loadByBarcode(String barcode) {
		boolean result = false;
		String escapedBarcode = barcode == null ? null : barcode.replace("'", "''");
		synchronized(this) {
			if (!select("*", "MedienEtik = '" + escapedBarcode + "'")) {
				result = false;
			} else {
				result = nextRow();
			}
			closeQuery();
		}
		return result;
	}
}
