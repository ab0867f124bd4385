package de.lorvatra.dataobj;

import java.sql.Types;

/**
 * A binary column (BLOB), e.g. for images or attached files.
 */
public class BlobAttribute extends AbstractAttribute
{
	public BlobAttribute(String description, String fieldName)
	{
		super(description, fieldName);
	}

	public int getType()
	{
		return Types.BLOB;
	}

	public String getSqlType()
	{
		return "BLOB";
	}
}
