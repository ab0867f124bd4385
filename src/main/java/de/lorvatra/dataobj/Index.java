package de.lorvatra.dataobj;

/**
 * An index of a table. Flag 1 marks the primary key, flag 2 a key that is not unique (rows are
 * loaded, updated and deleted by it, but equal rows may stand); the order of its items is the
 * order of the values of an {@link Identifier}.
 */
public class Index
{
	public static final int PRIMARY_KEY = 1;
	public static final int NON_UNIQUE_KEY = 2;

	private final IndexItem[] items;
	private final int flag;

	public Index(IndexItem[] items, int flag)
	{
		this.items = items;
		this.flag = flag;
	}

	public IndexItem[] getItems()
	{
		return items;
	}

	public boolean isPrimaryKey()
	{
		return flag == PRIMARY_KEY;
	}

	/** @return whether the index is the key of the rows (flag 1 or 2) */
	public boolean isKey()
	{
		return flag == PRIMARY_KEY || flag == NON_UNIQUE_KEY;
	}
}
