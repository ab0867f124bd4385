package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.dataobj.MemoAttribute;
import de.lorvatra.dataobj.NumericAttribute;

import lib.common.Global;

/**
 * Entity. Groups of synonymous catch words, separated by semicolon or line break; a catch word
 * search also finds the other words of its group.
 */
public final class DoSynonyme extends DataObject {

	public static final String TABLE_NAME = "Synonyme";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Synonymgruppe, interne Nummer", "SynonymNi"),
		new MemoAttribute("Synonyme", "Synonyme")
	};

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("SynonymNi") }, 1)
	};

	public DoSynonyme() {
		this(Global.getInstance());
	}

	public DoSynonyme(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
