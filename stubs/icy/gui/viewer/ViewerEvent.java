// Stand-in for the host platform (icy.*), written from this project's callers: an event about a viewer.
package icy.gui.viewer;

/**
 * An event about a viewer.
 */
public class ViewerEvent
{
	private final Viewer source_;

	public ViewerEvent(Viewer source)
	{
		source_ = source;
	}

	/** Returns the viewer the event is about. */
	public Viewer getSource()
	{
		return source_;
	}
}
