// Stand-in for the host platform (icy.*), written from this project's callers: the application and its launcher.
package icy.main;

import icy.file.Loader;
import icy.gui.main.MainInterface;
import icy.gui.viewer.Viewer;
import icy.plugin.abstract_.PluginActionable;
import icy.sequence.Sequence;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The application. Its launcher does what a user does in it: open images, then start a plug-in.
 */
public class Icy
{
	private static final MainInterface mainInterface_ = new MainInterface();

	/** Returns the main interface (open viewers and sequences, active viewer, listeners). */
	public static MainInterface getMainInterface()
	{
		return mainInterface_;
	}

	/**
	 * Opens each image path args[1..] as a sequence in a viewer (the last one ends active), then
	 * creates the plug-in class named args[0] and calls its run(), all on the event dispatch
	 * thread. An image that cannot be read is reported and skipped.
	 */
	public static void main(final String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: icy.main.Icy PLUGIN_CLASS [IMAGE...]");
			System.exit(1);
		}
		final Class<?> pluginClass = Class.forName(args[0]);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				Viewer last = null;
				for (int i = 1; i < args.length; i++)
				{
					try
					{
						Sequence sequence = new Sequence(new File(args[i]).getName(), Loader.loadImage(args[i]));
						last = new Viewer(sequence);
					}
					catch (Exception e)
					{
						System.err.println("Cannot open " + args[i] + ": " + e);
					}
				}
				if (last != null)
				{
					getMainInterface().setActiveViewer(last);
					last.getFrame().toFront();
				}
				try
				{
					PluginActionable plugin = (PluginActionable) pluginClass.getDeclaredConstructor().newInstance();
					plugin.run();
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException("Cannot create the plug-in " + args[0], e);
				}
			}
		});
	}
}
