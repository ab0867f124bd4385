package de.lorvatra.dataobj;

/**
 * An index of a table. Flag 1 marks the primary key; the order of its items is the order of the
 * values of an {@link Identifier}.
 */
public class Index
{
	public static final int PRIMARY_KEY = 1;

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
}
