package de.lorvatra.wuic;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Standard dialogs of the desktop program. Without a screen (headless) the text goes to standard
 * output.
 */
public class StandardDialog
{
	/** Shows the lines in a modal dialog with the title and waits until the user closes it. */
	public static void presentText(Component owner, Vector<String> lines, String title)
	{
		String text = String.join("\n", lines);
		if (GraphicsEnvironment.isHeadless())
		{
			System.out.println(title);
			System.out.println(text);
			return;
		}
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textArea);
		Dimension size = scrollPane.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(Math.min(size.width + 20, 800), Math.min(size.height + 10, 500)));
		JOptionPane.showMessageDialog(owner, scrollPane, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
