package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;
import de.lorvatra.util.Callback;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives data objects by table name, built on one connection and kept for reuse. When none was
 * asked for during the given time, a watching thread frees them and calls the callback; they are
 * built again on the next request.
 */
public class DataObjectBuffer
{
	private final DataObject[] prototypes;
	private final Connection connection;
	private final long millisToLive;
	private final String threadName;
	private final Callback killCallback;
	private final Map<String, DataObject> buffered = new HashMap<String, DataObject>();
	private long lastUse;
	private Thread killThread;

	/**
	 * @param prototypes one data object of each table (their classes must have a constructor
	 *        taking a Connection)
	 * @param secondsToLive idle time after which the objects are freed
	 */
	public DataObjectBuffer(DataObject[] prototypes, Connection connection, int secondsToLive, String threadName,
		Callback killCallback)
	{
		this.prototypes = prototypes;
		this.connection = connection;
		this.millisToLive = secondsToLive * 1000L;
		this.threadName = threadName;
		this.killCallback = killCallback;
	}

	private DataObject getPrototype(String tableName)
	{
		if (tableName == null) {
			return null;
		}
		for (DataObject prototype : prototypes) {
			if (tableName.equalsIgnoreCase(prototype.getTableName())) {
				return prototype;
			}
		}
		return null;
	}

	/** @return the key description of the table, null if no data object has that table */
	public IdentifyTemplate getIdentifyTemplate(String tableName)
	{
		DataObject prototype = getPrototype(tableName);
		return prototype == null ? null : prototype.getIdentifyTemplate();
	}

	/** @return the data object of the table, null if there is none */
	public synchronized DataObject getDataObject(String tableName)
	{
		lastUse = System.currentTimeMillis();
		String key = tableName == null ? "" : tableName.toUpperCase();
		DataObject dataObject = buffered.get(key);
		if (dataObject == null) {
			DataObject prototype = getPrototype(tableName);
			if (prototype == null) {
				Logger.getInstance().warn(getClass(), "no data object for table " + tableName);
				return null;
			}
			try {
				dataObject = prototype.getClass().getConstructor(Connection.class).newInstance(connection);
			}
			catch (ReflectiveOperationException e) {
				Logger.getInstance().debug(getClass(), "using the given data object for " + tableName + ": " + e);
				dataObject = prototype;
			}
			buffered.put(key, dataObject);
		}
		startKillThread();
		return dataObject;
	}

	private void startKillThread()
	{
		if (killThread != null && killThread.isAlive()) {
			return;
		}
		killThread = new Thread(threadName) {
			public void run()
			{
				while (true) {
					try {
						Thread.sleep(Math.min(millisToLive, 10000L) + 1);
					}
					catch (InterruptedException e) {
						return;
					}
					synchronized (DataObjectBuffer.this) {
						if (System.currentTimeMillis() - lastUse >= millisToLive) {
							freeAll();
							killThread = null;
							break;
						}
					}
				}
				if (killCallback != null) {
					killCallback.callback();
				}
			}
		};
		killThread.setDaemon(true);
		killThread.start();
	}

	private void freeAll()
	{
		for (DataObject dataObject : buffered.values()) {
			dataObject.free();
		}
		buffered.clear();
	}
}
