/*
 * Builds and runs DDL to create, extend and drop tables from an EntityInfo. createTable and
 * updateTable each check existsTable and hand over to the other, so either entry point works for
 * new and existing tables. Every statement goes through execute, which logs failures and returns
 * false instead of throwing; results are combined with &=, so later steps still run after a failed
 * one. Non-primary indices are named TABLE_IXn by their position among the non-primary indices,
 * and createIndices and dropTable both rely on that numbering.
 */
package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Creates, extends and drops tables in Derby following the structure of a data object
 * ({@link EntityInfo}): columns from the attributes, the index flagged 1 as primary key, the other
 * indices as indices named TABLE_IXn.
 */
public class DbModifier
{
	/**
	 * Optional; while null, progress is only written to the log.
	 */
	private MessageSink messageSink;

	/** Receives progress messages. */
	interface MessageSink
	{
		void inform(String message);
	}

	void setMessageSink(MessageSink messageSink)
	{
		this.messageSink = messageSink;
	}

	private void inform(String message)
	{
		Logger.getInstance().info(getClass(), message);
		if (messageSink != null) {
			messageSink.inform(message);
		}
	}

	/** @return true if the table exists */
	public boolean existsTable(Connection connection, String tableName)
	{
		try (Statement st = connection.createStatement()) {
			// A query that can return no rows still fails if the table is missing; any
			// SQLException, including a broken connection, counts as "does not exist".
			st.executeQuery("select * from " + tableName + " where 1 = 0").close();
			return true;
		}
		catch (SQLException e) {
			return false;
		}
	}

	/** Creates the table with its primary key and indices; an existing table is left as it is. */
	public boolean createTable(Connection connection, EntityInfo entity)
	{
		if (existsTable(connection, entity.getTableName())) {
			Logger.getInstance().debug(getClass(), "table " + entity.getTableName() + " exists already");
			// updateTable calls createTable only when the table is missing, so the two hand-overs
			// cannot loop while existsTable answers the same.
			return updateTable(connection, entity);
		}
		inform("creating " + entity.getTableName() + " ...");
		Set<String> keyColumns = new HashSet<String>();
		Index primary = getPrimaryIndex(entity);
		if (primary != null) {
			for (IndexItem item : primary.getItems()) {
				// Upper-cased so key items match attributes whatever their case, e.g. item
				// "ChangeNi" becomes "CHANGENI" and marks attribute ChangeNi as not null, which a
				// primary key column needs.
				keyColumns.add(item.getFieldName().toUpperCase(Locale.ROOT));
			}
		}
		StringBuilder sql = new StringBuilder("create table ").append(entity.getTableName()).append(" (");
		AbstractAttribute[] attributes = entity.getAttributes();
		for (int i = 0; i < attributes.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnDefinition(attributes[i]));
			if (keyColumns.contains(attributes[i].getFieldName().toUpperCase(Locale.ROOT))) {
				sql.append(" not null");
			}
		}
		if (primary != null) {
			sql.append(", constraint ").append(primaryKeyName(entity)).append(" primary key (").append(columnList(primary, false))
				.append(')');
		}
		sql.append(')');
		if (!execute(connection, sql.toString())) {
			// If the table could not be created, no indices are attempted.
			return false;
		}
		// A new table has no indices yet, so an empty set lets every non-primary index be created.
		createIndices(connection, entity, new HashSet<String>());
		return true;
	}

	/**
	 * Brings an existing table up to the data object: missing columns are added, shorter text
	 * columns are lengthened, missing indices created. The table is created if it does not exist.
	 */
	public boolean updateTable(ConnectionSpecification connectionSpecification, EntityInfo entity)
	{
		try (Connection connection = connectionSpecification.getConnection()) {
			return updateTable(connection, entity);
		}
		catch (ClassNotFoundException | SQLException e) {
			Logger.getInstance().error(getClass(), "cannot update " + entity.getTableName(), e);
			return false;
		}
	}

	/** @see #updateTable(ConnectionSpecification, EntityInfo) */
	public boolean updateTable(Connection connection, EntityInfo entity)
	{
		if (!existsTable(connection, entity.getTableName())) {
			return createTable(connection, entity);
		}
		inform("updating " + entity.getTableName() + " ...");
		boolean ok = true;
		try {
			// Keys are upper case, so each attribute is looked up by its upper-cased field name.
			Map<String, int[]> columns = readColumns(connection, entity.getTableName());
			for (AbstractAttribute attribute : entity.getAttributes()) {
				int[] existing = columns.get(attribute.getFieldName().toUpperCase(Locale.ROOT));
				if (existing == null) {
					ok &= execute(connection, "alter table " + entity.getTableName() + " add column " + columnDefinition(attribute));
				}
				else if (attribute instanceof AbstractTextAttribute && !(attribute instanceof MemoAttribute)
					&& existing[1] < ((AbstractTextAttribute) attribute).getLength()) {
					// existing[1] is COLUMN_SIZE; e.g. a VARCHAR(20) column for an attribute of
					// length 60 is lengthened, while a longer existing column is left alone.
					ok &= lengthen(connection, entity.getTableName(), attribute, existing[0]);
				}
			}
			// Runs after the column changes because lengthen may drop a key column and the key
			// with it.
			ok &= ensurePrimaryKey(connection, entity);
			// Indices dropped with a replaced column are missing from the read names and so are
			// created again here.
			createIndices(connection, entity, readIndexNames(connection, entity.getTableName()));
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "cannot update " + entity.getTableName(), e);
			return false;
		}
		return ok;
	}

	/** VARCHAR columns are altered; other columns are copied into a new column of the new type. */
	private boolean lengthen(Connection connection, String tableName, AbstractAttribute attribute, int existingType)
	{
		String column = DataObject.unifyName(attribute.getFieldName());
		// Only when both old and new type are VARCHAR can the column be altered in place.
		if (existingType == Types.VARCHAR && attribute.getType() == Types.VARCHAR) {
			return execute(connection, "alter table " + tableName + " alter column " + column + " set data type "
				+ attribute.getSqlType());
		}
		// The && chain stops at the first failed step, so later steps never run on a missing temp
		// column.
		String temp = "TMP_" + attribute.getFieldName().toUpperCase(Locale.ROOT);
		// dropping the old column drops the indices on it; they are created again afterwards
		return execute(connection, "alter table " + tableName + " add column " + temp + " " + attribute.getSqlType())
			&& execute(connection, "update " + tableName + " set " + temp + " = " + column)
			&& execute(connection, "alter table " + tableName + " drop column " + column)
			&& execute(connection, "rename column " + tableName + "." + temp + " to " + column);
	}

	/** Adds the primary key if the table has none (e.g. after a key column was replaced). */
	private boolean ensurePrimaryKey(Connection connection, EntityInfo entity) throws SQLException
	{
		Index primary = getPrimaryIndex(entity);
		if (primary == null) {
			return true;
		}
		// Unquoted table names are stored in upper case, so the metadata lookup needs the
		// upper-case form.
		try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, entity.getTableName().toUpperCase(Locale.ROOT))) {
			// Any row means a key already exists and nothing is changed.
			if (rs.next()) {
				return true;
			}
		}
		boolean ok = true;
		for (IndexItem item : primary.getItems()) {
			// Columns must be not null before a primary key constraint can be added on them.
			ok &= execute(connection, "alter table " + entity.getTableName() + " alter column "
				+ DataObject.unifyName(item.getFieldName()) + " not null");
		}
		return ok && execute(connection, "alter table " + entity.getTableName() + " add constraint " + primaryKeyName(entity)
			+ " primary key (" + columnList(primary, false) + ")");
	}

	/** Drops the indices (not the primary key) and the table. */
	public boolean dropTable(Connection connection, String tableName, Index[] indices)
	{
		inform("dropping " + tableName + " ...");
		// Counts only non-primary indices, exactly as createIndices does, so the same array yields
		// the same TABLE_IXn names; failures of drop index are ignored and only the result of drop
		// table is returned.
		int number = 0;
		for (Index index : indices) {
			if (!index.isPrimaryKey()) {
				number++;
				execute(connection, "drop index " + indexName(tableName, number));
			}
		}
		return execute(connection, "drop table " + tableName);
	}

	private void createIndices(Connection connection, EntityInfo entity, Set<String> existingNames)
	{
		int number = 0;
		for (Index index : entity.getIndices()) {
			if (index.isPrimaryKey()) {
				continue;
			}
			// E.g. for DoChangeLog the primary index on ChangeNi is skipped and the ChangeAt index
			// becomes ChangeLog_IX1.
			number++;
			String name = indexName(entity.getTableName(), number);
			// Compared upper-cased because readIndexNames upper-cases the names from metadata.
			if (!existingNames.contains(name.toUpperCase(Locale.ROOT))) {
				execute(connection, "create index " + name + " on " + entity.getTableName() + " (" + columnList(index, true) + ")");
			}
		}
	}

	/**
	 * Returns the first index flagged as primary key, or null if the entity has none.
	 */
	private static Index getPrimaryIndex(EntityInfo entity)
	{
		for (Index index : entity.getIndices()) {
			if (index.isPrimaryKey()) {
				return index;
			}
		}
		return null;
	}

	private static String primaryKeyName(EntityInfo entity)
	{
		return "PK_" + entity.getTableName();
	}

	private static String indexName(String tableName, int number)
	{
		return tableName + "_IX" + number;
	}

	private static String columnList(Index index, boolean withDirection)
	{
		StringBuilder sb = new StringBuilder();
		for (IndexItem item : index.getItems()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(DataObject.unifyName(item.getFieldName()));
			// The primary key list is built without direction; only index lists get " desc" for
			// descending items.
			if (withDirection && item.isDescending()) {
				sb.append(" desc");
			}
		}
		return sb.toString();
	}

	/**
	 * Numbers and yes/no default to 0, texts to "" (as in a new row), so rows existing when a
	 * column is added get these values too.
	 */
	private static String columnDefinition(AbstractAttribute attribute)
	{
		String definition = DataObject.unifyName(attribute.getFieldName()) + " " + attribute.getSqlType();
		// E.g. a DecimalAttribute gives "... DECIMAL(15,2) default 0"; types not listed here, such
		// as DATE, get no default and new rows keep NULL there.
		switch (attribute.getType()) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.DECIMAL:
			return definition + " default 0";
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return definition + " default ''";
		default:
			return definition;
		}
	}

	/** @return upper case column name to {type, size} */
	private static Map<String, int[]> readColumns(Connection connection, String tableName) throws SQLException
	{
		Map<String, int[]> columns = new HashMap<String, int[]>();
		DatabaseMetaData md = connection.getMetaData();
		// A null column pattern returns every column of the table.
		try (ResultSet rs = md.getColumns(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				columns.put(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT),
					new int[] { rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE") });
			}
		}
		return columns;
	}

	private static Set<String> readIndexNames(Connection connection, String tableName) throws SQLException
	{
		Set<String> names = new HashSet<String>();
		// unique=false returns all indices, not only unique ones; approximate=true lets the driver
		// answer from cached statistics.
		try (ResultSet rs = connection.getMetaData().getIndexInfo(null, null, tableName.toUpperCase(Locale.ROOT), false, true)) {
			while (rs.next()) {
				// Statistic rows carry no index name, so null names are skipped.
				if (rs.getString("INDEX_NAME") != null) {
					names.add(rs.getString("INDEX_NAME").toUpperCase(Locale.ROOT));
				}
			}
		}
		return names;
	}

	private boolean execute(Connection connection, String sql)
	{
		// Each statement is run on its own Statement, which is closed afterwards; only successful
		// SQL is logged at debug level.
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
			Logger.getInstance().debug(getClass(), sql);
			return true;
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), sql, e);
			// The failing SQL is logged with the exception and the caller only sees false.
			return false;
		}
	}
}
