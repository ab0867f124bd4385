package de.lorvatra.dataobj;

import java.util.Date;
import java.util.Locale;

/**
 * Common part of {@link WhereCondition} (values written into the text) and
 * {@link WhereConditionForPrepStmts} (values as parameters): builds the text of an SQL WHERE
 * condition, without the word "where". Terms are and-combined unless an "Or" method or the OR
 * connector is used; brackets group terms. A text value containing % is compared with LIKE.
 */
public abstract class WhereConditionBase
{
	public static final int AND = 0;
	public static final int OR = 1;

	protected final StringBuilder text = new StringBuilder();
	protected DataObject dataObject;

	protected WhereConditionBase(DataObject dataObject)
	{
		this.dataObject = dataObject;
	}

	/** @return the value as it goes into the text: a literal, or ? with the value kept as parameter */
	protected abstract String valueExpression(Object value);

	/** @return true if a term written now needs a connector before it */
	private boolean needsConnector()
	{
		for (int i = text.length() - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (c != ' ') {
				return c != '(';
			}
		}
		return false;
	}

	/** Appends a term with and/or before it (none at the start or after an opening bracket). */
	protected void appendTerm(int connector, String term)
	{
		if (needsConnector()) {
			text.append(connector == OR ? " or " : " and ");
		}
		text.append(term);
	}

	protected static String column(String columnName)
	{
		return DataObject.unifyName(columnName.trim());
	}

	/** Builds "column operator value"; comparing with NULL becomes "is null" / "is not null". */
	protected String comparison(String columnName, String operator, Object value)
	{
		String op = operator.trim();
		if (value == null) {
			return column(columnName) + ("<>".equals(op) || "!=".equals(op) ? " is not null" : " is null");
		}
		return column(columnName) + " " + op + " " + valueExpression(value);
	}

	/** "=", or "like" for a text containing %. */
	protected static String equalsOperator(Object value)
	{
		return value instanceof String && ((String) value).indexOf('%') >= 0 ? "like" : "=";
	}

	/**
	 * Appends a condition written by the caller. A text starting with "or"/"and" is joined as it
	 * is; any other text is and-combined in brackets (a leading "where" is dropped).
	 */
	public void append(String condition)
	{
		if (condition == null || condition.trim().length() == 0) {
			return;
		}
		String c = condition.trim();
		String lower = c.toLowerCase(Locale.ROOT);
		if (lower.startsWith("or ") || lower.startsWith("and ")) {
			if (needsConnector()) {
				text.append(' ').append(c);
			}
			else {
				// nothing to combine with: the connector is dropped
				text.append(c.substring(c.indexOf(' ') + 1).trim());
			}
			return;
		}
		if (lower.startsWith("where ")) {
			c = c.substring(6).trim();
		}
		appendTerm(AND, "(" + c + ")");
	}

	public void append(String columnName, String value)
	{
		appendTerm(AND, comparison(columnName, equalsOperator(value), value));
	}

	public void append(String columnName, int value)
	{
		appendTerm(AND, comparison(columnName, "=", Integer.valueOf(value)));
	}

	public void append(String columnName, double value)
	{
		appendTerm(AND, comparison(columnName, "=", Double.valueOf(value)));
	}

	/** Yes/no columns hold 1 or 0. */
	public void append(String columnName, boolean value)
	{
		appendTerm(AND, comparison(columnName, "=", Integer.valueOf(value ? 1 : 0)));
	}

	/** null compares with "is null". */
	public void append(String columnName, Date value)
	{
		appendTerm(AND, comparison(columnName, "=", value));
	}

	/** The data object is not needed for the date; the parameter is kept for the callers. */
	public void append(String columnName, Date value, DataObject dataObject)
	{
		append(columnName, value);
	}

	public void append(String columnName, String operator, String value)
	{
		appendTerm(AND, comparison(columnName, operator, value));
	}

	public void append(String columnName, String operator, int value)
	{
		appendTerm(AND, comparison(columnName, operator, Integer.valueOf(value)));
	}

	public void append(String columnName, String operator, double value)
	{
		appendTerm(AND, comparison(columnName, operator, Double.valueOf(value)));
	}

	public void append(String columnName, String operator, Date value)
	{
		appendTerm(AND, comparison(columnName, operator, value));
	}

	public void append(AbstractAttribute attribute, String value)
	{
		append(attribute.getFieldName(), value);
	}

	public void append(AbstractAttribute attribute, int value)
	{
		append(attribute.getFieldName(), value);
	}

	public void append(AbstractAttribute attribute, boolean value)
	{
		append(attribute.getFieldName(), value);
	}

	public void append(AbstractAttribute attribute, Date value)
	{
		append(attribute.getFieldName(), value);
	}

	public void append(AbstractAttribute attribute, String operator, String value)
	{
		append(attribute.getFieldName(), operator, value);
	}

	public void append(AbstractAttribute attribute, String operator, int value)
	{
		append(attribute.getFieldName(), operator, value);
	}

	public void append(AbstractAttribute attribute, String operator, Date value)
	{
		append(attribute.getFieldName(), operator, value);
	}

	/** @param connector {@link #AND} or {@link #OR} */
	public void append(int connector, String columnName, int value)
	{
		appendTerm(connector, comparison(columnName, "=", Integer.valueOf(value)));
	}

	public void append(int connector, String columnName, String value)
	{
		appendTerm(connector, comparison(columnName, equalsOperator(value), value));
	}

	public void append(int connector, String columnName, String operator, int value)
	{
		appendTerm(connector, comparison(columnName, operator, Integer.valueOf(value)));
	}

	public void append(int connector, String columnName, String operator, String value)
	{
		appendTerm(connector, comparison(columnName, operator, value));
	}

	/**
	 * @param tableName qualifies the column if not null
	 * @param asValue true: the value is a value (quoted or a parameter); false: it is SQL text
	 */
	public void append(int connector, String tableName, String columnName, String operator, String value,
		boolean asValue)
	{
		String col = tableName == null ? column(columnName) : tableName + "." + column(columnName);
		appendTerm(connector, col + " " + operator.trim() + " " + (asValue ? valueExpression(value) : value));
	}

	public void appendOr(String columnName, String value)
	{
		appendTerm(OR, comparison(columnName, equalsOperator(value), value));
	}

	public void appendOr(String columnName, int value)
	{
		appendTerm(OR, comparison(columnName, "=", Integer.valueOf(value)));
	}

	public void appendOr(String columnName, String operator, String value)
	{
		appendTerm(OR, comparison(columnName, operator, value));
	}

	public void appendOr(String columnName, String operator, int value)
	{
		appendTerm(OR, comparison(columnName, operator, Integer.valueOf(value)));
	}

	public void appendOr(AbstractAttribute attribute, String value)
	{
		appendOr(attribute.getFieldName(), value);
	}

	public void appendOr(AbstractAttribute attribute, int value)
	{
		appendOr(attribute.getFieldName(), value);
	}

	/** "column <= date". */
	public void appendLowerEqual(String columnName, Date value, DataObject dataObject)
	{
		appendTerm(AND, comparison(columnName, "<=", value));
	}

	/** And-combines: the column equals the value, is empty or NULL. */
	public void appendEqualsOrEmpty(String columnName, String value)
	{
		appendTerm(AND, equalsOrEmpty(columnName, value));
	}

	/** Or-combines: the column equals the value, is empty or NULL. */
	public void appendEqualsOrEmptyAsOrCombination(String columnName, String value)
	{
		appendTerm(OR, equalsOrEmpty(columnName, value));
	}

	private String equalsOrEmpty(String columnName, String value)
	{
		String col = column(columnName);
		return "(" + col + " = " + valueExpression(value == null ? "" : value) + " or " + col + " = '' or " + col
			+ " is null)";
	}

	/** Opens a bracket and-combined with what is before it. */
	public void openBracket()
	{
		appendTerm(AND, "(");
	}

	/** Opens a bracket or-combined with what is before it. */
	public void openBracketAsOrCombination()
	{
		appendTerm(OR, "(");
	}

	/** Closes the last bracket; an empty bracket is removed with its connector. */
	public void closeBracket()
	{
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == ' ') {
			end--;
		}
		if (end > 0 && text.charAt(end - 1) == '(') {
			text.setLength(end - 1);
			String t = text.toString();
			for (String connector : new String[] { " and ", " or " }) {
				if (t.endsWith(connector)) {
					text.setLength(t.length() - connector.length());
					break;
				}
			}
			return;
		}
		text.append(')');
	}

	/** @return true if no term was appended */
	public boolean isEmpty()
	{
		return text.length() == 0;
	}

	/** @return the condition text, without "where" */
	public String toString()
	{
		return text.toString();
	}
}
