/*
 * Keeps one statistic row per day over all readers. It uses the inherited attributes unchanged and
 * the full INDEX_ITEMS of the base class as its index, and it adds neither a Key subclass nor its
 * own set method.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import lib.common.Global;

/**
 * Reader statistic per day over all readers: amount, inflow, outflow, loans and visits.
 */
public final class DoStatLeser extends UserCumulationDo {

	public static final String TABLE_NAME = "StatLeser";

	/**
	 * Unlike the per-group statistic tables, it adds no item to INDEX_ITEMS, so the base key items
	 * alone identify a row.
	 */
	public static final Index[] indices = {
		new Index(INDEX_ITEMS, 1)
	};

	public DoStatLeser() {
		this(Global.getInstance());
	}

	public DoStatLeser(DataObjectConstructionDetails dataObjectConstructionDetails) {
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
