package de.lorvatra.dataobj;

/**
 * Describes a change of a row: the table (entity), the kind of change ({@link #INSERT},
 * {@link #UPDATE}, {@link #DELETE}), the identifier of the row and the sequence type: a single
 * change, one of several rows changed by the same operation with more to follow, or the end of
 * such a sequence (e.g. a conditioned delete of many rows, sent once with no identifier).
 */
public class DataChangedEvent
{
	public static final int INSERT = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;

	public static final int SINGLE = 0;
	public static final int IN_SEQUENCE = 1;
	public static final int END_OF_SEQUENCE = 2;

	private final DataObject source;
	private final String entityName;
	private final int mode;
	private final int sequenceType;
	private final Identifier identifier;

	public DataChangedEvent(DataObject source, String entityName, int mode, int sequenceType, Identifier identifier)
	{
		this.source = source;
		this.entityName = entityName;
		this.mode = mode;
		this.sequenceType = sequenceType;
		this.identifier = identifier;
	}

	public String getEntityName()
	{
		return entityName;
	}

	/** @return 0 insert, 1 update, 2 delete */
	public int getMode()
	{
		return mode;
	}

	/** @return {@link #SINGLE}, {@link #IN_SEQUENCE} or {@link #END_OF_SEQUENCE} */
	public int getSequenceType()
	{
		return sequenceType;
	}

	public Identifier getIdentifier()
	{
		return identifier;
	}
}
