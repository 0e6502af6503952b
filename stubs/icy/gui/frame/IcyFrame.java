// Stand-in for the host platform (icy.*), written from this project's callers: a frame of the application.
package icy.gui.frame;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * A frame of the application, wrapping a JFrame. Closing it (its close button when closable, or
 * close()) tells the listeners icyFrameClosing, then icyFrameClosed, once. The stand-in's frames
 * are always separate windows, so they are never internalized nor externalized.
 */
public class IcyFrame
{
	private final JFrame frame_;
	private final List<IcyFrameListener> listeners_ = new CopyOnWriteArrayList<IcyFrameListener>();
	private boolean closed_ = false;

	/**
	 * Creates a hidden frame. A separate window always has its maximize and iconify buttons, so
	 * maximizable and iconifiable choose nothing here.
	 */
	public IcyFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable)
	{
		frame_ = new JFrame(title);
		frame_.setResizable(resizable);
		frame_.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame_.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				for (IcyFrameListener listener : listeners_)
				{
					listener.icyFrameOpened(new IcyFrameEvent(IcyFrame.this));
				}
			}

			@Override
			public void windowClosing(WindowEvent e)
			{
				if (closable)
				{
					close();
				}
			}

			@Override
			public void windowActivated(WindowEvent e)
			{
				for (IcyFrameListener listener : listeners_)
				{
					listener.icyFrameActivated(new IcyFrameEvent(IcyFrame.this));
				}
			}

			@Override
			public void windowDeactivated(WindowEvent e)
			{
				for (IcyFrameListener listener : listeners_)
				{
					listener.icyFrameDeactivated(new IcyFrameEvent(IcyFrame.this));
				}
			}
		});
	}

	/** Returns the wrapped JFrame. */
	public JFrame getFrame()
	{
		return frame_;
	}

	public Container getContentPane()
	{
		return frame_.getContentPane();
	}

	public void setJMenuBar(JMenuBar menuBar)
	{
		frame_.setJMenuBar(menuBar);
	}

	public void setIconImage(Image image)
	{
		frame_.setIconImage(image);
	}

	public void pack()
	{
		frame_.pack();
	}

	/** Centers the frame on the screen. */
	public void center()
	{
		frame_.setLocationRelativeTo(null);
	}

	public void setVisible(boolean visible)
	{
		frame_.setVisible(visible);
	}

	public boolean isVisible()
	{
		return frame_.isVisible();
	}

	public void addFrameListener(IcyFrameListener listener)
	{
		listeners_.add(listener);
	}

	/**
	 * Closes the frame: tells icyFrameClosing, disposes the window, tells icyFrameClosed. Closing
	 * twice does nothing.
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
		for (IcyFrameListener listener : listeners_)
		{
			listener.icyFrameClosing(new IcyFrameEvent(this));
		}
		frame_.dispose();
		for (IcyFrameListener listener : listeners_)
		{
			listener.icyFrameClosed(new IcyFrameEvent(this));
		}
	}
}
