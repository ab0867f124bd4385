package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A decimal column for amounts of money, two decimal places.
 */
public class DecimalAttribute extends AbstractAttribute
{
	public DecimalAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.DECIMAL;
	}

	public String getSqlType()
	{
		return "DECIMAL(15,2)";
	}
}
