// Stand-in for the host platform (icy.*), written from this project's callers: the main window of the application.
package icy.gui.main;

import javax.swing.JFrame;

/**
 * The main window, used as the parent of dialogs. The stand-in never shows it.
 */
public class MainFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	public MainFrame()
	{
		super("Main");
	}
}
