// Stand-in for the host platform (icy.*), written from this project's callers: the application's open viewers, active viewer and listeners.
package icy.gui.main;

import icy.gui.viewer.Viewer;
import icy.sequence.Sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open viewers and the active one, and tells the listeners when viewers and sequences
 * open, close, or become active. A sequence is open while it has a viewer. Listeners are called
 * on the thread that made the change.
 */
public class MainInterface
{
	private final List<Viewer> viewers_ = new CopyOnWriteArrayList<Viewer>();
	private volatile Viewer activeViewer_ = null;
	private MainFrame mainFrame_ = null;

	private final List<ActiveSequenceListener> activeSequenceListeners_ = new CopyOnWriteArrayList<ActiveSequenceListener>();
	private final List<ActiveViewerListener> activeViewerListeners_ = new CopyOnWriteArrayList<ActiveViewerListener>();
	private final List<GlobalSequenceListener> globalSequenceListeners_ = new CopyOnWriteArrayList<GlobalSequenceListener>();
	private final List<GlobalViewerListener> globalViewerListeners_ = new CopyOnWriteArrayList<GlobalViewerListener>();

	/** Returns the sequence of the active viewer, or null. */
	public Sequence getActiveSequence()
	{
		Viewer viewer = activeViewer_;
		return viewer == null ? null : viewer.getSequence();
	}

	/** Returns the active viewer, or null. */
	public Viewer getActiveViewer()
	{
		return activeViewer_;
	}

	/** Returns the open sequences, in the order they were opened. */
	public ArrayList<Sequence> getSequences()
	{
		ArrayList<Sequence> sequences = new ArrayList<Sequence>();
		for (Viewer viewer : viewers_)
		{
			if (!sequences.contains(viewer.getSequence()))
			{
				sequences.add(viewer.getSequence());
			}
		}
		return sequences;
	}

	/** Returns the open viewers, in the order they were opened. */
	public ArrayList<Viewer> getViewers()
	{
		return new ArrayList<Viewer>(viewers_);
	}

	/** Opens a viewer on the sequence (which opens the sequence and makes the viewer active). */
	public void addSequence(Sequence sequence)
	{
		new Viewer(sequence);
	}

	/** Closes every viewer of the sequence (which closes the sequence). */
	public void closeSequence(Sequence sequence)
	{
		for (Viewer viewer : sequence.getViewers())
		{
			viewer.close();
		}
	}

	/**
	 * Records a new viewer (done by the viewer itself): tells sequenceOpened when it is the first
	 * viewer of its sequence, then viewerOpened, then makes it the active viewer.
	 */
	public void registerViewer(Viewer viewer)
	{
		boolean newSequence = viewer.getSequence().getViewers().isEmpty();
		viewers_.add(viewer);
		if (newSequence)
		{
			for (GlobalSequenceListener listener : globalSequenceListeners_)
			{
				listener.sequenceOpened(viewer.getSequence());
			}
		}
		for (GlobalViewerListener listener : globalViewerListeners_)
		{
			listener.viewerOpened(viewer);
		}
		setActiveViewer(viewer);
	}

	/**
	 * Forgets a closed viewer (done by the viewer itself): deactivates it when it was active, tells
	 * viewerClosed, then sequenceClosed when it was the last viewer of its sequence.
	 */
	public void unregisterViewer(Viewer viewer)
	{
		if (activeViewer_ == viewer)
		{
			setActiveViewer(null);
		}
		viewers_.remove(viewer);
		for (GlobalViewerListener listener : globalViewerListeners_)
		{
			listener.viewerClosed(viewer);
		}
		if (viewer.getSequence().getViewers().isEmpty())
		{
			for (GlobalSequenceListener listener : globalSequenceListeners_)
			{
				listener.sequenceClosed(viewer.getSequence());
			}
		}
	}

	/**
	 * Makes the viewer (or none, for null) the active one. The listeners are told that the previous
	 * viewer was deactivated and the new one activated, and likewise for their sequences when the
	 * active sequence changes.
	 */
	public void setActiveViewer(Viewer viewer)
	{
		Viewer previous = activeViewer_;
		if (previous == viewer)
		{
			return;
		}
		activeViewer_ = viewer;
		Sequence previousSequence = previous == null ? null : previous.getSequence();
		Sequence sequence = viewer == null ? null : viewer.getSequence();
		if (previous != null)
		{
			for (ActiveViewerListener listener : activeViewerListeners_)
			{
				listener.viewerDeactivated(previous);
			}
		}
		if (previousSequence != null && previousSequence != sequence)
		{
			for (ActiveSequenceListener listener : activeSequenceListeners_)
			{
				listener.sequenceDeactivated(previousSequence);
			}
		}
		if (viewer != null)
		{
			for (ActiveViewerListener listener : activeViewerListeners_)
			{
				listener.viewerActivated(viewer);
			}
		}
		if (sequence != null && previousSequence != sequence)
		{
			for (ActiveSequenceListener listener : activeSequenceListeners_)
			{
				listener.sequenceActivated(sequence);
			}
		}
	}

	/** Returns the main window, created on first use. */
	public synchronized MainFrame getMainFrame()
	{
		if (mainFrame_ == null)
		{
			mainFrame_ = new MainFrame();
		}
		return mainFrame_;
	}

	public void addActiveSequenceListener(ActiveSequenceListener listener)
	{
		activeSequenceListeners_.add(listener);
	}

	public void removeActiveSequenceListener(ActiveSequenceListener listener)
	{
		activeSequenceListeners_.remove(listener);
	}

	public void addActiveViewerListener(ActiveViewerListener listener)
	{
		activeViewerListeners_.add(listener);
	}

	public void removeActiveViewerListener(ActiveViewerListener listener)
	{
		activeViewerListeners_.remove(listener);
	}

	public void addGlobalSequenceListener(GlobalSequenceListener listener)
	{
		globalSequenceListeners_.add(listener);
	}

	public void removeGlobalSequenceListener(GlobalSequenceListener listener)
	{
		globalSequenceListeners_.remove(listener);
	}

	public void addGlobalViewerListener(GlobalViewerListener listener)
	{
		globalViewerListeners_.add(listener);
	}

	public void removeGlobalViewerListener(GlobalViewerListener listener)
	{
		globalViewerListeners_.remove(listener);
	}
}
