/*
 * Keeps statistic counter rows for each day and postal code, on top of UserCumulationDo. Key adds
 * the postal code to the day, set writes the base values and then PLZ, and the columns and index
 * extend those of CumulationDo with that one column.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Index;
import de.lorvatra.dataobj.IndexItem;

import java.sql.Connection;
import java.sql.Date;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Reader statistic per day and postal code.
 */
public final class DoStatPLZ extends UserCumulationDo {

	/**
	 * The day with the postal code; equal keys share one counter, so the code takes part in toString.
	 */
	public static class Key extends BasicUserStatisticKey {
		public String zipCode;

		public Key(Date date) {
			super(date);
		}

		@Override
		public String toString() {
			// A postal code of "12345", for example, gives the date string followed by "/12345". A
			// null code gives "/null", so the null case still forms its own key text.
			return getDateString() + "/" + zipCode;
		}
	}

	public static final String TABLE_NAME = "StatPLZ";

	/**
	 * PLZ is appended after the base columns of CumulationDo, and this is the same attribute
	 * object that DoStatMedien lists.
	 */
	public static final AbstractAttribute[] attributes = Stream.concat(Arrays.stream(CumulationDo.attributes),
		Stream.of(A.PLZ)).toArray(AbstractAttribute[]::new);

	/**
	 * The key is INDEX_ITEMS[0] from the base class followed by the postal code.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { INDEX_ITEMS[0], new IndexItem(A.PLZ) }, 1)
	};

	public DoStatPLZ(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoStatPLZ(Connection connection) {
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
	 * The base set runs first for the shared columns, then the postal code from the key is written
	 * as text.
	 */
	public void set(Key key, BasicUserStatisticValues values) {
		super.set(key, values);
		setText(A.PLZ, key.zipCode);
	}
}
