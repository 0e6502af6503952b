// Stand-in for the host platform (icy.*), written from this project's callers: the component of a viewer that shows the image.
package icy.canvas;

import icy.gui.viewer.Viewer;
import icy.image.IcyBufferedImage;
import icy.painter.Overlay;
import icy.roi.ROI;
import icy.sequence.Sequence;
import icy.type.point.Point5D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import plugins.kernel.roi.roi2d.ROI2DPoint;

/**
 * Shows the first image of the viewer's sequence at zoom 1 (one pixel per image pixel, so
 * component coordinates are image coordinates), then its ROIs, then its overlays. Mouse events
 * go to the overlays in image coordinates, key events to the overlays at the last mouse position.
 * A shift-click adds a point ROI at the clicked pixel.
 */
public class IcyCanvas extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Viewer viewer_;
	/** Last mouse position, in image coordinates. */
	private Point5D.Double mousePosition_ = new Point5D.Double(0, 0, 0, 0, 0);

	public IcyCanvas(Viewer viewer)
	{
		viewer_ = viewer;
		setBackground(Color.DARK_GRAY);
		setFocusable(true);
		MouseAdapter mouseHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				dispatchMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				dispatchMouseEvent(e);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.isShiftDown() && SwingUtilities.isLeftMouseButton(e))
				{
					// the host's point tool
					getSequence().addROI(new ROI2DPoint(e.getX(), e.getY()));
					e.consume();
					return;
				}
				dispatchMouseEvent(e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				dispatchMouseEvent(e);
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				dispatchMouseEvent(e);
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		// added first, so the overlays get a key before the viewer's key listeners
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				dispatchKeyEvent(e);
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				dispatchKeyEvent(e);
			}
		});
	}

	public Viewer getViewer()
	{
		return viewer_;
	}

	public Sequence getSequence()
	{
		return viewer_.getSequence();
	}

	/**
	 * Hands a mouse event to the overlays in order, until one consumes it.
	 */
	private void dispatchMouseEvent(MouseEvent e)
	{
		Point5D.Double imagePoint = new Point5D.Double(e.getX(), e.getY(), 0, 0, 0);
		mousePosition_ = imagePoint;
		for (Overlay overlay : getSequence().getOverlays())
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_PRESSED:
					overlay.mousePressed(e, imagePoint, this);
					break;
				case MouseEvent.MOUSE_RELEASED:
					overlay.mouseReleased(e, imagePoint, this);
					break;
				case MouseEvent.MOUSE_CLICKED:
					overlay.mouseClick(e, imagePoint, this);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					overlay.mouseDrag(e, imagePoint, this);
					break;
				default:
					overlay.mouseMove(e, imagePoint, this);
					break;
			}
			if (e.isConsumed())
			{
				return;
			}
		}
	}

	/**
	 * Hands a key event to the overlays in order, until one consumes it.
	 */
	private void dispatchKeyEvent(KeyEvent e)
	{
		for (Overlay overlay : getSequence().getOverlays())
		{
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				overlay.keyPressed(e, mousePosition_, this);
			}
			else
			{
				overlay.keyReleased(e, mousePosition_, this);
			}
			if (e.isConsumed())
			{
				return;
			}
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(getSequence().getWidth(), getSequence().getHeight());
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Sequence sequence = getSequence();
		IcyBufferedImage image = sequence.getFirstImage();
		if (image != null)
		{
			g.drawImage(render(image), 0, 0, null);
		}
		for (ROI roi : sequence.getROIs())
		{
			Graphics2D g2 = (Graphics2D) g.create();
			roi.paint(g2);
			g2.dispose();
		}
		for (Overlay overlay : sequence.getOverlays())
		{
			Graphics2D g2 = (Graphics2D) g.create();
			overlay.paint(g2, sequence, this);
			g2.dispose();
		}
	}

	/**
	 * Renders an image for display: one channel as gray, more as red, green (and blue) from the
	 * first channels, each scaled from its min..max to 0..255.
	 */
	private static BufferedImage render(IcyBufferedImage image)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		int shown = Math.min(image.getSizeC(), 3);
		for (int c = 0; c < shown; c++)
		{
			double[] data = image.getDataXYAsDouble(c);
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (double v : data)
			{
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			double scale = max > min ? 255 / (max - min) : 0;
			for (int i = 0; i < rgb.length; i++)
			{
				int v = (int) Math.round((data[i] - min) * scale);
				rgb[i] |= shown == 1 ? (v << 16) | (v << 8) | v : v << (16 - 8 * c);
			}
		}
		BufferedImage rendering = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		rendering.setRGB(0, 0, width, height, rgb, 0, width);
		return rendering;
	}
}
