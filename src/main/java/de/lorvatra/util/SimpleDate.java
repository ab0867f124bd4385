package de.lorvatra.util;

import java.util.Calendar;

/**
 * A plain day (year, month, day) without time, comparable with equals, e.g. to look up closing
 * days in a collection.
 */
public class SimpleDate
{
	private final int year;
	private final int month;
	private final int day;

	public SimpleDate(Calendar calendar)
	{
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH) + 1;
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SimpleDate)) {
			return false;
		}
		SimpleDate other = (SimpleDate) o;
		return this.year == other.year && this.month == other.month && this.day == other.day;
	}

	@Override
	public int hashCode()
	{
		return (this.year * 100 + this.month) * 100 + this.day;
	}

	/** @return the day as dd.MM.yyyy */
	@Override
	public String toString()
	{
		return String.format("%02d.%02d.%04d", this.day, this.month, this.year);
	}
}
