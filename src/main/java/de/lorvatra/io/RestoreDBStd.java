package de.lorvatra.io;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores a backup written by BackupDBStd into the database of the data objects. Each table with
 * an entry in the zip file gets exactly the rows of that entry; its former rows are deleted, tables
 * without an entry stay as they are. First all entries are checked against the database (every
 * entry's table and columns must exist there); any mismatch is a conflict and nothing is changed.
 * Then all tables are emptied and filled in one transaction (parents before children of foreign
 * keys); if a row cannot be stored, everything is rolled back and the row is reported as a
 * conflict.
 */
public class RestoreDBStd
{
	private static final int BATCH_SIZE = 500;

	private StatusInfoPresenter statusInfoPresenter;
	private final List<String> conflictInfos = new ArrayList<String>();

	public void setStatusInfoPresenter(StatusInfoPresenter statusInfoPresenter)
	{
		this.statusInfoPresenter = statusInfoPresenter;
	}

	/** Whether the last restore found a conflict and so changed nothing. */
	public boolean hasConflict()
	{
		return !conflictInfos.isEmpty();
	}

	/** Descriptions of the conflicts of the last restore. */
	public List<String> getConflictInfos()
	{
		return conflictInfos;
	}

	/**
	 * Restores the zip file read from the stream; charsetName is the charset of its entries (null:
	 * UTF-8, as BackupDBStd writes them).
	 */
	public void restore(DataObject[] dataObjects, BufferedInputStream inputStream, String charsetName)
	throws IOException, SQLException
	{
		conflictInfos.clear();
		String charset = charsetName != null ? charsetName : BackupDBStd.CHARSET;
		File zipFile = File.createTempFile("restore", ".zip");
		try
		{
			Files.copy(inputStream, zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try (ZipFile zip = new ZipFile(zipFile))
			{
				restore(dataObjects, zip, charset);
			}
		}
		finally
		{
			zipFile.delete();
		}
	}

	private void restore(DataObject[] dataObjects, ZipFile zip, String charset) throws IOException, SQLException
	{
		Connection connection = dataObjects[0].getConnection();
		String schema = connection.getSchema();
		DatabaseMetaData metaData = connection.getMetaData();

		// tables of the database by upper case name, and the entries found for them
		Map<String, String> databaseTables = new LinkedHashMap<String, String>();
		for (String table : BackupDBStd.getTables(connection, schema))
		{
			databaseTables.put(table.toUpperCase(), table);
		}
		Map<String, ZipEntry> entries = new LinkedHashMap<String, ZipEntry>();
		Map<String, Map<String, Column>> tableColumns = new LinkedHashMap<String, Map<String, Column>>();
		Enumeration<? extends ZipEntry> zipEntries = zip.entries();
		while (zipEntries.hasMoreElements())
		{
			ZipEntry entry = zipEntries.nextElement();
			String name = entry.getName();
			if (entry.isDirectory() || !name.toLowerCase().endsWith(BackupDBStd.ENTRY_EXTENSION))
			{
				continue;
			}
			name = name.substring(0, name.length() - BackupDBStd.ENTRY_EXTENSION.length());
			String table = databaseTables.get(name.toUpperCase());
			if (table == null)
			{
				conflictInfos.add("Die Tabelle " + name + " der Sicherung fehlt in der Datenbank.");
				continue;
			}
			entries.put(table, entry);
			tableColumns.put(table, getColumns(metaData, schema, table));
			try (BufferedReader reader = getReader(zip, entry, charset))
			{
				List<String> header = readRecord(reader);
				for (String column : header != null ? header : new ArrayList<String>())
				{
					if (column == null || !tableColumns.get(table).containsKey(column.toUpperCase()))
					{
						conflictInfos.add("Die Spalte " + column + " der Tabelle " + name + " fehlt in der Datenbank.");
					}
				}
			}
		}
		if (entries.isEmpty() && conflictInfos.isEmpty())
		{
			conflictInfos.add("Die Datei enth\u00e4lt keine Tabellen einer Datensicherung.");
		}
		if (hasConflict())
		{
			return;
		}

		List<String> tables = orderByForeignKeys(metaData, schema, new ArrayList<String>(entries.keySet()));
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try
		{
			try (Statement statement = connection.createStatement())
			{
				for (int i = tables.size() - 1; i >= 0; i--)
				{
					setStatusInformation("Leere Tabelle " + getName(dataObjects, tables.get(i)));
					statement.executeUpdate("delete from " + BackupDBStd.getQualifiedName(schema, tables.get(i)));
				}
			}
			for (String table : tables)
			{
				if (!insertRows(connection, schema, table, getName(dataObjects, table), zip, entries.get(table),
						charset, tableColumns.get(table)))
				{
					connection.rollback();
					return;
				}
			}
			connection.commit();
			setStatusInformation("Datenr\u00fccksicherung abgeschlossen");
		}
		catch (SQLException | IOException | RuntimeException e)
		{
			connection.rollback();
			throw e;
		}
		finally
		{
			connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Inserts the rows of the entry; returns false (after adding a conflict) if a row does not fit
	 * the table.
	 */
	private boolean insertRows(Connection connection, String schema, String table, String name, ZipFile zip,
			ZipEntry entry, String charset, Map<String, Column> tableColumns) throws IOException, SQLException
	{
		try (BufferedReader reader = getReader(zip, entry, charset))
		{
			List<String> header = readRecord(reader);
			if (header == null)
			{
				return true;
			}
			int[] columnTypes = new int[header.size()];
			StringBuilder columns = new StringBuilder();
			StringBuilder parameters = new StringBuilder();
			for (int i = 0; i < header.size(); i++)
			{
				Column column = tableColumns.get(header.get(i).toUpperCase());
				columnTypes[i] = column.type;
				columns.append(i > 0 ? ", " : "").append(BackupDBStd.quote(column.name));
				parameters.append(i > 0 ? ", ?" : "?");
			}
			String sql = "insert into " + BackupDBStd.getQualifiedName(schema, table) + " (" + columns + ") values ("
					+ parameters + ")";
			int record = 0;
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				List<String> values;
				while ((values = readRecord(reader)) != null)
				{
					record++;
					setStatusInformation(name + " - record " + record);
					if (values.size() != header.size())
					{
						conflictInfos.add("Tabelle " + name + ", Datensatz " + record + ": " + values.size()
								+ " statt " + header.size() + " Werte");
						return false;
					}
					try
					{
						for (int i = 0; i < values.size(); i++)
						{
							setValue(statement, i + 1, columnTypes[i], values.get(i));
						}
					}
					catch (IllegalArgumentException e)
					{
						conflictInfos.add("Tabelle " + name + ", Datensatz " + record + ": ung\u00fcltiger Wert ("
								+ e.getMessage() + ")");
						return false;
					}
					statement.addBatch();
					if (record % BATCH_SIZE == 0)
					{
						statement.executeBatch();
					}
				}
				statement.executeBatch();
			}
			catch (SQLException e)
			{
				Logger.getInstance().error(getClass(), e);
				conflictInfos.add("Tabelle " + name + " bis Datensatz " + record + ": " + e.getMessage());
				return false;
			}
			Logger.getInstance().debug(getClass(), "restored table " + name + ": " + record + " rows");
		}
		return true;
	}

	/** Sets the parameter from its text form; a null text sets NULL. */
	private static void setValue(PreparedStatement statement, int index, int type, String value) throws SQLException
	{
		if (value == null)
		{
			statement.setNull(index, type);
			return;
		}
		switch (type)
		{
			case Types.SMALLINT:
			case Types.INTEGER:
				statement.setInt(index, Integer.parseInt(value.trim()));
				break;
			case Types.BIGINT:
				statement.setLong(index, Long.parseLong(value.trim()));
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				statement.setBigDecimal(index, new BigDecimal(value.trim()));
				break;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				statement.setDouble(index, Double.parseDouble(value.trim()));
				break;
			case Types.DATE:
				statement.setDate(index, Date.valueOf(value.trim()));
				break;
			case Types.TIME:
				statement.setTime(index, Time.valueOf(value.trim()));
				break;
			case Types.TIMESTAMP:
				statement.setTimestamp(index, Timestamp.valueOf(value.trim()));
				break;
			case Types.BOOLEAN:
				statement.setBoolean(index, Boolean.parseBoolean(value.trim()));
				break;
			default:
				if (BackupDBStd.isBinary(type))
				{
					byte[] bytes = Base64.getDecoder().decode(value.trim());
					statement.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
				}
				else
				{
					statement.setString(index, value);
				}
		}
	}

	/** A column of a database table: its name and its SQL type (java.sql.Types). */
	private static class Column
	{
		final String name;
		final int type;

		Column(String name, int type)
		{
			this.name = name;
			this.type = type;
		}
	}

	/** Columns of the table by upper case name. */
	private static Map<String, Column> getColumns(DatabaseMetaData metaData, String schema, String table)
	throws SQLException
	{
		Map<String, Column> columns = new LinkedHashMap<String, Column>();
		try (ResultSet resultSet = metaData.getColumns(null, schema, table, "%"))
		{
			while (resultSet.next())
			{
				String name = resultSet.getString("COLUMN_NAME");
				columns.put(name.toUpperCase(), new Column(name, resultSet.getInt("DATA_TYPE")));
			}
		}
		return columns;
	}

	/** Orders the tables so that a table referred to by a foreign key comes before the table referring to it. */
	private static List<String> orderByForeignKeys(DatabaseMetaData metaData, String schema, List<String> tables)
	throws SQLException
	{
		Map<String, Set<String>> parents = new LinkedHashMap<String, Set<String>>();
		for (String table : tables)
		{
			Set<String> tableParents = new HashSet<String>();
			try (ResultSet resultSet = metaData.getImportedKeys(null, schema, table))
			{
				while (resultSet.next())
				{
					String parent = resultSet.getString("PKTABLE_NAME");
					if (!parent.equals(table) && tables.contains(parent))
					{
						tableParents.add(parent);
					}
				}
			}
			parents.put(table, tableParents);
		}
		List<String> ordered = new ArrayList<String>();
		while (ordered.size() < tables.size())
		{
			boolean added = false;
			for (String table : tables)
			{
				if (!ordered.contains(table) && ordered.containsAll(parents.get(table)))
				{
					ordered.add(table);
					added = true;
				}
			}
			if (!added)
			{
				// a cycle of foreign keys: the rest keeps its order
				for (String table : tables)
				{
					if (!ordered.contains(table))
					{
						ordered.add(table);
					}
				}
			}
		}
		return ordered;
	}

	private static String getName(DataObject[] dataObjects, String table)
	{
		DataObject dataObject = BackupDBStd.getDataObject(dataObjects, table);
		return dataObject != null ? dataObject.getTableName() : table;
	}

	private static BufferedReader getReader(ZipFile zip, ZipEntry entry, String charset) throws IOException
	{
		return new BufferedReader(new InputStreamReader(zip.getInputStream(entry), charset));
	}

	/**
	 * Reads the next record of the CSV form BackupDBStd writes; null at the end. A quoted value may
	 * span lines; an unquoted empty value is null.
	 */
	private static List<String> readRecord(BufferedReader reader) throws IOException
	{
		int c = reader.read();
		if (c < 0)
		{
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		while (true)
		{
			if (inQuotes)
			{
				if (c < 0)
				{
					throw new IOException("unterminated quoted value");
				}
				if (c == '"')
				{
					reader.mark(1);
					if (reader.read() == '"')
					{
						field.append('"');
					}
					else
					{
						reader.reset();
						inQuotes = false;
					}
				}
				else
				{
					field.append((char) c);
				}
			}
			else if (c == '"')
			{
				inQuotes = true;
				quoted = true;
			}
			else if (c == BackupDBStd.DELIMITER || c == '\r' || c == '\n' || c < 0)
			{
				fields.add(quoted || field.length() > 0 ? field.toString() : null);
				field.setLength(0);
				quoted = false;
				if (c != BackupDBStd.DELIMITER)
				{
					if (c == '\r')
					{
						reader.mark(1);
						if (reader.read() != '\n')
						{
							reader.reset();
						}
					}
					return fields;
				}
			}
			else
			{
				field.append((char) c);
			}
			c = reader.read();
		}
	}

	private void setStatusInformation(String statusInformation)
	{
		if (statusInfoPresenter != null)
		{
			statusInfoPresenter.setStatusInformation(statusInformation);
		}
	}
}
