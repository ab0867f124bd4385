package de.lorvatra.io;

import de.lorvatra.dataobj.AbstractAttribute;
import de.lorvatra.dataobj.DataObject;
import de.lorvatra.middle.SessionResources;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the database into one zip file. Every table of the connection's schema becomes an entry
 * "&lt;Table&gt;.csv" (the table named as its data object names it): UTF-8, ';' between the values,
 * a first line with the column names, then one line per row. Values holding ';', '"' or a line
 * break are enclosed in '"' with inner '"' doubled; an empty text is written as "" and NULL as
 * nothing. Dates, times and timestamps are written in JDBC escape form (yyyy-mm-dd, hh:mm:ss,
 * yyyy-mm-dd hh:mm:ss.f), binary values in Base64, CHAR values without their padding blanks (as
 * DataObject reads them). RestoreDBStd reads this form back.
 */
public class BackupDBStd
{
	public static final char DELIMITER = ';';
	public static final String CHARSET = "UTF-8";
	public static final String ENTRY_EXTENSION = ".csv";

	protected SessionResources sessionResources;

	public BackupDBStd(SessionResources sessionResources)
	{
		this.sessionResources = sessionResources;
	}

	/**
	 * Writes the zip file; the data objects give tables and columns their names' spelling. On
	 * failure the incomplete file is deleted and an IllegalStateException is thrown.
	 */
	public void backup(DataObject[] dataObjects, String fileName)
	{
		File file = new File(fileName);
		Connection connection = sessionResources.getConnection();
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			Writer writer = new BufferedWriter(new OutputStreamWriter(zip, CHARSET));
			String schema = connection.getSchema();
			for (String table : getTables(connection, schema))
			{
				DataObject dataObject = getDataObject(dataObjects, table);
				zip.putNextEntry(new ZipEntry((dataObject != null ? dataObject.getTableName() : table) + ENTRY_EXTENSION));
				int rows = writeTable(connection, schema, table, dataObject, writer);
				writer.flush();
				zip.closeEntry();
				Logger.getInstance().debug(getClass(), "backup of table " + table + ": " + rows + " rows");
			}
			writer.flush();
		}
		catch (IOException | SQLException e)
		{
			file.delete();
			throw new IllegalStateException("backup into " + fileName + " failed: " + e.getMessage(), e);
		}
		Logger.getInstance().info(getClass(), "database backed up into " + fileName);
	}

	/** Names of all tables of the schema. */
	static List<String> getTables(Connection connection, String schema) throws SQLException
	{
		List<String> tables = new ArrayList<String>();
		try (ResultSet resultSet = connection.getMetaData().getTables(null, schema, "%", new String[] { "TABLE" }))
		{
			while (resultSet.next())
			{
				tables.add(resultSet.getString("TABLE_NAME"));
			}
		}
		return tables;
	}

	/** The data object of the table (names compared ignoring case), or null. */
	static DataObject getDataObject(DataObject[] dataObjects, String table)
	{
		for (DataObject dataObject : dataObjects)
		{
			if (table.equalsIgnoreCase(dataObject.getTableName()))
			{
				return dataObject;
			}
		}
		return null;
	}

	/** Quoted SQL name of schema and table. */
	static String getQualifiedName(String schema, String table)
	{
		return (schema != null ? quote(schema) + "." : "") + quote(table);
	}

	static String quote(String identifier)
	{
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	static boolean isBinary(int type)
	{
		return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
	}

	private int writeTable(Connection connection, String schema, String table, DataObject dataObject, Writer writer)
	throws SQLException, IOException
	{
		int rows = 0;
		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("select * from " + getQualifiedName(schema, table)))
		{
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			String[] fields = new String[columnCount];
			for (int i = 1; i <= columnCount; i++)
			{
				fields[i - 1] = getColumnName(dataObject, metaData.getColumnName(i));
			}
			writeLine(writer, fields);
			while (resultSet.next())
			{
				for (int i = 1; i <= columnCount; i++)
				{
					fields[i - 1] = getValue(resultSet, i, metaData.getColumnType(i));
				}
				writeLine(writer, fields);
				rows++;
			}
		}
		return rows;
	}

	/** The column name as the data object's attribute spells it, else as the database does. */
	private static String getColumnName(DataObject dataObject, String column)
	{
		if (dataObject != null && dataObject.getAttributes() != null)
		{
			for (AbstractAttribute attribute : dataObject.getAttributes())
			{
				if (column.equalsIgnoreCase(attribute.getFieldName()))
				{
					return attribute.getFieldName();
				}
			}
		}
		return column;
	}

	private static String getValue(ResultSet resultSet, int column, int type) throws SQLException
	{
		if (type == Types.BLOB)
		{
			Blob blob = resultSet.getBlob(column);
			return blob == null ? null : Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
		}
		if (isBinary(type))
		{
			byte[] bytes = resultSet.getBytes(column);
			return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
		}
		String value = resultSet.getString(column);
		return value != null && (type == Types.CHAR || type == Types.NCHAR) ? DataObject.rtrim(value) : value;
	}

	private static void writeLine(Writer writer, String[] fields) throws IOException
	{
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
			{
				writer.write(DELIMITER);
			}
			String value = fields[i];
			if (value == null)
			{
				continue;
			}
			if (value.isEmpty() || value.indexOf(DELIMITER) >= 0 || value.indexOf('"') >= 0
					|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
			{
				value = '"' + value.replace("\"", "\"\"") + '"';
			}
			writer.write(value);
		}
		writer.write("\r\n");
	}
}
