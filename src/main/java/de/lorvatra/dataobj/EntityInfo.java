package de.lorvatra.dataobj;

/**
 * The structure of a table: its name, columns, indices and references.
 */
public interface EntityInfo
{
	String getTableName();

	AbstractAttribute[] getAttributes();

	Index[] getIndices();

	ForeignKey[] getForeignKeys();
}
