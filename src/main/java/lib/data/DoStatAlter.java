/*
 * Keeps statistic counter rows for each combination of day, age and sex, on top of
 * UserCumulationDo. Key adds age and sex to the day held by the base key. set writes the base
 * values and then both extra columns. The table's columns and index extend those of CumulationDo
 * with ALTER and GESCHLECHT.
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
 * Reader statistic per day, age and sex.
 */
public final class DoStatAlter extends UserCumulationDo {

	/**
	 * The day with age and sex; equal keys share one counter, so both take part in toString.
	 */
	public static class Key extends BasicUserStatisticKey {
		public int age;
		public String sex;

		public Key(Date date) {
			super(date);
		}

		@Override
		public String toString() {
			// Age 34 and sex "w", for example, give the date string followed by "/34/w". A null
			// sex appears as the text "null".
			return getDateString() + "/" + age + "/" + sex;
		}
	}

	public static final String TABLE_NAME = "StatAlter";

	/**
	 * The extra columns are appended after the base columns of CumulationDo, so the base columns
	 * keep their order at the front.
	 */
	public static final AbstractAttribute[] attributes = Stream.concat(Arrays.stream(CumulationDo.attributes),
		Stream.of(A.ALTER, A.GESCHLECHT)).toArray(AbstractAttribute[]::new);

	/**
	 * INDEX_ITEMS[0] from the base class comes first, then age and sex, so one row exists per
	 * combination of that base item, age and sex.
	 */
	public static final Index[] indices = {
		new Index(new IndexItem[] { INDEX_ITEMS[0], new IndexItem(A.ALTER), new IndexItem(A.GESCHLECHT) }, 1)
	};

	public DoStatAlter(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}

	public DoStatAlter(Connection connection) {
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
	 * The base set runs first to fill the base columns from the key and values; only then are the
	 * two columns added that this table has beyond the base.
	 */
	public void set(Key key, BasicUserStatisticValues values) {
		super.set(key, values);
		setInt(A.ALTER, key.age);
		setText(A.GESCHLECHT, key.sex);
	}
}
