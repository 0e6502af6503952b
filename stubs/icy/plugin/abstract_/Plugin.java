// Stand-in for the host platform (icy.*), written from this project's callers: the base of plug-ins.
package icy.plugin.abstract_;

import icy.gui.frame.IcyFrame;
import icy.gui.frame.IcyFrameAdapter;
import icy.gui.frame.IcyFrameEvent;
import icy.gui.viewer.Viewer;
import icy.main.Icy;
import icy.sequence.Sequence;

import java.util.ArrayList;

/**
 * The base of plug-ins: access to the application's sequences and viewers, and the frames of the
 * plug-in.
 */
public abstract class Plugin
{
	/** Returns the active sequence, or null. */
	public Sequence getActiveSequence()
	{
		return Icy.getMainInterface().getActiveSequence();
	}

	/** Returns the active viewer, or null. */
	public Viewer getActiveViewer()
	{
		return Icy.getMainInterface().getActiveViewer();
	}

	/** Returns the open sequences. */
	public ArrayList<Sequence> getSequences()
	{
		return Icy.getMainInterface().getSequences();
	}

	/**
	 * Records a frame of the plug-in: when it is closed, the plug-in is terminated
	 * ({@link #terminatePlugin()}).
	 */
	public void addIcyFrame(IcyFrame frame)
	{
		frame.addFrameListener(new IcyFrameAdapter()
		{
			@Override
			public void icyFrameClosed(IcyFrameEvent e)
			{
				terminatePlugin();
			}
		});
	}

	/**
	 * Called when the plug-in ends (its frame closed). A plug-in overrides it to release what it
	 * holds; by default there is nothing to release.
	 */
	public void terminatePlugin()
	{
		// hook: nothing to release by default
	}
}
