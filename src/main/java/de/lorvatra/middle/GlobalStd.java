package de.lorvatra.middle;

import de.lorvatra.dataobj.ConnectionSpecification;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.IdManager;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.dotEnv.EnvVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Application wide state of the framework, the base of the application's Global. It holds the
 * database connections: the main connection, one connection per ThreadPrivConn thread if
 * separate connections are wished, and private connections lent to sessions (e.g. SIP2 clients).
 * It also gives the IdManager of the main connection, the framework's texts, facts about the
 * environment, and starts a local Derby network server. The instance made last is INSTANCE_STD.
 */
public abstract class GlobalStd extends SuperGlobal implements DataObjectConstructionDetails
{
	/** The main connection. */
	public static class ConnectionHolder
	{
		public final Connection connection;

		ConnectionHolder(Connection connection)
		{
			this.connection = connection;
		}
	}

	/**
	 * The connections besides the main one, all made by the connection specification: one per
	 * thread name (for ThreadPrivConn threads) and private ones lent out and taken back for reuse.
	 */
	public class ConnectionPool
	{
		private final Map<String, Connection> threadConnections = new HashMap<String, Connection>();
		private final List<Connection> idleConnections = new ArrayList<Connection>();

		/** @return the thread's own connection, made on first use; null if none can be made */
		synchronized Connection getConnectionFor(String threadName)
		{
			Connection connection = threadConnections.get(threadName);
			if (connection == null)
			{
				connection = newConnection();
				if (connection != null)
				{
					threadConnections.put(threadName, connection);
				}
			}
			return connection;
		}

		/** Closes the connection of the thread, if it has one. */
		public synchronized void releaseConnectionFor(String threadName)
		{
			close(threadConnections.remove(threadName));
		}

		synchronized Connection lend()
		{
			while (!idleConnections.isEmpty())
			{
				Connection connection = idleConnections.remove(idleConnections.size() - 1);
				try
				{
					if (!connection.isClosed())
					{
						return connection;
					}
				}
				catch (SQLException e)
				{
					Logger.getInstance().debug(getClass(), e);
				}
			}
			return newConnection();
		}

		synchronized void takeBack(Connection connection)
		{
			try
			{
				if (connection != null && !connection.isClosed())
				{
					idleConnections.add(connection);
				}
			}
			catch (SQLException e)
			{
				Logger.getInstance().debug(getClass(), e);
			}
		}

		synchronized void closeAll()
		{
			for (Connection connection : threadConnections.values())
			{
				close(connection);
			}
			threadConnections.clear();
			for (Connection connection : idleConnections)
			{
				close(connection);
			}
			idleConnections.clear();
		}

		private Connection newConnection()
		{
			if (connectionSpecification == null)
			{
				Logger.getInstance().warn(getClass(), "No connection specification set");
				return null;
			}
			try
			{
				return connectionSpecification.getConnection();
			}
			catch (Exception e)
			{
				Logger.getInstance().error(getClass(), e);
				return null;
			}
		}

		private void close(Connection connection)
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
	}

	public static GlobalStd INSTANCE_STD;

	/** True while the program runs as the cloud service. */
	public static boolean cloudVersion;

	/** Locale of the program's texts. */
	public static Locale locale = Locale.getDefault();

	private static final String FRAMEWORK_STRINGS = "de.lorvatra.middle.FrameworkStrings";
	private static final int DERBY_PORT = 1527;
	private static final long LOCAL_DB_START_WAIT_MILLIS = 30000;

	private static volatile boolean shutdownRequested;
	private static boolean shutdownHookAdded;

	public ConnectionSpecification connectionSpecification;
	public ConnectionHolder mainConnectionHolder;
	public final ConnectionPool connectionPool = new ConnectionPool();
	/** IdManager of the main connection; made by getIdManager when missing. */
	public IdManager idManager;
	/** Why the last try to connect failed; null after a successful one. */
	public String connectionErrorText;
	/** Context path of the web application, taken from its first request. */
	public String contextPath;

	protected final String applicationName;
	/** Set by a subclass that wants every ThreadPrivConn thread to work on a connection of its own. */
	protected boolean separateConnectionEachThread;

	private String statementToCheckIfConnectionBroken;
	private boolean globalDataObjectsCreated;
	private volatile long lastDbConnectionRecovery;
	private Map<String, String> dotEnvVariables;

	private String localDbJavaBinDir;
	private String localDbDir;
	private String localDbHost;

	/**
	 * @param applicationName the application's name; the instance becomes INSTANCE_STD
	 */
	protected GlobalStd(String applicationName)
	{
		this.applicationName = applicationName;
		INSTANCE_STD = this;
		addShutdownHook();
	}

	private static synchronized void addShutdownHook()
	{
		if (!shutdownHookAdded)
		{
			Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownRequested = true, "shutdown notice"));
			shutdownHookAdded = true;
		}
	}

	public static GlobalStd getInstanceStd()
	{
		return INSTANCE_STD;
	}

	/** Closes all connections and forgets the instance. */
	public static void destroyInstanceStd()
	{
		GlobalStd instance = INSTANCE_STD;
		if (instance != null)
		{
			instance.closeMainConnection();
			instance.connectionPool.closeAll();
			INSTANCE_STD = null;
		}
	}

	/** @return the parameters of the user's property files */
	public abstract ParametersFromPropertyFilesStd getParametersFromPropertyFiles();

	// ---------- connections

	/**
	 * Opens the main connection if there is none or the one there is broken (then the global data
	 * objects are destroyed and made anew), and makes the global data objects if they are missing.
	 *
	 * @return true if a new main connection was opened
	 */
	public synchronized boolean createOrCheckConnections()
	{
		if (mainConnectionHolder != null && isMainConnectionBroken())
		{
			Logger.getInstance().info(getClass(), "The database connection is broken; connecting again");
			closeMainConnection();
		}
		boolean connected = false;
		if (mainConnectionHolder == null)
		{
			connected = openMainConnection();
		}
		if (mainConnectionHolder != null && !globalDataObjectsCreated)
		{
			createGlobalDataObjects();
		}
		return connected;
	}

	private boolean openMainConnection()
	{
		if (connectionSpecification == null)
		{
			connectionErrorText = "No connection specification set";
			Logger.getInstance().warn(getClass(), connectionErrorText);
			return false;
		}
		try
		{
			mainConnectionHolder = new ConnectionHolder(connectionSpecification.getConnection());
			connectionErrorText = null;
			Logger.getInstance().debug(getClass(), "main connection opened");
			return true;
		}
		catch (Exception e)
		{
			connectionErrorText = e.getMessage() != null ? e.getMessage() : e.toString();
			Logger.getInstance().error(getClass(), e);
			return false;
		}
	}

	/**
	 * The connection counts as broken when it is closed, or when the check statement (if set) fails
	 * with a connection error (SQL state 08...). Other errors, e.g. a table not made yet, don't
	 * count.
	 */
	private boolean isMainConnectionBroken()
	{
		Connection connection = mainConnectionHolder.connection;
		try
		{
			if (connection.isClosed())
			{
				return true;
			}
			if (statementToCheckIfConnectionBroken == null)
			{
				return !connection.isValid(10);
			}
			try (Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(statementToCheckIfConnectionBroken))
			{
				resultSet.next();
			}
			return false;
		}
		catch (SQLException e)
		{
			if (e.getSQLState() != null && e.getSQLState().startsWith("08"))
			{
				connectionErrorText = e.getMessage();
				return true;
			}
			Logger.getInstance().debug(getClass(), "connection check: " + e.getMessage());
			return false;
		}
	}

	/** Sets the query that checks whether the main connection still works; it should read no rows. */
	public void setStatementToCheckIfConnectionBroken(String statementToCheckIfConnectionBroken)
	{
		this.statementToCheckIfConnectionBroken = statementToCheckIfConnectionBroken;
	}

	/** Destroys the global data objects, frees the IdManager and closes the main connection. */
	public synchronized void closeMainConnection()
	{
		if (globalDataObjectsCreated)
		{
			destroyGlobalDataObjects();
		}
		if (idManager != null)
		{
			idManager.free();
			idManager = null;
		}
		if (mainConnectionHolder != null)
		{
			try
			{
				mainConnectionHolder.connection.close();
			}
			catch (SQLException e)
			{
				Logger.getInstance().error(getClass(), e);
			}
			mainConnectionHolder = null;
		}
	}

	/** @return the main connection, null while there is none */
	public Connection getMainConnection()
	{
		ConnectionHolder holder = mainConnectionHolder;
		return holder == null ? null : holder.connection;
	}

	/**
	 * @return the connection of the calling thread: its own one for a ThreadPrivConn thread using a
	 *         separate connection, else the main connection
	 */
	@Override
	public Connection getConnection()
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof ThreadPrivConn && ((ThreadPrivConn) thread).isSeparateConnectionToUse())
		{
			return connectionPool.getConnectionFor(thread.getName());
		}
		return getMainConnection();
	}

	/** @return a connection of its own for the caller, to be given back by takeBackConnection */
	public Connection getPrivateConnection()
	{
		return connectionPool.lend();
	}

	public void takeBackConnection(Connection connection)
	{
		connectionPool.takeBack(connection);
	}

	public boolean isDbConnected()
	{
		Connection connection = getMainConnection();
		try
		{
			return connection != null && !connection.isClosed();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public boolean isSeparateConnectionEachThread()
	{
		return separateConnectionEachThread;
	}

	/** @return the IdManager of the main connection, made when missing (null without connection) */
	@Override
	public synchronized IdManager getIdManager()
	{
		if (idManager == null && getMainConnection() != null)
		{
			idManager = new IdManager(getMainConnection());
		}
		return idManager;
	}

	public long getLastDbConnectionRecovery()
	{
		return lastDbConnectionRecovery;
	}

	/** Notes that the database connection has just been recovered, for the other tasks to catch up. */
	public void setLastDbConnectionRecoveryNow()
	{
		lastDbConnectionRecovery = System.currentTimeMillis();
	}

	/**
	 * Makes the objects living as long as the main connection; subclasses make theirs after
	 * calling this, which opens the main connection if there is none.
	 */
	public void createGlobalDataObjects()
	{
		if (mainConnectionHolder == null)
		{
			openMainConnection();
		}
		globalDataObjectsCreated = true;
	}

	/** Subclasses free their global objects and call this. */
	public void destroyGlobalDataObjects()
	{
		globalDataObjectsCreated = false;
	}

	// ---------- texts and environment

	/**
	 * @param language 0 German, 1 English
	 * @return the framework's text for the key, the key itself if there is none
	 */
	public static String getResourceString(String resourceKey, int language)
	{
		try
		{
			// no fallback to the default locale: German is the base bundle
			return ResourceBundle.getBundle(FRAMEWORK_STRINGS, language == 1 ? Locale.ENGLISH : Locale.GERMAN,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(resourceKey);
		}
		catch (MissingResourceException e)
		{
			Logger.getInstance().warn(GlobalStd.class, "Missing framework text " + resourceKey);
			return resourceKey;
		}
	}

	/** @return the language of the program's locale: 1 English, else 0 German */
	public static int getLanguage()
	{
		return locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) ? 1 : 0;
	}

	/** @return the user's home directory */
	public static String getHomeDir()
	{
		return System.getProperty("user.home");
	}

	/**
	 * @return the folder shared by all users of the computer (Windows: ALLUSERSPROFILE, else
	 *         PUBLIC), null if there is none
	 */
	public File getAllUserDir()
	{
		for (String variable : new String[] { "ALLUSERSPROFILE", "PUBLIC" })
		{
			String path = System.getenv(variable);
			if (path != null && new File(path).isDirectory())
			{
				return new File(path);
			}
		}
		return null;
	}

	/** @return true when started with the system property development=true */
	public static boolean isDevelopment()
	{
		return Boolean.getBoolean("development");
	}

	/** @return true when the program runs under a debugger (JDWP agent) */
	public boolean isInDebugMode()
	{
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
	}

	/** @return true inside a Tomcat web application */
	public static boolean isTomcatWebapp()
	{
		return System.getProperty("catalina.base") != null;
	}

	/** @return true once the virtual machine shuts down, for long running loops to end */
	public static boolean isShutdownRequested()
	{
		return shutdownRequested;
	}

	/**
	 * @return the variable from the file ".env" in the working directory (lines NAME=value, '#'
	 *         starts a comment), else from the environment; null if it is set nowhere
	 */
	public synchronized String getEnvVariable(EnvVariables variable)
	{
		if (dotEnvVariables == null)
		{
			dotEnvVariables = new HashMap<String, String>();
			File dotEnv = new File(".env");
			if (dotEnv.isFile())
			{
				try (BufferedReader reader = Files.newBufferedReader(dotEnv.toPath(), StandardCharsets.UTF_8))
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						int pos = line.indexOf('=');
						if (!line.trim().startsWith("#") && pos > 0)
						{
							dotEnvVariables.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
						}
					}
				}
				catch (IOException e)
				{
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
		String value = dotEnvVariables.get(variable.name());
		return value != null ? value : System.getenv(variable.name());
	}

	// ---------- licence

	/**
	 * Decodes the modules a licence key grants. No key scheme is implemented here, so every key is
	 * refused: the caller treats the exception as "no valid key".
	 */
	public static boolean[] getModules(String entireKey, String keyBase) throws Exception
	{
		throw new Exception("Invalid license key");
	}

	// ---------- local Derby network server

	/** Remembers the Java, the Derby folder and the host of the local database server. */
	public void setLocalJavaDBOwnJREData(String javaBinDir, String dbDir, String jdbHost)
	{
		this.localDbJavaBinDir = javaBinDir;
		this.localDbDir = dbDir;
		this.localDbHost = jdbHost == null || jdbHost.trim().length() == 0 ? "localhost" : jdbHost.trim();
	}

	/**
	 * Starts a Derby network server on the host (port 1527, or the one given as "host:port") in a
	 * process of its own, run by the java of javaBinDir, unless one answers there already, and
	 * waits until it answers. The classpath holds the jars of dbDir/lib, libJar and this program's
	 * classpath; the databases lie in jdbDir (the server's derby.system.home), the server's output
	 * goes to networkserver.log there.
	 *
	 * @param imageDir folder of the program's images; the server process needs none
	 */
	public void startLocalJavaDBOwnJRE(String imageDir, String javaBinDir, String libJar, String dbDir, String jdbHost,
			String jdbDir)
	{
		setLocalJavaDBOwnJREData(javaBinDir, dbDir, jdbHost);
		String host = localDbHost;
		int port = DERBY_PORT;
		int colon = host.lastIndexOf(':');
		if (colon > 0)
		{
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		if (isDerbyServerAnswering(host, port))
		{
			Logger.getInstance().info(getClass(), "Database server already running on " + host + ":" + port);
			return;
		}
		File systemHome = new File(jdbDir == null || jdbDir.length() == 0 ? localDbDir : jdbDir).getAbsoluteFile();
		systemHome.mkdirs();

		List<String> command = new ArrayList<String>();
		command.add(getJavaExecutable(localDbJavaBinDir));
		command.add("-cp");
		command.add(getLocalDbClasspath(libJar));
		command.add("-Dderby.system.home=" + systemHome.getPath());
		command.add("org.apache.derby.drda.NetworkServerControl");
		command.add("start");
		command.add("-h");
		command.add(host);
		command.add("-p");
		command.add(String.valueOf(port));
		command.add("-noSecurityManager");
		Logger.getInstance().info(getClass(), "Starting the database server on " + host + ":" + port + " for " + systemHome);
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(systemHome, "networkserver.log")));
			processBuilder.start();
			long end = System.currentTimeMillis() + LOCAL_DB_START_WAIT_MILLIS;
			while (!isDerbyServerAnswering(host, port))
			{
				if (System.currentTimeMillis() > end)
				{
					Logger.getInstance().warn(getClass(), "Database server does not answer on " + host + ":" + port);
					return;
				}
				Thread.sleep(500);
			}
			Logger.getInstance().info(getClass(), "Database server answers on " + host + ":" + port);
		}
		catch (IOException e)
		{
			Logger.getInstance().error(getClass(), e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static boolean isDerbyServerAnswering(String host, int port)
	{
		try
		{
			new NetworkServerControl(InetAddress.getByName(host), port).ping();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static String getJavaExecutable(String javaBinDir)
	{
		if (javaBinDir != null)
		{
			for (String name : new String[] { "java", "java.exe" })
			{
				File java = new File(javaBinDir, name);
				if (java.isFile())
				{
					return java.getPath();
				}
			}
		}
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	private String getLocalDbClasspath(String libJar)
	{
		List<String> entries = new ArrayList<String>();
		File[] derbyJars = new File(localDbDir == null ? "db" : localDbDir, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
		if (derbyJars != null)
		{
			for (File jar : derbyJars)
			{
				entries.add(jar.getAbsolutePath());
			}
		}
		if (libJar != null && new File(libJar).isFile())
		{
			entries.add(new File(libJar).getAbsolutePath());
		}
		entries.add(System.getProperty("java.class.path"));
		return String.join(File.pathSeparator, entries);
	}
}
