package de.lorvatra.dataobj;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An SQL WHERE condition with the values written into the text (quotes doubled), to be used with
 * select, count or deleteFreeConditioned. toString() gives the condition without "where".
 */
public class WhereCondition extends WhereConditionBase
{
	public WhereCondition()
	{
		super(null);
	}

	public WhereCondition(DataObject dataObject)
	{
		super(dataObject);
	}

	/** Starts with "column = value". */
	public WhereCondition(DataObject dataObject, AbstractAttribute attribute, int value)
	{
		super(dataObject);
		append(attribute, value);
	}

	protected String valueExpression(Object value)
	{
		return literal(value);
	}

	/** @return the value as SQL literal */
	public static String literal(Object value)
	{
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Timestamp) {
			return "TIMESTAMP('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Timestamp) value) + "')";
		}
		if (value instanceof Time) {
			return "TIME('" + value + "')";
		}
		if (value instanceof Date) {
			return DataObject.sqlDate((Date) value);
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Number) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}

	/** Appends another condition in brackets, and-combined. */
	public void append(WhereCondition other)
	{
		if (other != null && !other.isEmpty()) {
			appendTerm(AND, "(" + other + ")");
		}
	}

	/**
	 * @return a condition true if the column contains the word as a whole word, i.e. the whole
	 *         value or delimited by one of the delimiter characters or the start/end
	 */
	public static String getEntireWordCondition(String columnName, String word, String delimiters)
	{
		String col = DataObject.unifyName(columnName.trim());
		String w = word.replace("'", "''");
		StringBuilder sb = new StringBuilder("(").append(col).append(" = '").append(w).append('\'');
		for (int i = 0; i < delimiters.length(); i++) {
			String d1 = String.valueOf(delimiters.charAt(i)).replace("'", "''");
			sb.append(" or ").append(col).append(" like '").append(w).append(d1).append("%'");
			sb.append(" or ").append(col).append(" like '%").append(d1).append(w).append('\'');
			for (int j = 0; j < delimiters.length(); j++) {
				String d2 = String.valueOf(delimiters.charAt(j)).replace("'", "''");
				sb.append(" or ").append(col).append(" like '%").append(d1).append(w).append(d2).append("%'");
			}
		}
		return sb.append(')').toString();
	}

	/** And-combines a condition finding the word as a whole word (delimited by blank , ; . or line break). */
	public void appendEntireWordSearch(String columnName, String word)
	{
		appendTerm(AND, getEntireWordCondition(columnName, word, " ,;.\n"));
	}

	/** The data object (e.g. of synonyms) is not needed to build the condition. */
	public static String getEntireWordCondition(String columnName, String word, String delimiters,
		DataObject dataObject)
	{
		return getEntireWordCondition(columnName, word, delimiters);
	}
}
