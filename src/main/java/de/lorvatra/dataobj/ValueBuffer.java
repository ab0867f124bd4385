package de.lorvatra.dataobj;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values computed for numbers (e.g. texts looked up by key), so that each is computed once.
 */
public abstract class ValueBuffer
{
	private final Map<Integer, String> values = new HashMap<Integer, String>();

	/** Computes the value for the number; called once per number. */
	public abstract String uniqueGet(int number);

	public synchronized String getValueOf(int number)
	{
		Integer key = Integer.valueOf(number);
		String value = values.get(key);
		if (value == null) {
			value = uniqueGet(number);
			values.put(key, value);
		}
		return value;
	}
}
