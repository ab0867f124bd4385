package de.lorvatra.dataobj;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Copies values between data objects, text rows and the text form of a row ("moving
 * corresponding" columns, i.e. those with the same name).
 */
public class DataUtil
{
	private DataUtil()
	{
	}

	/**
	 * @return the edited values of the row's attributes as "column:value,column:value" with the
	 *         values URL-encoded (UTF-8); a column without colon is NULL. Dates are yyyy-MM-dd,
	 *         binary data Base64.
	 */
	public static String valuesToString(DataObject dataObject)
	{
		StringBuilder sb = new StringBuilder();
		for (AbstractAttribute attribute : dataObject.getAttributes()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(attribute.getFieldName());
			Object value = dataObject.getWorkedOnOf(attribute.getFieldName());
			if (value != null) {
				sb.append(':').append(encode(valueToText(value)));
			}
		}
		return sb.toString();
	}

	private static String valueToText(Object value)
	{
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		if (value instanceof Timestamp) {
			return value.toString();
		}
		if (value instanceof Time) {
			return value.toString();
		}
		if (value instanceof java.util.Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/** Sets the columns found in the text form of {@link #valuesToString(DataObject)}. */
	public static void moveCorr(String values, DataObject target)
	{
		if (values == null || values.length() == 0) {
			return;
		}
		for (String item : values.split(",")) {
			int colon = item.indexOf(':');
			String column = colon < 0 ? item : item.substring(0, colon);
			if (target.getAttribute(column) == null) {
				continue;
			}
			target.setObject(column, colon < 0 ? null : textToValue(decode(item.substring(colon + 1)), target.getColumnType(column)));
		}
	}

	/** Copies the columns of the source's current row that the target has as attributes. */
	public static void moveCorr(DataObject source, DataObject target)
	{
		for (AbstractAttribute attribute : target.getAttributes()) {
			String k = DataObject.key(attribute.getFieldName());
			if (source.original.containsKey(k)) {
				target.setObject(attribute.getFieldName(), source.original.get(k));
			}
		}
	}

	/** Copies the columns whose label equals the name of an attribute of the target. */
	public static void moveCorr(DataTextObjectWithDelimiterAndLabels source, DataObject target)
	{
		for (AbstractAttribute attribute : target.getAttributes()) {
			if (source.hasLabel(attribute.getFieldName())) {
				String text = source.getText(attribute.getFieldName());
				target.setObject(attribute.getFieldName(), text.length() == 0 && attribute.getType() != Types.CHAR
					&& attribute.getType() != Types.VARCHAR && attribute.getType() != Types.LONGVARCHAR
						? null : textToValue(text, attribute.getType()));
			}
		}
	}

	/** Turns a text into a value for a column of the type; unreadable numbers give 0, dates null. */
	static Object textToValue(String text, int type)
	{
		switch (type) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			String t = text.trim();
			if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("J") || t.equalsIgnoreCase("X")) {
				return Integer.valueOf(1);
			}
			try {
				return Integer.valueOf(new BigDecimal(t.replace(',', '.')).intValue());
			}
			catch (NumberFormatException e) {
				return Integer.valueOf(0);
			}
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
			try {
				return new BigDecimal(text.trim().replace(',', '.'));
			}
			catch (NumberFormatException e) {
				return BigDecimal.ZERO;
			}
		case Types.DATE:
			return parseDate(text);
		case Types.TIME:
			try {
				return Time.valueOf(text.trim());
			}
			catch (IllegalArgumentException e) {
				return null;
			}
		case Types.TIMESTAMP:
			try {
				return Timestamp.valueOf(text.trim());
			}
			catch (IllegalArgumentException e) {
				return null;
			}
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			try {
				return Base64.getDecoder().decode(text.trim());
			}
			catch (IllegalArgumentException e) {
				return null;
			}
		default:
			return text;
		}
	}

	/** Reads yyyy-MM-dd, dd.MM.yyyy, dd.MM.yy or dd/MM/yyyy (a time after the date is ignored). */
	public static Date parseDate(String text)
	{
		if (text == null) {
			return null;
		}
		String t = text.trim();
		int blank = t.indexOf(' ');
		if (blank > 0) {
			t = t.substring(0, blank);
		}
		if (t.length() == 0) {
			return null;
		}
		String[] patterns = t.indexOf('-') > 0 ? new String[] { "yyyy-MM-dd" }
			: t.indexOf('/') > 0 ? new String[] { "dd/MM/yyyy" }
			: t.length() - t.lastIndexOf('.') - 1 <= 2 ? new String[] { "dd.MM.yy" } : new String[] { "dd.MM.yyyy" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return new Date(format.parse(t).getTime());
			}
			catch (ParseException e) {
				// not this form
			}
		}
		return null;
	}

	private static String encode(String text)
	{
		try {
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text)
	{
		try {
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
