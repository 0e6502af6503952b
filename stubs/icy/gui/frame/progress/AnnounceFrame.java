// Stand-in for the host platform (icy.*), written from this project's callers: a short announce to the user.
package icy.gui.frame.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Announces a message: prints it to standard output and shows it for a few seconds.
 */
public class AnnounceFrame
{
	/** How long the message stays on screen, in milliseconds. */
	private static final int DURATION = 4000;

	public AnnounceFrame(String message)
	{
		System.out.println(message);
		final NoticeWindow window = new NoticeWindow(message);
		Timer timer = new Timer(DURATION, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				window.close();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
