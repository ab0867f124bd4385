package de.lorvatra.middle;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes a session runs in the background: each runs on a thread of its own and all of
 * them can be told to stop at once (e.g. when the session ends).
 */
public class InterruptibleProcessPool
{
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile boolean toRun = true;
	private int started;

	/** Starts the process on a thread of its own. */
	public synchronized void start(final InterruptibleProcess2 process, final DataObjectConstructionDetails docd)
	{
		threads.removeIf(thread -> !thread.isAlive());
		// unique, as the thread's own connection is kept under its name
		String threadName = process.getName() + "-" + (++started);
		Thread thread = new ThreadPrivConn(new Runnable()
		{
			@Override
			public void run()
			{
				process.perform(docd, () -> toRun, status -> Logger.getInstance().debug(process.getClass(), status));
			}
		}, threadName);
		threads.add(thread);
		thread.start();
	}

	/** Tells all the processes to stop. */
	public synchronized void stopAll()
	{
		toRun = false;
	}
}
