package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps one prepared statement for an SQL text; it is prepared again when asked for another
 * connection or after it was closed.
 */
public class PrepStatementHolder
{
	private final String sql;
	private PreparedStatement statement;
	private Connection connection;

	public PrepStatementHolder(String sql)
	{
		this.sql = sql;
	}

	public synchronized PreparedStatement getPreparedStatement(Connection connection) throws SQLException
	{
		if (statement == null || this.connection != connection || statement.isClosed()) {
			close();
			statement = connection.prepareStatement(sql);
			this.connection = connection;
		}
		return statement;
	}

	public synchronized void close()
	{
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
				Logger.getInstance().debug(getClass(), e);
			}
			statement = null;
			connection = null;
		}
	}
}
