// Stand-in for the host platform (icy.*), written from this project's callers: a window showing a sequence.
package icy.gui.viewer;

import icy.canvas.IcyCanvas;
import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * A window showing a sequence through its canvas. Creating a viewer opens its window, registers it
 * with the main interface and makes it the active viewer; so does focusing its window later.
 * Closing the window closes the viewer.
 */
public class Viewer
{
	private final Sequence sequence_;
	private final IcyCanvas canvas_;
	private final JFrame frame_;
	private boolean closed_ = false;

	public Viewer(Sequence sequence)
	{
		sequence_ = sequence;
		canvas_ = new IcyCanvas(this);
		frame_ = new JFrame(sequence.getName());
		frame_.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame_.add(new JScrollPane(canvas_));
		frame_.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}

			@Override
			public void windowActivated(WindowEvent e)
			{
				Icy.getMainInterface().setActiveViewer(Viewer.this);
				canvas_.requestFocusInWindow();
			}
		});
		frame_.pack();
		// fit the screen, one step down and right of the previous viewer
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = frame_.getSize();
		frame_.setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
		int step = 30 * (Icy.getMainInterface().getViewers().size() % 10);
		frame_.setLocation(screen.x + step, screen.y + step);
		Icy.getMainInterface().registerViewer(this);
		frame_.setVisible(true);
	}

	public Sequence getSequence()
	{
		return sequence_;
	}

	public IcyCanvas getCanvas()
	{
		return canvas_;
	}

	/** Returns the window of the viewer. */
	public JFrame getFrame()
	{
		return frame_;
	}

	/** Adds a listener of the key events the viewer gets (after its overlays get them). */
	public void addKeyListener(KeyListener listener)
	{
		canvas_.addKeyListener(listener);
	}

	public void removeKeyListener(KeyListener listener)
	{
		canvas_.removeKeyListener(listener);
	}

	/**
	 * Closes the window and unregisters the viewer from the main interface (which tells the
	 * listeners). Closing twice does nothing.
	 */
	public void close()
	{
		synchronized (this)
		{
			if (closed_)
			{
				return;
			}
			closed_ = true;
		}
		frame_.dispose();
		Icy.getMainInterface().unregisterViewer(this);
	}
}
