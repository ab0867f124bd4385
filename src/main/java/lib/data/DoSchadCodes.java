/*
 * Maps the SchadCodes table of damage codes. Each row holds an internal number, a description, a
 * short form of up to 10 characters, a fixed-width barcode of 20 characters, the linked
 * non-availability reason, a sort position, a percentage of the price and a flag that the damage
 * excludes the medium. A second index on the barcode column lets a scanned code be matched to its
 * row.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.BooleanAttribute;
import de.lorvatra.dataobj.CharAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.NumericAttribute;
import de.lorvatra.dataobj.VarcharAttribute;

import lib.common.Global;

/**
 * Entity. Damage codes with their barcode, read into a BarcodeBuffer. NichtVfNi names the
 * non-availability reason that the damage sets.
 */
public final class DoSchadCodes extends DataObject {

	public static final String TABLE_NAME = "SchadCodes";

	/**
	 * SchdCdBar is a CharAttribute, while the other texts are varchar. The percentage is a plain
	 * number, so 50, for example, stands for half of the price.
	 */
	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Schadenscode, interne Nummer", "SchCdNi"),
		new VarcharAttribute("Schadenscode, Bezeichnung", "SchdCdBz", 254),
		new VarcharAttribute("Schadenscode, Abk\u00fcrzung", "SchdCdAbk", 10),
		new CharAttribute("Schadenscode, Barcode", "SchdCdBar", 20),
		A.NICHTVF_NI,
		A.SORTPOS,
		new NumericAttribute("Schadenscode, Prozent vom Preis", "SchdCdPrz"),
		new BooleanAttribute("Schadenscode schlie\u00dft Medium aus", "SchdIsClos")
	};

	/**
	 * Both indexes name their columns by string, so "SchCdNi" and "SchdCdBar" must stay equal to
	 * the field names declared above.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SchCdNi") }, 1),
		new Index(new IndexItem[] { new IndexItem("SchdCdBar") }, 0)
	};

	public DoSchadCodes() {
		this(Global.getInstance());
	}

	public DoSchadCodes(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
}
