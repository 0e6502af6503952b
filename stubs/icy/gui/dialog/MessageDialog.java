// Stand-in for the host platform (icy.*), written from this project's callers: the message dialog.
package icy.gui.dialog;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows a message to the user.
 */
public class MessageDialog
{
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

	/**
	 * Prints the message to standard output, then (unless the machine is headless) shows it in a
	 * modal dialog of the given JOptionPane message type. The dialog is shown later on the event
	 * dispatch thread, so the caller does not wait for it to be closed.
	 */
	public static void showDialog(final String message, final int messageType)
	{
		System.out.println(message);
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane.showMessageDialog(null, message, getTitle(messageType), messageType);
			}
		});
	}

	private static String getTitle(int messageType)
	{
		switch (messageType)
		{
			case ERROR_MESSAGE:
				return "Error";
			case WARNING_MESSAGE:
				return "Warning";
			default:
				return "Information";
		}
	}
}
