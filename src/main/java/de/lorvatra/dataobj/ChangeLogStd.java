package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/**
 * Records changes of data objects in a text file, one tab separated line per change: time,
 * table, key, action and values.
 */
public class ChangeLogStd implements ChangeLogger
{
	private final String loggingFilePath;

	public ChangeLogStd(String loggingFilePath)
	{
		this.loggingFilePath = loggingFilePath;
	}

	public synchronized void log(String tableName, String idString, String action, String colValues)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()) + '\t' + tableName
			+ '\t' + idString + '\t' + action + '\t' + colValues.replace('\n', ' ').replace('\r', ' ') + "\r\n";
		try (Writer out = new OutputStreamWriter(new FileOutputStream(loggingFilePath, true), StandardCharsets.UTF_8)) {
			out.write(line);
		}
		catch (IOException e) {
			Logger.getInstance().error(getClass(), "cannot write change log " + loggingFilePath, e);
		}
	}
}
