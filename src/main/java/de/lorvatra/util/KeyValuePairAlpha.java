package de.lorvatra.util;

/**
 * A key value pair of two strings.
 */
public class KeyValuePairAlpha extends KeyValuePair
{
	public KeyValuePairAlpha(String key, String value)
	{
		super(key, value);
	}

	@Override
	public String getKey()
	{
		return (String) super.getKey();
	}

	@Override
	public String getValue()
	{
		return (String) super.getValue();
	}
}
