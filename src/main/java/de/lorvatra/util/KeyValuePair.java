package de.lorvatra.util;

/**
 * A key with a value, e.g. a label and its text in a detail view.
 */
public class KeyValuePair
{
	private final Object key;
	private final Object value;

	public KeyValuePair(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return this.key;
	}

	public Object getValue()
	{
		return this.value;
	}

	@Override
	public String toString()
	{
		return this.key + "=" + this.value;
	}
}
