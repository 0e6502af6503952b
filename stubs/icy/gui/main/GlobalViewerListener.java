// Stand-in for the host platform (icy.*), written from this project's callers: listener of opened and closed viewers.
package icy.gui.main;

import icy.gui.viewer.Viewer;

/**
 * Told when a viewer opens or closes.
 */
public interface GlobalViewerListener
{
	public void viewerOpened(Viewer viewer);

	public void viewerClosed(Viewer viewer);
}
