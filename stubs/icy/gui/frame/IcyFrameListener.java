// Stand-in for the host platform (icy.*), written from this project's callers: listener of a frame's life.
package icy.gui.frame;

/**
 * Told when an IcyFrame opens, closes, is (de)activated, or moves into or out of the main window.
 */
public interface IcyFrameListener
{
	public void icyFrameOpened(IcyFrameEvent e);

	public void icyFrameClosing(IcyFrameEvent e);

	public void icyFrameClosed(IcyFrameEvent e);

	public void icyFrameActivated(IcyFrameEvent e);

	public void icyFrameDeactivated(IcyFrameEvent e);

	public void icyFrameInternalized(IcyFrameEvent e);

	public void icyFrameExternalized(IcyFrameEvent e);
}
