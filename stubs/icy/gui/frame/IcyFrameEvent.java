// Stand-in for the host platform (icy.*), written from this project's callers: an event about a frame.
package icy.gui.frame;

/**
 * An event about an IcyFrame.
 */
public class IcyFrameEvent
{
	private final IcyFrame frame_;

	public IcyFrameEvent(IcyFrame frame)
	{
		frame_ = frame;
	}

	/** Returns the frame the event is about. */
	public IcyFrame getFrame()
	{
		return frame_;
	}
}
