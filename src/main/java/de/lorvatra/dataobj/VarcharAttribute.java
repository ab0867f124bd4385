/*
 * Describes a text column whose SQL type carries the length handed to the text attribute base,
 * e.g. length 40 gives VARCHAR(40).
 */
package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A variable length text column (VARCHAR).
 */
public class VarcharAttribute extends AbstractTextAttribute
{
	public VarcharAttribute(String description, String fieldName, int length)
	{
		super(description, fieldName, length);
	}

	public int getType()
	{
		return Types.VARCHAR;
	}

	public String getSqlType()
	{
		return "VARCHAR(" + length + ")";
	}
}
