package de.lorvatra.dataobj;

/**
 * Records the changes data objects write (see {@link DataObject#setChangeLogger(ChangeLogger)}).
 */
public interface ChangeLogger
{
	/**
	 * @param tableName the table changed
	 * @param idString the key of the row in the text form of {@link Identifier#toString()}, "" if none
	 * @param action insert, update, delete or freeSQL
	 * @param colValues the values of the row as written by DataUtil (for freeSQL: the statement)
	 */
	void log(String tableName, String idString, String action, String colValues);
}
