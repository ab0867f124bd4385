package de.lorvatra.dataobj;

/**
 * Declares that a column holds the key of another table. It documents the relation; no database
 * constraint is created from it (0 stands for "no reference" in these columns).
 */
public class ForeignKey
{
	private final NumericAttribute attribute;
	private final String referencedTable;
	private final NumericAttribute referencedAttribute;

	/** The referenced column has the same name as the referencing one. */
	public ForeignKey(NumericAttribute attribute, String referencedTable)
	{
		this(attribute, referencedTable, attribute);
	}

	public ForeignKey(NumericAttribute attribute, String referencedTable, NumericAttribute referencedAttribute)
	{
		this.attribute = attribute;
		this.referencedTable = referencedTable;
		this.referencedAttribute = referencedAttribute;
	}

	public NumericAttribute getAttribute()
	{
		return attribute;
	}
}
