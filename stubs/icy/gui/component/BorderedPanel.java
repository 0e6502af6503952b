// Stand-in for the host platform (icy.*), written from this project's callers: a panel with a small empty border around its content.
package icy.gui.component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A JPanel that keeps a few pixels of space around its content.
 */
public class BorderedPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public BorderedPanel()
	{
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}
}
