package de.lorvatra.dataobj;

import java.sql.Connection;

/**
 * What a data object needs to be built: the database connection and the manager handing out new
 * identifiers.
 */
public interface DataObjectConstructionDetails
{
	Connection getConnection();

	IdManager getIdManager();
}
