package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;
import de.lorvatra.middle.MessageReceiver;

import java.sql.Types;

/**
 * Creates the tables of an application and brings older databases up to date. The subclass lists
 * the tables ({@link #getAllEntityInfos()}), tells whether the database is new
 * ({@link #isCreationNecessary()}) or how old it is ({@link #getUpdateLevel()}), and performs the
 * update steps ({@link #updateDatabase(int)}), using {@link #dbModifier}.
 */
public abstract class TableCreatorStd
{
	/** Level returned by {@link #getUpdateLevel()} when nothing is to be done. */
	public static final int NOTHING_TO_DO = 999999;

	protected final DataObjectConstructionDetails details;
	protected final DbModifier dbModifier = new DbModifier();
	private MessageReceiver messageReceiver;

	public TableCreatorStd(DataObjectConstructionDetails details)
	{
		this.details = details;
		dbModifier.setMessageSink(new DbModifier.MessageSink() {
			public void inform(String message)
			{
				if (messageReceiver != null) {
					messageReceiver.receive(message);
				}
			}
		});
	}

	protected abstract EntityInfo[] getAllEntityInfos();

	/** @return true if the database has no tables yet */
	protected abstract boolean isCreationNecessary();

	protected abstract String getDatabaseName();

	/** @return the first update step to perform, {@link #NOTHING_TO_DO} if none */
	protected abstract int getUpdateLevel();

	/** Performs the update steps from the level on. */
	protected abstract void updateDatabase(int updateLevel);

	/** Called after all tables were created, to insert the initial rows. */
	protected abstract void tablesCreated();

	public void setMessageReceiver(MessageReceiver messageReceiver)
	{
		this.messageReceiver = messageReceiver;
	}

	/** Passes the message to the message receiver and the log. */
	protected void inform(String message)
	{
		Logger.getInstance().info(getClass(), message);
		if (messageReceiver != null) {
			messageReceiver.receive(message);
		}
	}

	/**
	 * @return 0 if the tables must be created, otherwise the update level ({@link #NOTHING_TO_DO}
	 *         if the database is up to date)
	 */
	public int determineTodo()
	{
		if (isCreationNecessary()) {
			return 0;
		}
		return getUpdateLevel();
	}

	/** Creates all tables and inserts the initial rows. */
	public void createTables()
	{
		inform("creating database " + getDatabaseName() + " ...");
		for (EntityInfo entity : getAllEntityInfos()) {
			dbModifier.createTable(details.getConnection(), entity);
		}
		tablesCreated();
		inform("database " + getDatabaseName() + " created");
	}

	/** Performs the update steps from the level on. */
	public void alterTables(int updateLevel)
	{
		inform("updating database " + getDatabaseName() + " from level " + updateLevel + " ...");
		updateDatabase(updateLevel);
		inform("database " + getDatabaseName() + " updated");
	}

	protected boolean createTable(EntityInfo entity)
	{
		return dbModifier.createTable(details.getConnection(), entity);
	}

	protected boolean updateTable(EntityInfo entity)
	{
		return dbModifier.updateTable(details.getConnection(), entity);
	}

	/** @return an attribute of the type a database column has (used for tables known only by name) */
	static AbstractAttribute attributeFor(String columnName, int type, int size)
	{
		switch (type) {
		case Types.CHAR:
			return new CharAttribute(columnName, columnName, size);
		case Types.VARCHAR:
			return size >= MemoAttribute.MAX_LENGTH ? new MemoAttribute(columnName, columnName)
				: new VarcharAttribute(columnName, columnName, size);
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return new MemoAttribute(columnName, columnName);
		case Types.SMALLINT:
			return new BooleanAttribute(columnName, columnName);
		case Types.INTEGER:
		case Types.BIGINT:
			return new NumericAttribute(columnName, columnName);
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return new DecimalAttribute(columnName, columnName);
		case Types.DATE:
			return new DateAttribute(columnName, columnName);
		case Types.TIME:
			return new TimeAttribute(columnName, columnName);
		case Types.TIMESTAMP:
			return new TimestampAttribute(columnName, columnName);
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return new BlobAttribute(columnName, columnName);
		default:
			return new VarcharAttribute(columnName, columnName, Math.max(size, 1));
		}
	}
}
