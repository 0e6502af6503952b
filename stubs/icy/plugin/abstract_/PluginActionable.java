// Stand-in for the host platform (icy.*), written from this project's callers: a plug-in the user starts.
package icy.plugin.abstract_;

/**
 * A plug-in that the user starts: the application creates it and calls run().
 */
public abstract class PluginActionable extends Plugin
{
	/** Starts the plug-in. */
	public abstract void run();
}
