package de.lorvatra.middle;

/**
 * Named parameters with defaults. Each parameter is described by an Entry (key, description,
 * default value); a subclass says where the values are kept. A parameter without a stored value
 * has its default.
 */
public abstract class ParameterStore
{
	/** A parameter: its key, a description for people and its value while none is stored. */
	public static class Entry
	{
		private final String key;
		private final String description;
		private final String defaultValue;

		public Entry(String key, String description, String defaultValue)
		{
			this.key = key;
			this.description = description;
			this.defaultValue = defaultValue;
		}

		public Entry(String key, String description, int defaultValue)
		{
			this(key, description, String.valueOf(defaultValue));
		}

		public Entry(String key, String description, boolean defaultValue)
		{
			this(key, description, String.valueOf(defaultValue));
		}

		public String getKey()
		{
			return key;
		}

		public String getDefaultValue()
		{
			return defaultValue;
		}
	}

	/** @return the stored value of the key, null if none is stored */
	protected abstract String getStoredValue(String key);

	protected abstract void setStoredValue(String key, String value);

	/** @return the stored value, else the entry's default */
	public String getValue(Entry entry)
	{
		String value = getStoredValue(entry.getKey());
		return value != null ? value : entry.getDefaultValue();
	}

	/** @return the value as number; a value that is no number gives the default, or 0 */
	public int getValueAsInt(Entry entry)
	{
		try
		{
			return Integer.parseInt(getValue(entry).trim());
		}
		catch (NumberFormatException e)
		{
			try
			{
				return Integer.parseInt(entry.getDefaultValue().trim());
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}

	/** @return true for the values "true" and "1" (any case) */
	public boolean getValueAsBoolean(Entry entry)
	{
		String value = getValue(entry).trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	public void setValue(Entry entry, String value)
	{
		setStoredValue(entry.getKey(), value);
	}

	public void setValue(Entry entry, int value)
	{
		setValue(entry, String.valueOf(value));
	}

	public void setValue(Entry entry, boolean value)
	{
		setValue(entry, String.valueOf(value));
	}
}
