package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * An integer column. The optional length is the number of digits meant; the column is an INTEGER
 * in any case.
 */
public class NumericAttribute extends AbstractAttribute
{
	protected final int length;

	public NumericAttribute(String description, String fieldName)
	{
		this(description, fieldName, 10);
	}

	public NumericAttribute(String description, String fieldName, int length)
	{
		super(description, fieldName);
		this.length = length;
	}

	public int getType()
	{
		return Types.INTEGER;
	}

	public String getSqlType()
	{
		return "INTEGER";
	}
}
