package lib.wui;

import de.lorvatra.middle.InterruptibleProcessPool;
import de.lorvatra.wuic.GlobalInWuicStd;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.ImageIcon;

import lib.common.CurrentUser;
import lib.common.DesktopExtendedSessionResources;
import lib.common.Global;
import lib.common.IdentifiedReader;
import lib.common.R;
import lib.data.DoLeser;

/**
 * The desktop program's session: one instance for the whole program. It hands the desktop jobs
 * their resources (the application's texts, icons, background processes, the current reader) and
 * is the data objects' construction details, on the global connection (see GlobalInWuicStd).
 */
public class GlobalInWui extends GlobalInWuicStd implements DesktopExtendedSessionResources
{
	private static GlobalInWui instance;

	private CurrentUser currentUser;
	private InterruptibleProcessPool interruptibleProcessPool;

	public static synchronized GlobalInWui getInstance()
	{
		if (instance == null) {
			instance = new GlobalInWui();
		}
		return instance;
	}

	private GlobalInWui()
	{
	}

	/**
	 * The program's main window; null when there is none, e.g. without a display.
	 */
	public Frame getMainWindow()
	{
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing()) {
				return frame;
			}
		}
		return null;
	}

	@Override
	public String getAppResStr(String resourceKey)
	{
		return R.getString(resourceKey);
	}

	/**
	 * The program user of the same name as the computer's user, read on first use.
	 */
	@Override
	public synchronized CurrentUser getCurrentUser()
	{
		if (currentUser == null) {
			currentUser = new CurrentUser(getUserName());
		}
		return currentUser;
	}

	@Override
	public DoLeser getCurrentReader()
	{
		return Global.getInstance().getGlobalCurrentReader();
	}

	@Override
	public IdentifiedReader getIdentifiedReader()
	{
		return Global.getInstance().getGlobalIdentifiedReader();
	}

	@Override
	public synchronized InterruptibleProcessPool getInterruptibleProcessPool()
	{
		if (interruptibleProcessPool == null) {
			interruptibleProcessPool = new InterruptibleProcessPool();
		}
		return interruptibleProcessPool;
	}

	/**
	 * An icon from an image file of the user's choice; null when the file does not exist.
	 */
	@Override
	public ImageIcon getImageIconIndividual(String imagePath)
	{
		return imagePath != null && new File(imagePath).isFile() ? new ImageIcon(imagePath) : null;
	}
}
