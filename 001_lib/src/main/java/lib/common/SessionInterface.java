package lib.common;

/**
 * Super-interface: includes DataObjectConstructionDetails
 *
 * Use case: Early access to session-common data
 * such as current user
 *
 * The same contract as ExtendedDataObjectConstructionDetails, under its older name.
 */

public interface SessionInterface extends ExtendedDataObjectConstructionDetails
{
}
