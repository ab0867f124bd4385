package de.lorvatra.dataobj;

import java.sql.Connection;

/**
 * An association table linking the keys of two other tables, one row per link.
 */
public abstract class AssoDataObject extends DataObject
{
	public AssoDataObject(Connection connection)
	{
		super(connection);
	}

	public AssoDataObject(DataObjectConstructionDetails details)
	{
		super(details);
	}

	public abstract boolean isLinked(Identifier key1, Identifier key2);

	public abstract void link(Identifier key1, Identifier key2);

	public abstract void unlink(Identifier key1, Identifier key2);

	/** Tells whether the condition finds a row; the open cursor is not touched. */
	public boolean isAvailable(WhereConditionForPrepStmts whereCondition)
	{
		return countPrepared("select count(*) from " + getTableName() + whereText(whereCondition),
			whereCondition.getParameters()) > 0;
	}

	/**
	 * Tells whether the condition (SQL text) finds a row.
	 * 
	 * @param fieldSelection the columns to read (a few make the check faster)
	 */
	public boolean isAvailable(String whereCondition, String fieldSelection)
	{
		return isQueryFindingRecords("select " + unifyColumnName(fieldSelection) + " from " + getTableName()
			+ (whereCondition == null || whereCondition.trim().length() == 0 ? "" : " where " + whereCondition));
	}
}
