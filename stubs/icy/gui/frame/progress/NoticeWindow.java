// Stand-in for the host platform (icy.*), written from this project's callers: the small window in which the host shows a notice.
package icy.gui.frame.progress;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A small undecorated window that shows a text in the bottom right corner of the screen without
 * taking the focus. Nothing is shown on a headless machine.
 */
class NoticeWindow
{
	/** Accessed on the event dispatch thread only. */
	private JWindow window_ = null;

	NoticeWindow(final String text)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				window_ = new JWindow();
				window_.setFocusableWindowState(false);
				JLabel label = new JLabel(text);
				label.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
				window_.add(label);
				window_.pack();
				Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				window_.setLocation(screen.x + screen.width - window_.getWidth() - 10,
						screen.y + screen.height - window_.getHeight() - 10);
				window_.setVisible(true);
			}
		});
	}

	/** Removes the window. */
	void close()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (window_ != null)
				{
					window_.dispose();
				}
			}
		});
	}
}
