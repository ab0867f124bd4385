package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A yes/no column, stored as SMALLINT 0 or 1 so that conditions may compare it with numbers.
 */
public class BooleanAttribute extends AbstractAttribute
{
	public BooleanAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.SMALLINT;
	}

	public String getSqlType()
	{
		return "SMALLINT";
	}
}
