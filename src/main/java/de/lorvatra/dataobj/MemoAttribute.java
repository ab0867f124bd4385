package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A long text column; stored as the longest VARCHAR Derby offers, so it can still be searched with
 * LIKE.
 */
public class MemoAttribute extends AbstractTextAttribute
{
	public static final int MAX_LENGTH = 32672;

	public MemoAttribute(String description, String fieldName)
	{
		super(description, fieldName, MAX_LENGTH);
	}

	public int getType()
	{
		return Types.LONGVARCHAR;
	}

	public String getSqlType()
	{
		return "VARCHAR(" + MAX_LENGTH + ")";
	}
}
