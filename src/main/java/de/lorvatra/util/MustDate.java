package de.lorvatra.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Helpers for dates with a time of day.
 */
public class MustDate
{
	/** @return true if both dates fall on the same day; false if one is null */
	public static boolean isEqualDayRegardlessTime(Date date1, Date date2)
	{
		if (date1 == null || date2 == null) {
			return false;
		}
		return MustCalendar.toLocalDate(date1).equals(MustCalendar.toLocalDate(date2));
	}

	/** @return the start (00:00:00.000) of the date's day */
	public static Date toMidnightTime(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
