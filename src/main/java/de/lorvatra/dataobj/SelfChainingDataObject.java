package de.lorvatra.dataobj;

import java.sql.Connection;

/**
 * A table whose rows form a tree: each row holds the key of its superordinate row in a column
 * (0 for a top-level row).
 */
public abstract class SelfChainingDataObject extends DataObject
{
	public SelfChainingDataObject(Connection connection)
	{
		super(connection);
	}

	public SelfChainingDataObject(DataObjectConstructionDetails details)
	{
		super(details);
	}

	/** @return the column with the key of the superordinate row */
	public abstract String getSuperordinateInternalNumberColumnName();

	/** @return a new object on the same table and connection with its own cursor */
	protected abstract SelfChainingDataObject getNewIndependentInstance();
}
