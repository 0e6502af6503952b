// Stand-in for the EzPlug plug-in (plugins.adufour.ezplug), written from this project's callers: the window of a plug-in.
package plugins.adufour.ezplug;

import icy.gui.frame.IcyFrame;

/**
 * The window of an EzPlug plug-in; close() closes it.
 */
public class EzGUI extends IcyFrame
{
	public EzGUI(String title)
	{
		super(title, true, true, true, true);
	}
}
