package de.lorvatra.middle;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.io.Logger;

/**
 * A thread doing batch work in runCore with the session's construction details. The work asks
 * isToRun whether to go on; that turns false once the thread is interrupted or the program shuts
 * down. As a ThreadPrivConn it may work on a connection of its own, released when it ends.
 */
public abstract class InterruptibleBatchThread extends ThreadPrivConn implements AliveConfirmer, StatusInfoPresenter
{
	private static final int IDLE_SLICE_MILLIS = 250;

	protected final SessionResources sessionResources;
	private volatile boolean toRun = true;

	public InterruptibleBatchThread(SessionResources sessionResources)
	{
		this.sessionResources = sessionResources;
		// unique, as the thread's own connection is kept under its name
		setName(getClass().getSimpleName() + "-" + getId());
	}

	/** The work of the thread; what it throws is logged. */
	public abstract void runCore(DataObjectConstructionDetails docd) throws Exception;

	@Override
	public void run()
	{
		try
		{
			runCore(sessionResources);
		}
		catch (Exception e)
		{
			logError(e);
		}
		finally
		{
			// releases the thread's own connection
			super.run();
		}
	}

	@Override
	public boolean isToRun()
	{
		return toRun && !isInterrupted() && !GlobalStd.isShutdownRequested();
	}

	/**
	 * Asks the work to stop: isToRun is false from now on and idle returns within its slice. The
	 * thread's interrupt flag is left alone: an interrupt during database work makes Derby close
	 * the connection, so the work could not finish its step.
	 */
	@Override
	public void interrupt()
	{
		toRun = false;
	}

	/** Waits the given time, but returns as soon as the work is to stop. */
	public void idle(int millis)
	{
		long end = System.currentTimeMillis() + millis;
		try
		{
			long rest;
			while (isToRun() && (rest = end - System.currentTimeMillis()) > 0)
			{
				sleep(Math.min(rest, IDLE_SLICE_MILLIS));
			}
		}
		catch (InterruptedException e)
		{
			toRun = false;
		}
	}

	/** Logs the state of the work. */
	@Override
	public void setStatusInformation(String statusInformation)
	{
		Logger.getInstance().debug(getClass(), statusInformation);
	}

	public void logError(Exception e)
	{
		Logger.getInstance().error(getClass(), e);
	}
}
