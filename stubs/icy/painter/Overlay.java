// Stand-in for the host platform (icy.*), written from this project's callers: a layer drawn over a sequence's image that also receives mouse and key events.
package icy.painter;

import icy.canvas.IcyCanvas;
import icy.gui.viewer.Viewer;
import icy.main.Icy;
import icy.sequence.Sequence;
import icy.type.point.Point5D;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A named layer of a sequence. The viewer paints it over the image and hands it the mouse events
 * (in image coordinates) and key events it gets; a subclass overrides the callbacks it needs, and
 * calls e.consume() for an event it handles so that the overlays after it do not get it.
 */
public abstract class Overlay
{
	private final String name_;

	public Overlay(String name)
	{
		name_ = name;
	}

	public String getName()
	{
		return name_;
	}

	/** Draws the overlay; g is in image coordinates. Draws nothing unless overridden. */
	public void paint(Graphics2D g, Sequence sequence, IcyCanvas canvas)
	{
		// callback: nothing to draw by default
	}

	/** A mouse button went down at imagePoint. Ignored unless overridden. */
	public void mousePressed(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** A mouse button went up at imagePoint. Ignored unless overridden. */
	public void mouseReleased(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** A mouse button was clicked at imagePoint. Ignored unless overridden. */
	public void mouseClick(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** The mouse moved to imagePoint with a button down. Ignored unless overridden. */
	public void mouseDrag(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** The mouse moved to imagePoint with no button down. Ignored unless overridden. */
	public void mouseMove(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** A key went down; imagePoint is the last mouse position. Ignored unless overridden. */
	public void keyPressed(KeyEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/** A key went up; imagePoint is the last mouse position. Ignored unless overridden. */
	public void keyReleased(KeyEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
	{
		// callback: ignored by default
	}

	/**
	 * Tells that the overlay changed: repaints every viewer whose sequence holds it.
	 */
	public void painterChanged()
	{
		for (Viewer viewer : Icy.getMainInterface().getViewers())
		{
			if (viewer.getSequence().hasOverlay(this))
			{
				viewer.getCanvas().repaint();
			}
		}
	}
}
