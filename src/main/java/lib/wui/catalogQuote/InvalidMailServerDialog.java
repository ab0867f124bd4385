package lib.wui.catalogQuote;

import de.lorvatra.io.Logger;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JOptionPane;

import lib.wui.GlobalInWui;

/**
 * Tells the user that no mail server is set, so the catalogue quote cannot be mailed. Without a
 * display the message goes to the log.
 */
public class InvalidMailServerDialog
{
	private final Window owner;

	public InvalidMailServerDialog(Window owner)
	{
		this.owner = owner;
	}

	public void setVisible(boolean visible)
	{
		if (!visible) {
			return;
		}
		String message = GlobalInWui.getInstance().getAppResStr("InvalidMailServerDialog_message");
		if (GraphicsEnvironment.isHeadless()) {
			Logger.getInstance().warn(getClass(), message);
		} else {
			JOptionPane.showMessageDialog(owner, message,
					GlobalInWui.getInstance().getAppResStr("InvalidMailServerDialog_title"), JOptionPane.WARNING_MESSAGE);
		}
	}
}
