// Stand-in for the host platform (icy.*), written from this project's callers: listener of the active viewer.
package icy.gui.main;

import icy.gui.viewer.Viewer;
import icy.gui.viewer.ViewerEvent;

/**
 * Told when a viewer becomes, or stops being, the active one.
 */
public interface ActiveViewerListener
{
	public void viewerActivated(Viewer viewer);

	public void viewerDeactivated(Viewer viewer);

	public void activeViewerChanged(ViewerEvent event);
}
