package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

/**
 * Super-interface: includes DataObjectConstructionDetails
 *
 * Use case: Early access to session-common data
 * such as current user
 *
 */

public interface SessionInterface extends DataObjectConstructionDetails
{
    /**
     * Lets data objects reach the current user early, through the session.
     */
    public CurrentUser getCurrentUser();
}
