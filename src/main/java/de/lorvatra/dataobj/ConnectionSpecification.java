package de.lorvatra.dataobj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * How to connect to the database: a JDBC URL with driver class, user and password, or just the
 * name of a local embedded Derby database (created if missing).
 */
public class ConnectionSpecification
{
	public static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	private final String odbcName;
	private final String url;
	private final String driver;
	private final String user;
	private final String password;

	/** A local embedded Derby database of that name (relative to derby.system.home). */
	public ConnectionSpecification(String name)
	{
		this.odbcName = name;
		this.url = "jdbc:derby:" + name + ";create=true";
		this.driver = EMBEDDED_DRIVER;
		this.user = null;
		this.password = null;
	}

	public ConnectionSpecification(String url, String driver, String user, String password)
	{
		this.odbcName = null;
		this.url = url;
		this.driver = driver;
		this.user = user;
		this.password = password;
	}

	/** @return the name given to the one-argument constructor, null otherwise */
	public String getOdbcName()
	{
		return odbcName;
	}

	/** Opens a new connection (auto commit on). */
	public Connection getConnection() throws ClassNotFoundException, SQLException
	{
		if (driver != null && driver.length() > 0) {
			Class.forName(driver);
		}
		if (user == null) {
			return DriverManager.getConnection(url);
		}
		return DriverManager.getConnection(url, user, password);
	}

	public String toString()
	{
		return url;
	}
}
