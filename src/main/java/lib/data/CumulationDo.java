/*
 * Base for data objects that hold statistics keyed by day. The attributes array lists the date,
 * its year, month, day and weekday parts and the counters, and INDEX_ITEMS indexes on the date.
 * BasicStatisticKey splits a java.sql.Date into those parts and truncates it to midnight.
 * BasicStatisticValues carries the counters, and set copies both into the row's attributes.
 */
package lib.data;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.IndexItem;
import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;

abstract public class CumulationDo extends DataObject {
	public static final AbstractAttribute[] attributes = {
			A.KUMULDATUM, A.KUMULJAHR,
			A.KUMULMONAT, A.KUMULTAG,
			A.KUMULWOCHENTAG, A.BESTAND,
			A.NEUZUGANG, A.ABGANG,
			A.BESUCHE, A.ANZLEIH
	};
	public static final IndexItem[] INDEX_ITEMS = {
			new IndexItem(A.KUMULDATUM)
	};

	public static class BasicStatisticKey {

		public BasicStatisticKey(Date date) {
			// With a null date, every int stays 0 and date stays null. Such keys print "0-0-0" and
			// all equal one another.
			if (date == null) {
				Logger.getInstance().debug(this.getClass(), "date is null");
			} else {
				// put the year, month, day, and "day of week" values
				// into the variables of this object.
				Calendar cal = Calendar.getInstance();
				// Calendar.getInstance uses the default time zone, so the parts and the midnight
				// below are local.
				cal.setTime(date);
				year = cal.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DAY_OF_MONTH);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
				dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

				// change date to remove time before returning it.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// Any two times on the same local day produce keys that hold the same midnight
				// date.
				this.date = new Date(cal.getTimeInMillis());
			}
		}

		public boolean isEqualDay(BasicStatisticKey anotherKey) {
			// Compares only year, month and day. The weekday and the stored date are ignored.
			if (null == anotherKey) return false;
			return (
					(this.year == anotherKey.year) &&
							(this.month == anotherKey.month) &&
							(this.day == anotherKey.day)
			);
		}

		@Override
		public int hashCode() {
			// Hashing the same string that equals compares keeps equal keys in the same hash
			// bucket.
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object anotherKey) {
			//equal if the date strings (year-month-day) match.
			if (anotherKey instanceof BasicStatisticKey) {
				// Year 7, month 1, day 12 gives "7-1-12". Without padding the hyphens still keep
				// different days apart, so keys work as HashMap keys.
				return toString().equals(anotherKey.toString());
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return getDateString();
		}

		public String getDateString() {
			return String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
		}

		public Date getDate() {
			return date;
		}

		//actual date values
		Date date;
		int year;
		int month;
		int day;
		int dayOfWeek;
	}

	public static class BasicStatisticValues {
		//amount values
		public int amount;
		public int inflow;
		public int outflow;
		public int loans;
	}


	public CumulationDo(DataObjectConstructionDetails dataObjectConstructionDetails) {
		super(dataObjectConstructionDetails);
	}


	public CumulationDo(Connection connection) {
		super(connection);
	}


	/**
	 * key and values must be non-null. Their fields are copied as they are, including a null date
	 * from a key built with null.
	 */
	public void set(BasicStatisticKey key, BasicStatisticValues values) {
		//actual date values
		setDate(A.KUMULDATUM, key.date);
		setInt(A.KUMULJAHR, key.year);
		setInt(A.KUMULMONAT, key.month);
		setInt(A.KUMULTAG, key.day);
		setInt(A.KUMULWOCHENTAG, key.dayOfWeek);
		//amount buffers
		setInt(A.BESTAND, values.amount);
		setInt(A.NEUZUGANG, values.inflow);
		setInt(A.ABGANG, values.outflow);
		setInt(A.ANZLEIH, values.loans);
	}


}
