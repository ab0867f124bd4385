package de.lorvatra.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers working on whole days in the default time zone.
 */
public class MustCalendar
{
	/** @return the current year, e.g. "2024" */
	public static String getCurrentYearAsString()
	{
		return Integer.toString(LocalDate.now().getYear());
	}

	/** @return today at midnight as SQL date */
	public static java.sql.Date getTodaySqlDate()
	{
		return java.sql.Date.valueOf(LocalDate.now());
	}

	/** @return the day of the calendar as SQL date */
	public static java.sql.Date getSqlDate(Calendar calendar)
	{
		return java.sql.Date.valueOf(toLocalDate(calendar.getTime()));
	}

	/** @return the number of days from the day of from to the day of to, time of day ignored */
	public static int getDiffDays(Date from, Date to)
	{
		return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
	}

	/** @return the full years from from to to, e.g. the age of someone born on from */
	public static int getDiffYears(Date from, Date to)
	{
		return Period.between(toLocalDate(from), toLocalDate(to)).getYears();
	}

	/**
	 * Today plus the given days, moved on to the next regular opening day.
	 * @param openDays the regular opening days of the week, index 0 = Monday to 6 = Sunday; null
	 *        or no day open means every day is open
	 */
	public static Calendar getFutureCalendarDate(int days, boolean[] openDays)
	{
		LocalDate date = LocalDate.now().plusDays(days);
		if (anyOpen(openDays)) {
			while (!isOpen(openDays, date.getDayOfWeek())) {
				date = date.plusDays(1);
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		return calendar;
	}

	private static boolean anyOpen(boolean[] openDays)
	{
		if (openDays != null) {
			for (boolean open : openDays) {
				if (open) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOpen(boolean[] openDays, DayOfWeek day)
	{
		int index = day.getValue() - 1;
		return index < openDays.length && openDays[index];
	}

	static LocalDate toLocalDate(Date date)
	{
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
