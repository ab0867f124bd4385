package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A data object for any table given by name; its columns are taken from the database (e.g. to
 * read a table of an older version). It has no primary key.
 */
public class DirectDataObject extends DataObject
{
	private final String tableName;
	private AbstractAttribute[] attributes;

	public DirectDataObject(Connection connection, String tableName)
	{
		super(connection);
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	/** @return the columns of the table as the database describes them */
	public synchronized AbstractAttribute[] getAttributes()
	{
		if (attributes == null) {
			List<AbstractAttribute> list = new ArrayList<AbstractAttribute>();
			try (Statement st = conn().createStatement();
				ResultSet rs = st.executeQuery("select * from " + tableName + " where 1 = 0")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					list.add(TableCreatorStd.attributeFor(md.getColumnLabel(i), md.getColumnType(i), md.getPrecision(i)));
				}
			}
			catch (SQLException e) {
				Logger.getInstance().warn(getClass(), "no columns for " + tableName + ": " + e.getMessage());
			}
			attributes = list.toArray(new AbstractAttribute[list.size()]);
		}
		return attributes;
	}

	public Index[] getIndices()
	{
		return new Index[0];
	}
}
