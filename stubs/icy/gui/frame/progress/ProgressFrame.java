// Stand-in for the host platform (icy.*), written from this project's callers: the notice of a task in progress.
package icy.gui.frame.progress;

/**
 * Tells that a task is running: prints its text to standard output and shows it until close().
 */
public class ProgressFrame
{
	private final NoticeWindow window_;

	public ProgressFrame(String message)
	{
		System.out.println(message);
		window_ = new NoticeWindow(message);
	}

	/** The task is over: removes the notice. */
	public void close()
	{
		window_.close();
	}
}
