/*
 * Keeps statistic counter rows for each day and reader group, on top of UserCumulationDo. Key adds
 * the group number to the day, set writes the base values and then LESERGRUNI, and the columns and
 * index extend those of CumulationDo with that one column.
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
 * Reader statistic per day and reader group.
 */
public final class DoStatLesGru extends UserCumulationDo {

	/**
	 * The day with the reader group; equal keys share one counter, so the group takes part in toString.
	 */
	public static class Key extends BasicUserStatisticKey {
		public int leserGruNi;

		public Key(Date date) {
			super(date);
		}

		@Override
		public String toString() {
			// Group 3, for example, gives the date string followed by "/3", so each day and group
			// pair maps to its own text.
			return getDateString() + "/" + leserGruNi;
		}
	}

	public static final String TABLE_NAME = "StatLesGru";

	/**
	 * LESERGRUNI is appended after the base columns of CumulationDo, so the base order stays
	 * unchanged.
	 */
	public static final AbstractAttribute[] attributes = Stream.concat(Arrays.stream(CumulationDo.attributes),
		Stream.of(A.LESERGRUNI)).toArray(AbstractAttribute[]::new);

	/**
	 * The key is INDEX_ITEMS[0] from the base class followed by the group number.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { INDEX_ITEMS[0], new IndexItem(A.LESERGRUNI) }, 1)
	};

	public DoStatLesGru(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoStatLesGru(Connection connection) {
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
	 * The base set runs first for the shared columns, then the group number from the key is
	 * written into its own column.
	 */
	public void set(Key key, BasicUserStatisticValues values) {
		super.set(key, values);
		setInt(A.LESERGRUNI, key.leserGruNi);
	}
}
