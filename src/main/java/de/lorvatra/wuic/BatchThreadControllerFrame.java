/*
 * Builds the window on the Swing event thread and posts every later status update and the final
 * dispose through invokeLater, so they run after showFrame and find frame and statusLabel set.
 * Cancelling only sets a flag; the work stops once it next reads isToRun as false.
 */
package de.lorvatra.wuic;

import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.GlobalStd;
import de.lorvatra.middle.StatusInfoPresenter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A small window controlling long running work: it shows the work's state and a cancel button;
 * the work asks isToRun whether to go on. Without a screen (headless) the state goes to standard
 * output and the work cannot be cancelled.
 */
public class BatchThreadControllerFrame implements AliveConfirmer, StatusInfoPresenter
{
	private final String title;
	/**
	 * Written on the event thread by cancel and read by the work's thread through isToRun, so it
	 * must be volatile.
	 */
	private volatile boolean cancelled;
	private JFrame frame;
	private JLabel statusLabel;

	public BatchThreadControllerFrame(String title)
	{
		this.title = title;
		if (!GraphicsEnvironment.isHeadless())
		{
			SwingUtilities.invokeLater(this::showFrame);
		}
	}

	private void showFrame()
	{
		frame = new JFrame(title);
		// The single space gives the label a text height before pack; the fixed width of 420
		// leaves room for longer status texts set later.
		statusLabel = new JLabel(" ");
		statusLabel.setPreferredSize(new Dimension(420, statusLabel.getPreferredSize().height));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		final JButton cancelButton = new JButton(getText("TEXT_CANCEL"));
		cancelButton.addActionListener(e -> {
			cancel();
			cancelButton.setEnabled(false);
		});
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(statusLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(cancelButton, BorderLayout.EAST);
		frame.getContentPane().add(panel);
		// Closing the window counts as a cancel but leaves it open, so the user sees the
		// cancelling status until close is called.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private static String getText(String key)
	{
		return GlobalStd.getResourceString(key, GlobalStd.getLanguage());
	}

	private void cancel()
	{
		cancelled = true;
		// Runs on the event thread, so in a windowed run the status update is posted to that same
		// thread's queue.
		setStatusInformation(getText("TEXT_CANCELLING"));
	}

	@Override
	public boolean isToRun()
	{
		return !cancelled;
	}

	@Override
	public void setStatusInformation(final String statusInformation)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			// Headless, the status text goes to standard output.
			System.out.println(title + ": " + statusInformation);
		}
		else
		{
			SwingUtilities.invokeLater(() -> statusLabel.setText(statusInformation));
		}
	}

	/** Closes the window. */
	public void close()
	{
		if (!GraphicsEnvironment.isHeadless())
		{
			SwingUtilities.invokeLater(() -> frame.dispose());
		}
	}
}
