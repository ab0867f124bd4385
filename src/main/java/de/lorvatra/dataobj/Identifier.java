package de.lorvatra.dataobj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The key of a row: one value, or several in the order of the items of the primary key index.
 * Values are Integer or String.
 */
public class Identifier
{
	private final Object[] values;

	public Identifier(int value)
	{
		this(new Object[] { Integer.valueOf(value) });
	}

	public Identifier(String value)
	{
		this(new Object[] { value });
	}

	public Identifier(String value1, String value2)
	{
		this(new Object[] { value1, value2 });
	}

	public Identifier(Object[] values)
	{
		this.values = values.clone();
		for (int i = 0; i < this.values.length; i++) {
			// numbers of other types are normalised, so that equal keys are equal identifiers
			if (this.values[i] instanceof Number && !(this.values[i] instanceof Integer)) {
				this.values[i] = Integer.valueOf(((Number) this.values[i]).intValue());
			}
		}
	}

	public int size()
	{
		return values.length;
	}

	public Object getValue(int index)
	{
		return values[index];
	}

	/** @return the first value as a number; 0 if it is missing or not a number */
	public int getIntIdentifier()
	{
		return getIntIdentifier(0);
	}

	public int getIntIdentifier(int index)
	{
		if (index >= values.length || values[index] == null) {
			return 0;
		}
		if (values[index] instanceof Number) {
			return ((Number) values[index]).intValue();
		}
		try {
			return Integer.parseInt(values[index].toString().trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** @return the first value as text; "" if it is missing */
	public String getStringIdentifier()
	{
		return getStringIdentifier(0);
	}

	public String getStringIdentifier(int index)
	{
		if (index >= values.length || values[index] == null) {
			return "";
		}
		return values[index].toString();
	}

	public boolean equals(Object o)
	{
		return o instanceof Identifier && Arrays.equals(values, ((Identifier) o).values);
	}

	public int hashCode()
	{
		return Arrays.hashCode(values);
	}

	/**
	 * The values URL-encoded (UTF-8) and separated by commas; {@link IdentifyTemplate#parseString}
	 * reads this form back.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			try {
				sb.append(URLEncoder.encode(values[i] == null ? "" : values[i].toString(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
