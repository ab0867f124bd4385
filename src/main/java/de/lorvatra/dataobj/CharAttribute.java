package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A fixed length text column (CHAR). Values are read back without the padding blanks.
 */
public class CharAttribute extends AbstractTextAttribute
{
	public CharAttribute(String description, String fieldName, int length)
	{
		super(description, fieldName, length);
	}

	/** Takes the length from another attribute, e.g. for a column holding a key of another table. */
	public CharAttribute(String description, String fieldName, CharAttribute template)
	{
		super(description, fieldName, template.getLength());
	}

	public int getType()
	{
		return Types.CHAR;
	}

	public String getSqlType()
	{
		return "CHAR(" + length + ")";
	}
}
