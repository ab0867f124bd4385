/*
 * Describes a time-of-day column, reporting java.sql.Types.TIME as its JDBC type and TIME as its
 * SQL column type.
 */
package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A time of day column (TIME).
 */
public class TimeAttribute extends AbstractAttribute
{
	public TimeAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.TIME;
	}

	public String getSqlType()
	{
		return "TIME";
	}
}
