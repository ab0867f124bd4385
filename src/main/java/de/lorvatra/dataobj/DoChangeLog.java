package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * The table ChangeLog: changes of data objects waiting to be sent to another database (e.g. from
 * the desktop to the OPAC and back). One row per change with table, key (IDString), action
 * (insert, update, delete, freeSQL), the row's values (ColValues) and the time (ChangeAt).
 */
public class DoChangeLog extends DataObject implements ChangeLogger
{
	public static final String TABLE_NAME = "ChangeLog";

	public static final AbstractAttribute[] attributes = {
		new NumericAttribute("Aenderung, interne Nummer", "ChangeNi"),
		new VarcharAttribute("Zeitpunkt der Aenderung", "ChangeAt", 23),
		new VarcharAttribute("Tabelle", "TableName", 60),
		new VarcharAttribute("Schluessel", "IDString", 254),
		new VarcharAttribute("Aktion", "ActionID", 10),
		new MemoAttribute("Werte", "ColValues") };

	public static final Index[] indices = {
		new Index(new IndexItem[] { new IndexItem("ChangeNi") }, 1),
		new Index(new IndexItem[] { new IndexItem("ChangeAt") }, 0) };

	public DoChangeLog(DataObjectConstructionDetails details)
	{
		super(details);
	}

	public DoChangeLog(Connection connection)
	{
		super(connection);
	}

	public String getTableName()
	{
		return TABLE_NAME;
	}

	public AbstractAttribute[] getAttributes()
	{
		return attributes;
	}

	public Index[] getIndices()
	{
		return indices;
	}

	/** Writes one change as a new row. */
	public synchronized void log(String tableName, String idString, String action, String colValues)
	{
		newRowWithNextIdentifierAllocation();
		setText("ChangeAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
		setText("TableName", tableName);
		setText("IDString", idString);
		setText("ActionID", action);
		setText("ColValues", colValues);
		insert();
	}

	/** Deletes all changes except those of the tables Ausleihe and Vormerkung. */
	public boolean deleteAllExeptAusleiheAndVormerkung()
	{
		try (PreparedStatement ps = conn().prepareStatement(
			"delete from " + TABLE_NAME + " where TableName <> ? and TableName <> ?")) {
			ps.setString(1, "Ausleihe");
			ps.setString(2, "Vormerkung");
			ps.executeUpdate();
			return true;
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
			return false;
		}
	}
}
