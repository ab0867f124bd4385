package lib.common;

import de.lorvatra.middle.InterruptibleProcessPool;

import javax.swing.ImageIcon;

/**
 * Session resources of the desktop program: besides the session data it offers the pool of
 * interruptible background processes and the program's icons.
 */
public interface DesktopExtendedSessionResources extends ExtendedSessionResources
{
	InterruptibleProcessPool getInterruptibleProcessPool();

	/**
	 * An icon of the program, by its name.
	 */
	ImageIcon getImageIcon(String imageIconName);

	/**
	 * An icon loaded from an individual image file.
	 */
	ImageIcon getImageIconIndividual(String imagePath);
}
