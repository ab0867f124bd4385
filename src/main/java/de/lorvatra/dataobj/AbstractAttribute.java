package de.lorvatra.dataobj;

/**
 * A column of a data object's table: the column name, a description for people and the SQL type.
 */
public abstract class AbstractAttribute
{
	protected final String description;
	protected final String fieldName;

	public AbstractAttribute(String description, String fieldName)
	{
		this.description = description;
		this.fieldName = fieldName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	/** @return the column type as a java.sql.Types constant */
	public abstract int getType();

	/** @return the column type as written in Derby DDL, e.g. VARCHAR(20) */
	public abstract String getSqlType();

	public String toString()
	{
		return fieldName;
	}
}
