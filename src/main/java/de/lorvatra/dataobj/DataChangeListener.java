package de.lorvatra.dataobj;

/**
 * Informed after a data object inserted, updated or deleted a row.
 */
public interface DataChangeListener
{
	void dataChangePerformed(DataChangedEvent e);
}
