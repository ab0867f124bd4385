package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A date with time of day column (TIMESTAMP).
 */
public class TimestampAttribute extends AbstractAttribute
{
	public TimestampAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.TIMESTAMP;
	}

	public String getSqlType()
	{
		return "TIMESTAMP";
	}
}
