package de.lorvatra.wuic;

import de.lorvatra.io.Logger;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.MustObject;
import de.lorvatra.middle.ThreadPrivConn;

import java.awt.GraphicsEnvironment;

/**
 * Runs an InterruptibleProcess2 in the desktop program: on a thread of its own, with a small
 * window showing its state and letting the user cancel it; the window closes when the process
 * ends. The process builds its data objects with GlobalInWuicStd's resources and is freed
 * afterwards if it holds resources. Without a screen (headless) the process runs at once on the
 * calling thread and its state goes to standard output.
 */
public class DesktopProcessRunner
{
	private final InterruptibleProcess2 process;
	private final BatchThreadControllerFrame controller;

	public DesktopProcessRunner(InterruptibleProcess2 process)
	{
		this.process = process;
		this.controller = new BatchThreadControllerFrame(process.getName());
		if (GraphicsEnvironment.isHeadless())
		{
			perform();
		}
		else
		{
			new ThreadPrivConn(this::perform, process.getName() + "-" + System.identityHashCode(this)).start();
		}
	}

	private void perform()
	{
		Logger.getInstance().debug(getClass(), "performing " + process.getName());
		try
		{
			process.perform(GlobalInWuicStd.getInstanceStd(), controller, controller);
		}
		finally
		{
			if (process instanceof MustObject)
			{
				((MustObject) process).free();
			}
			controller.close();
			Logger.getInstance().debug(getClass(), "finished " + process.getName());
		}
	}
}
