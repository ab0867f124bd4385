package de.lorvatra.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Application wide logger (singleton). Debug lines go to the debug file (set by
 * {@link #setDebugFilePath(String)}; debugging is off while none is set) and are kept in a small
 * buffer of the last lines; info, warn and error lines go to the logging file, or to stderr while no
 * logging file is set. Files are appended to.
 */
public class Logger
{
	private static final int LAST_DEBUGS_SIZE = 200;
	private static final Logger INSTANCE = new Logger();

	private String debugFilePath;
	private String loggingFilePath;
	private final LinkedList<String> lastDebugs = new LinkedList<String>();
	private boolean bypassAdditionalOutBuffer = false;
	private boolean durationWatch = false;
	private long lastMillis = 0;

	private Logger()
	{
	}

	public static Logger getInstance()
	{
		return INSTANCE;
	}

	/** Sets the file debug lines are appended to; this switches debugging on. */
	public static void setDebugFilePath(String path)
	{
		INSTANCE.debugFilePath = path;
	}

	/**
	 * Sets the file info, warn and error lines are written to and writes the given headline into it.
	 * @param append false: the file is started anew
	 */
	public static void setLoggingFilePath(String path, boolean append, String headline)
	{
		synchronized (INSTANCE) {
			INSTANCE.loggingFilePath = path;
			INSTANCE.writeTo(path, append, INSTANCE.format("INFO", null, headline));
		}
	}

	public static void setLoggingFilePath(String path, String headline)
	{
		setLoggingFilePath(path, true, headline);
	}

	/** @return true once a logging file is set */
	public boolean isOpened()
	{
		return this.loggingFilePath != null;
	}

	/** @return true if debug lines of the given class are written */
	public boolean isDebugged(Class<?> c)
	{
		return this.debugFilePath != null;
	}

	/** @return the last debug lines, oldest first */
	public synchronized List<String> getLastDebugs()
	{
		return new ArrayList<String>(this.lastDebugs);
	}

	/** While set, debug lines are not kept in the buffer of last lines (for mass output). */
	public void setBypassAdditionalOutBuffer(boolean bypass)
	{
		this.bypassAdditionalOutBuffer = bypass;
	}

	/** While set, each debug line shows the milliseconds passed since the previous one. */
	public synchronized void setDurationWatch(boolean watch)
	{
		this.durationWatch = watch;
		this.lastMillis = System.currentTimeMillis();
	}

	public void debug(Class<?> c, String text)
	{
		debugLine(c, text);
	}

	public void debug(Class<?> c, Throwable t)
	{
		debugLine(c, stackTrace(t));
	}

	public void info(String text)
	{
		log("INFO", null, text);
	}

	public void info(Class<?> c, String text)
	{
		log("INFO", c, text);
	}

	public void warn(Class<?> c, String text)
	{
		log("WARN", c, text);
	}

	public void error(Class<?> c, String text)
	{
		log("ERROR", c, text);
	}

	public void error(Class<?> c, Throwable t)
	{
		log("ERROR", c, stackTrace(t));
	}

	public void error(Class<?> c, String text, Throwable t)
	{
		log("ERROR", c, text + System.lineSeparator() + stackTrace(t));
	}

	private synchronized void debugLine(Class<?> c, String text)
	{
		if (this.durationWatch) {
			long now = System.currentTimeMillis();
			text = "[+" + (now - this.lastMillis) + " ms] " + text;
			this.lastMillis = now;
		}
		String line = format("DEBUG", c, text);
		if (!this.bypassAdditionalOutBuffer) {
			this.lastDebugs.addLast(line);
			if (this.lastDebugs.size() > LAST_DEBUGS_SIZE) {
				this.lastDebugs.removeFirst();
			}
		}
		if (this.debugFilePath != null) {
			writeTo(this.debugFilePath, true, line);
		}
	}

	private synchronized void log(String level, Class<?> c, String text)
	{
		String line = format(level, c, text);
		if (this.loggingFilePath != null) {
			writeTo(this.loggingFilePath, true, line);
		} else {
			System.err.println(line);
		}
		if (this.debugFilePath != null) {
			writeTo(this.debugFilePath, true, line);
		}
	}

	private String format(String level, Class<?> c, String text)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
				+ (c == null ? "" : c.getSimpleName() + ": ") + text;
	}

	private void writeTo(String path, boolean append, String line)
	{
		try (PrintWriter pw = new PrintWriter(new FileWriter(path, append))) {
			pw.println(line);
		} catch (IOException e) {
			System.err.println(line);
		}
	}

	private static String stackTrace(Throwable t)
	{
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString().trim();
	}
}
