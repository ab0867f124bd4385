package de.lorvatra.dataobj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An association table that checks links with a prepared statement given by the subclass (its
 * parameters are set by the subclass).
 */
public abstract class AssoDataObjectForPrep extends AssoDataObject
{
	private final String isLinkedSql;
	private PreparedStatement isLinkedStatement;

	public AssoDataObjectForPrep(Connection connection, String isLinkedSql)
	{
		super(connection);
		this.isLinkedSql = isLinkedSql;
	}

	public AssoDataObjectForPrep(DataObjectConstructionDetails details, String isLinkedSql)
	{
		super(details);
		this.isLinkedSql = isLinkedSql;
	}

	/** @return the statement checking a link, prepared on first use */
	protected synchronized PreparedStatement getIsLinkedStatement() throws SQLException
	{
		if (isLinkedStatement == null || isLinkedStatement.isClosed()) {
			isLinkedStatement = conn().prepareStatement(isLinkedSql);
		}
		return isLinkedStatement;
	}

	/** Also closes the statement checking links. */
	protected synchronized void discardStatements()
	{
		closeIfExists(isLinkedStatement);
		isLinkedStatement = null;
		super.discardStatements();
	}
}
