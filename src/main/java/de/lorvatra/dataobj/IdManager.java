package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out new numeric identifiers per entity (table). The last number given out is kept in a
 * counter table, one row per entity; table and column names are set with
 * {@link #setIdTableNames(String, String, String)}. A missing row is created on first use.
 */
public class IdManager
{
	private static String tableName = "IdentCnt";
	private static String entityColumn = "Entity";
	private static String counterColumn = "IdentNr";

	private final Connection connection;
	private PreparedStatement incrementStatement;
	private PreparedStatement raiseStatement;
	private PreparedStatement selectStatement;
	private PreparedStatement insertStatement;

	public IdManager(Connection connection)
	{
		this.connection = connection;
	}

	/** Sets the counter table and its entity (text) and counter (integer) columns. */
	public static void setIdTableNames(String tableName, String entityColumn, String counterColumn)
	{
		IdManager.tableName = tableName;
		IdManager.entityColumn = entityColumn;
		IdManager.counterColumn = counterColumn;
	}

	public static String getTableName()
	{
		return tableName;
	}

	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * @return the next number of the entity as identifier, or null if the counter table cannot be
	 *         used (the error is logged)
	 */
	public synchronized Identifier getNewIdentifier(String entity)
	{
		try {
			return new Identifier(change(entity, false, 0));
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "cannot allocate an identifier for " + entity, e);
			return null;
		}
	}

	/**
	 * Makes sure the counter of the entity is at least the given value, e.g. after rows were
	 * written without the counter.
	 */
	public synchronized void raiseCounter(String entity, int minimum)
	{
		try {
			change(entity, true, minimum);
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "cannot raise the counter of " + entity, e);
		}
	}

	/**
	 * Adds 1 to the counter (or, to raise it, sets it to minimum if that is higher) within one
	 * transaction and returns the new value. A missing row is inserted.
	 */
	private int change(String entity, boolean raise, int minimum) throws SQLException
	{
		if (connection == null) {
			throw new SQLException("no database connection");
		}
		// the same lock as DataObject's writes, which switch auto-commit off for a moment
		synchronized (connection) {
			boolean autoCommit = connection.getAutoCommit();
			if (autoCommit) {
				connection.setAutoCommit(false);
			}
			try {
				prepare();
				int updated;
				if (raise) {
					raiseStatement.setInt(1, minimum);
					raiseStatement.setInt(2, minimum);
					raiseStatement.setString(3, entity);
					updated = raiseStatement.executeUpdate();
				}
				else {
					incrementStatement.setString(1, entity);
					updated = incrementStatement.executeUpdate();
				}
				int value;
				if (updated == 0) {
					value = raise ? minimum : 1;
					insertStatement.setString(1, entity);
					insertStatement.setInt(2, value);
					insertStatement.executeUpdate();
				}
				else {
					selectStatement.setString(1, entity);
					try (ResultSet rs = selectStatement.executeQuery()) {
						rs.next();
						value = rs.getInt(1);
					}
				}
				if (autoCommit) {
					connection.commit();
				}
				return value;
			}
			catch (SQLException e) {
				if (autoCommit) {
					connection.rollback();
				}
				throw e;
			}
			finally {
				if (autoCommit) {
					connection.setAutoCommit(true);
				}
			}
		}
	}

	private void prepare() throws SQLException
	{
		if (incrementStatement == null) {
			String counter = DataObject.unifyName(counterColumn);
			String table = DataObject.unifyName(tableName);
			String entityCol = DataObject.unifyName(entityColumn);
			incrementStatement = connection.prepareStatement("update " + table + " set " + counter + " = " + counter
				+ " + 1 where " + entityCol + " = ?");
			raiseStatement = connection.prepareStatement("update " + table + " set " + counter + " = case when " + counter
				+ " < ? then ? else " + counter + " end where " + entityCol + " = ?");
			selectStatement = connection.prepareStatement("select " + counter + " from " + table + " where " + entityCol + " = ?");
			insertStatement = connection.prepareStatement("insert into " + table + " (" + entityCol + ", " + counter + ") values (?, ?)");
		}
	}

	/** Closes the statements; the connection stays open. */
	public synchronized void free()
	{
		for (PreparedStatement ps : new PreparedStatement[] { incrementStatement, raiseStatement, selectStatement, insertStatement }) {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					Logger.getInstance().debug(getClass(), e);
				}
			}
		}
		incrementStatement = null;
		raiseStatement = null;
		selectStatement = null;
		insertStatement = null;
	}
}
