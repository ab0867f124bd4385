package de.lorvatra.middle;

import de.lorvatra.io.Logger;

/**
 * Base thread of the framework: whatever its run throws is logged, so code after run (e.g. the
 * release of resources in a subclass) still happens.
 */
public class MustThread extends Thread
{
	public MustThread()
	{
		super();
	}

	public MustThread(String name)
	{
		super(name);
	}

	public MustThread(Runnable r)
	{
		super(r);
	}

	public MustThread(Runnable r, String name)
	{
		super(r, name);
	}

	@Override
	public void run()
	{
		try {
			super.run();
		} catch (Throwable t) {
			Logger.getInstance().error(getClass(), "Thread " + getName() + " ended by", t);
		}
	}
}
