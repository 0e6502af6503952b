// Stand-in for the host platform (icy.*), written from this project's callers: an adapter of IcyFrameListener.
package icy.gui.frame;

/**
 * An IcyFrameListener that ignores every event; a subclass overrides those it needs.
 */
public class IcyFrameAdapter implements IcyFrameListener
{
	@Override
	public void icyFrameOpened(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameClosing(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameClosed(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameActivated(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameDeactivated(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameInternalized(IcyFrameEvent e)
	{
		// adapter: ignored
	}

	@Override
	public void icyFrameExternalized(IcyFrameEvent e)
	{
		// adapter: ignored
	}
}
