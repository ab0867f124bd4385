package lib.common;

/**
 * Limits a catalogue search to classification marks: a range of system ids and/or one
 * classification entry, optionally with its subordinate entries.
 */
public class ClassMarkLimitation
{
	private final String systemIdFrom;
	private final String systemIdTo;
	private final int classiNi;
	private final boolean toIncludingSubordinate;

	/**
	 * Empty bounds and a classiNi of 0 or less leave that part unlimited.
	 */
	public ClassMarkLimitation(String systemIdFrom, String systemIdTo, int classiNi, boolean toIncludingSubordinate)
	{
		this.systemIdFrom = systemIdFrom;
		this.systemIdTo = systemIdTo;
		this.classiNi = classiNi;
		this.toIncludingSubordinate = toIncludingSubordinate;
	}

	public String getSystemIdFrom()
	{
		return systemIdFrom;
	}

	public String getSystemIdTo()
	{
		return systemIdTo;
	}

	public int getClassiNi()
	{
		return classiNi;
	}

	public boolean isToIncludingSubordinate()
	{
		return toIncludingSubordinate;
	}
}
