/*
 * Holds the column name and sort direction of one index item; all constructors end in the
 * two-argument one, and those without a direction pass 0.
 */
package de.lorvatra.dataobj;

/**
 * One column of an index; direction 1 sorts descending, 0 ascending.
 */
public class IndexItem
{
	private final String fieldName;
	private final int direction;

	public IndexItem(String fieldName)
	{
		this(fieldName, 0);
	}

	public IndexItem(String fieldName, int direction)
	{
		this.fieldName = fieldName;
		this.direction = direction;
	}

	public IndexItem(AbstractAttribute attribute)
	{
		this(attribute.getFieldName(), 0);
	}

	public IndexItem(AbstractAttribute attribute, int direction)
	{
		this(attribute.getFieldName(), direction);
	}

	public String getFieldName()
	{
		return fieldName;
	}

	/**
	 * Only exactly 1 counts as descending; any other value, e.g. 2 or -1, reads as ascending.
	 */
	public boolean isDescending()
	{
		return direction == 1;
	}
}
