package de.lorvatra.dataobj;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL WHERE condition with ? for each value; the values are kept as parameters in order. A
 * data object keeps the prepared statement for the text, so conditions of the same form are
 * prepared once.
 */
public class WhereConditionForPrepStmts extends WhereConditionBase
{
	private final List<Object> parameters = new ArrayList<Object>();

	public WhereConditionForPrepStmts(DataObject dataObject)
	{
		super(dataObject);
	}

	/** Starts with "column = value". */
	public WhereConditionForPrepStmts(String columnName, String value)
	{
		super(null);
		append(columnName, value);
	}

	public WhereConditionForPrepStmts(String columnName, int value)
	{
		super(null);
		append(columnName, value);
	}

	public WhereConditionForPrepStmts(AbstractAttribute attribute, String value)
	{
		this(attribute.getFieldName(), value);
	}

	public WhereConditionForPrepStmts(AbstractAttribute attribute, int value)
	{
		this(attribute.getFieldName(), value);
	}

	/** Compares with the first value of the identifier. */
	public WhereConditionForPrepStmts(AbstractAttribute attribute, Identifier identifier)
	{
		super(null);
		Object value = identifier.getValue(0);
		appendTerm(AND, comparison(attribute.getFieldName(), "=", value));
	}

	protected String valueExpression(Object value)
	{
		parameters.add(value instanceof java.util.Date && !(value instanceof java.sql.Date)
			&& !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Time)
				? new java.sql.Date(((java.util.Date) value).getTime()) : value);
		return "?";
	}

	/** @return the values in the order of the ? in the text */
	public List<Object> getParameters()
	{
		return new ArrayList<Object>(parameters);
	}
}
