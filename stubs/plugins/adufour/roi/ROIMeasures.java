// Stand-in for the ROI measures plug-in (plugins.adufour.roi), written from this project's callers.
package plugins.adufour.roi;

import plugins.adufour.ezplug.EzGUI;

/**
 * The ROI measures plug-in. The project only closes its window, which the stand-in never opens.
 */
public class ROIMeasures
{
	private EzGUI ui_ = null;

	/** Returns the plug-in's window, or null while it has none. */
	public EzGUI getUI()
	{
		return ui_;
	}
}
