// Stand-in for the host platform (icy.*), written from this project's callers: an image sequence with its overlays and ROIs.
package icy.sequence;

import icy.gui.viewer.Viewer;
import icy.image.IcyBufferedImage;
import icy.main.Icy;
import icy.painter.Overlay;
import icy.roi.ROI;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named list of images, with the overlays and ROIs drawn over them. Every change repaints the
 * viewers showing the sequence. The lists may be changed from any thread.
 */
public class Sequence
{
	private String name_;
	private final List<IcyBufferedImage> images_ = new CopyOnWriteArrayList<IcyBufferedImage>();
	private final List<Overlay> overlays_ = new CopyOnWriteArrayList<Overlay>();
	private final List<ROI> rois_ = new CopyOnWriteArrayList<ROI>();

	/** Creates an empty sequence. */
	public Sequence()
	{
		name_ = "";
	}

	/** Creates a sequence holding one image (converted to an IcyBufferedImage, one channel per band). */
	public Sequence(String name, BufferedImage image)
	{
		name_ = name;
		images_.add(IcyBufferedImage.createFrom(image));
	}

	/** Creates a sequence holding one image. */
	public Sequence(String name, IcyBufferedImage image)
	{
		name_ = name;
		images_.add(image);
	}

	/** Adds an image at the end (converted to an IcyBufferedImage, one channel per band). */
	public void addImage(BufferedImage image)
	{
		images_.add(IcyBufferedImage.createFrom(image));
		for (Viewer viewer : getViewers())
		{
			viewer.getCanvas().revalidate();
		}
		repaintViewers();
	}

	public String getName()
	{
		return name_;
	}

	public void setName(String name)
	{
		name_ = name;
	}

	/** Returns the width of the first image, 0 when there is none. */
	public int getWidth()
	{
		IcyBufferedImage image = getFirstImage();
		return image == null ? 0 : image.getWidth();
	}

	/** Returns the height of the first image, 0 when there is none. */
	public int getHeight()
	{
		IcyBufferedImage image = getFirstImage();
		return image == null ? 0 : image.getHeight();
	}

	/** Returns the number of channels of the first image, 0 when there is none. */
	public int getSizeC()
	{
		IcyBufferedImage image = getFirstImage();
		return image == null ? 0 : image.getSizeC();
	}

	/** Returns the first image, or null when the sequence is empty. */
	public IcyBufferedImage getFirstImage()
	{
		return images_.isEmpty() ? null : images_.get(0);
	}

	/** Returns the open viewers showing this sequence. */
	public ArrayList<Viewer> getViewers()
	{
		ArrayList<Viewer> viewers = new ArrayList<Viewer>();
		for (Viewer viewer : Icy.getMainInterface().getViewers())
		{
			if (viewer.getSequence() == this)
			{
				viewers.add(viewer);
			}
		}
		return viewers;
	}

	public void addOverlay(Overlay overlay)
	{
		overlays_.add(overlay);
		repaintViewers();
	}

	public void removeOverlay(Overlay overlay)
	{
		overlays_.remove(overlay);
		repaintViewers();
	}

	public boolean hasOverlay(Overlay overlay)
	{
		return overlays_.contains(overlay);
	}

	/** Returns the overlays, in the order they were added (the order they are painted in). */
	public List<Overlay> getOverlays()
	{
		return new ArrayList<Overlay>(overlays_);
	}

	public void addROI(ROI roi)
	{
		rois_.add(roi);
		repaintViewers();
	}

	public void removeROI(ROI roi)
	{
		rois_.remove(roi);
		repaintViewers();
	}

	/** Returns the ROIs, in the order they were added. */
	public ArrayList<ROI> getROIs()
	{
		return new ArrayList<ROI>(rois_);
	}

	/** Returns the ROIs that are instances of the given class. */
	public <T extends ROI> List<T> getROIs(Class<T> roiClass)
	{
		List<T> result = new ArrayList<T>();
		for (ROI roi : rois_)
		{
			if (roiClass.isInstance(roi))
			{
				result.add(roiClass.cast(roi));
			}
		}
		return result;
	}

	/** Tells that an overlay of this sequence changed: repaints the viewers. */
	public void overlayChanged(Overlay overlay)
	{
		repaintViewers();
	}

	/** Tells that a ROI of this sequence changed: repaints the viewers. */
	public void roiChanged()
	{
		repaintViewers();
	}

	private void repaintViewers()
	{
		for (Viewer viewer : getViewers())
		{
			viewer.getCanvas().repaint();
		}
	}
}
