package de.lorvatra.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date as the user reads and types it, in the short date pattern of a locale (German:
 * dd.MM.yyyy, short dd.MM.yy). Built from a date or parsed from a text; a text that is no date
 * gives an invalid DateString. Without locale the default locale is used.
 */
public class DateString
{
	private final Locale locale;
	private final Date date;

	/** Today. */
	public DateString()
	{
		this(null, new Date());
	}

	public DateString(Date date)
	{
		this(null, date);
	}

	public DateString(Locale locale, Date date)
	{
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.date = date;
	}

	/** Parses the text in the locale's pattern; years may be given with two or four digits. */
	public DateString(Locale locale, String text)
	{
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.date = parse(text);
	}

	private Date parse(String text)
	{
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(getPattern(false), this.locale);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		String trimmed = text.trim();
		Date result = format.parse(trimmed, pos);
		return (result != null && pos.getIndex() == trimmed.length()) ? result : null;
	}

	private String getPattern(boolean fourDigitYear)
	{
		String pattern = "dd.MM.yy";
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);
		if (df instanceof SimpleDateFormat) {
			pattern = ((SimpleDateFormat) df).toPattern();
		}
		return pattern.replaceAll("y+", fourDigitYear ? "yyyy" : "yy");
	}

	public boolean isValid()
	{
		return this.date != null;
	}

	/** @return the date with four digit year, e.g. 24.12.2024; "" if not valid */
	public String getEditableDateString()
	{
		return format(true);
	}

	/** @return the date with two digit year, e.g. 24.12.24; "" if not valid */
	public String getEditableDateStringShort()
	{
		return format(false);
	}

	private String format(boolean fourDigitYear)
	{
		if (this.date == null) {
			return "";
		}
		return new SimpleDateFormat(getPattern(fourDigitYear), this.locale).format(this.date);
	}

	/** @return the day (at midnight) as SQL date, null if not valid */
	public java.sql.Date getSqlDate()
	{
		return this.date == null ? null : java.sql.Date.valueOf(MustCalendar.toLocalDate(this.date));
	}

	@Override
	public String toString()
	{
		return getEditableDateString();
	}
}
