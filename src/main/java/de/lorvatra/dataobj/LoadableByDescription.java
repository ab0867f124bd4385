package de.lorvatra.dataobj;

/**
 * A data object whose rows can be found by a descriptive text column besides their key.
 */
public interface LoadableByDescription
{
	/** @return the name of the column holding the description */
	String getDescriptionColumnName();
}
