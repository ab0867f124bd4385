/*
 * Describes a column by JDBC type DATE and SQL type "DATE", which DbModifier puts into column
 * definitions.
 */
package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A date column (DATE).
 */
public class DateAttribute extends AbstractAttribute
{
	public DateAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.DATE;
	}

	public String getSqlType()
	{
		return "DATE";
	}
}
