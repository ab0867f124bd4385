package de.lorvatra.dataobj;

import de.lorvatra.middle.AliveConfirmer;

/**
 * Walks through the tree of a {@link SelfChainingDataObject} depth first: each row is handed to
 * {@link #doSomethingWith(SelfChainingDataObject)}, then its subordinate rows follow; rows of one
 * level are sorted by a column.
 */
public abstract class SelfChainingDataObjectReader
{
	private AliveConfirmer aliveConfirmer;

	/** @return a data object of the table to read (one per level of the tree is used) */
	protected abstract SelfChainingDataObject getNewDataObject();

	/** Called with the data object positioned on each row. */
	protected abstract void doSomethingWith(SelfChainingDataObject selfChainingDataObject);

	/** The walk stops as soon as the confirmer says not to run on. */
	public void setAliveConfirmer(AliveConfirmer aliveConfirmer)
	{
		this.aliveConfirmer = aliveConfirmer;
	}

	private boolean isToRun()
	{
		return aliveConfirmer == null || aliveConfirmer.isToRun();
	}

	/** Reads all rows from the top level down, each level sorted by the column. */
	public void readSortedByColumn(String columnName)
	{
		SelfChainingDataObject dataObject = getNewDataObject();
		try {
			read(dataObject, 0, columnName, 0);
		}
		finally {
			dataObject.free();
		}
	}

	private void read(SelfChainingDataObject dataObject, int superordinate, String columnName, int depth)
	{
		WhereConditionForPrepStmts wc = new WhereConditionForPrepStmts(dataObject);
		wc.append(dataObject.getSuperordinateInternalNumberColumnName(), superordinate);
		dataObject.select("*", wc, columnName);
		SelfChainingDataObject subordinates = null;
		try {
			while (isToRun() && dataObject.nextRow()) {
				int key = dataObject.getIdentifyValueInt();
				doSomethingWith(dataObject);
				// a row pointing to itself or a chain deeper than 100 levels ends the walk down
				if (key != superordinate && depth < 100) {
					if (subordinates == null) {
						subordinates = dataObject.getNewIndependentInstance();
					}
					read(subordinates, key, columnName, depth + 1);
				}
			}
		}
		finally {
			dataObject.closeQuery();
			if (subordinates != null) {
				subordinates.free();
			}
		}
	}
}
