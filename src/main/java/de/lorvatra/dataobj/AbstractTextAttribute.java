package de.lorvatra.dataobj;

/**
 * A text column with a maximum length.
 */
public abstract class AbstractTextAttribute extends AbstractAttribute
{
	protected final int length;

	public AbstractTextAttribute(String description, String fieldName, int length)
	{
		super(description, fieldName);
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}
}
