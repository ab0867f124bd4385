package lib.common;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.io.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The local settings of this computer, read from the file ParamLoc.properties: how to reach the
 * database, the licence key, the local database server (host and directory) and the image
 * directory. Without such a file the database is an embedded Derby database named
 * Global.DATABASE_NAME in the user data directory.
 * <p>
 * Keys of the file: DbUrl, DbDriver, DbUser, DbPassword, LicenceKey, JDbHost, JDbDir, ImageDir.
 */
public class ParamLoc
{
	public static final String FILE_NAME = "ParamLoc.properties";

	private static Properties properties;

	private ParamLoc()
	{
	}

	/**
	 * Reads the settings file from the directory; null means the user data directory. A missing
	 * file leaves every setting at its default.
	 */
	public static synchronized void create(String directory)
	{
		File file = new File(directory != null ? directory : Global.getPerpustakaanUserDataDir(), FILE_NAME);
		properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				Logger.getInstance().error(ParamLoc.class, e);
			}
		} else {
			Logger.getInstance().debug(ParamLoc.class, "no local settings in " + file.getAbsolutePath());
		}
	}

	private static synchronized String get(String key, String defaultValue)
	{
		if (properties == null) {
			create(null);
		}
		return properties.getProperty(key, defaultValue).trim();
	}

	/**
	 * The database from DbUrl (with DbDriver, DbUser, DbPassword); without DbUrl the embedded
	 * database in the user data directory, created on first use. Without DbUser no user is given.
	 */
	public static ConnectionSpecification getConnectionSpecification()
	{
		String url = get("DbUrl", "");
		if (url.length() == 0) {
			url = "jdbc:derby:" + Global.getPerpustakaanUserDataDir() + File.separator + Global.DATABASE_NAME + ";create=true";
		}
		String driver = get("DbDriver", url.startsWith("jdbc:derby://") ? "org.apache.derby.jdbc.ClientDriver" : "org.apache.derby.jdbc.EmbeddedDriver");
		String user = get("DbUser", "");
		return new ConnectionSpecification(url, driver, user.length() > 0 ? user : null, get("DbPassword", ""));
	}

	public static String getLicenceKey()
	{
		return get("LicenceKey", "");
	}

	/**
	 * Host of the local database server (Derby network server).
	 */
	public static String getJDbHost()
	{
		return get("JDbHost", "localhost");
	}

	/**
	 * Directory of the local database server's databases.
	 */
	public static String getJDbDir()
	{
		return get("JDbDir", Global.getPerpustakaanUserDataDir());
	}

	/**
	 * Directory of catalogue images to take into the database; empty when none.
	 */
	public static String getImageDirectoryPath()
	{
		return get("ImageDir", "");
	}
}
