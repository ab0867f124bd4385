package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

/**
 * Construction details of the data objects that also know who works with them: the connection,
 * the id manager and the current program user.
 */
public interface ExtendedDataObjectConstructionDetails extends DataObjectConstructionDetails
{
	/**
	 * The program user of this session; null where nobody is logged in.
	 */
	CurrentUser getCurrentUser();
}
