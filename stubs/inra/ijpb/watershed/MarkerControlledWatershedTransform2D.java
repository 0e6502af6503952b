// Stand-in for an outside mathematical-morphology library (inra.ijpb.*), written from this
// project's callers: the marker-controlled watershed of the watershed batch program.
package inra.ijpb.watershed;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.PriorityQueue;

/**
 * Marker-controlled watershed of a 2D image by priority flooding. Every marker pixel with a value
 * above 0 is a seed of the region labelled with that value; the regions then grow from their seeds
 * through the neighbours of lowest input value first, so that they meet on the crests of the
 * image. Pixels outside the mask (mask pixel 0) are not flooded and keep label 0.
 */
public class MarkerControlledWatershedTransform2D
{
	private final ImageProcessor input_;
	private final ImageProcessor marker_;
	private final ImageProcessor mask_;
	private final int connectivity_;

	/**
	 * @param input Image to flood (its crests separate the regions).
	 * @param marker Labelled markers, same size as input; 0 is no marker.
	 * @param mask Pixels to flood, same size as input; null floods the whole image.
	 * @param connectivity 4 or 8.
	 */
	public MarkerControlledWatershedTransform2D(ImageProcessor input, ImageProcessor marker,
			ImageProcessor mask, int connectivity)
	{
		input_ = input;
		marker_ = marker;
		mask_ = mask;
		connectivity_ = connectivity;
	}

	/**
	 * Floods the input from the markers. A pixel takes the label of the region that reaches it
	 * through the lowest input value; equal values are taken in the order they were reached.
	 * 
	 * @return Image of the labels, as a {@link FloatProcessor}.
	 */
	public ImageProcessor applyWithPriorityQueue()
	{
		final int width = input_.getWidth();
		final int height = input_.getHeight();
		final int[][] shifts = (connectivity_ == 4)
				? new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}
				: new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

		final float[] labels = new float[width * height];
		final PriorityQueue<FloodPixel> queue = new PriorityQueue<FloodPixel>();
		long order = 0;

		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				final float label = marker_.getPixelValue(x, y);
				if(label > 0 && isInMask(x, y))
				{
					labels[x + y * width] = label;
				}
			}
		}
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				final float label = labels[x + y * width];
				if(label > 0)
				{
					for(int[] s : shifts)
					{
						order = push(queue, labels, x + s[0], y + s[1], label, width, height, order);
					}
				}
			}
		}

		while(!queue.isEmpty())
		{
			final FloodPixel pixel = queue.poll();
			final int index = pixel.x_ + pixel.y_ * width;
			if(labels[index] > 0)
			{
				continue;
			}
			labels[index] = pixel.label_;
			for(int[] s : shifts)
			{
				order = push(queue, labels, pixel.x_ + s[0], pixel.y_ + s[1], pixel.label_, width, height, order);
			}
		}

		return new FloatProcessor(width, height, labels);
	}

	/**
	 * Queues (x, y) for the region label if it lies in the image and the mask and has no label yet.
	 * 
	 * @return The next arrival order.
	 */
	private long push(PriorityQueue<FloodPixel> queue, float[] labels, int x, int y, float label,
			int width, int height, long order)
	{
		if(x < 0 || y < 0 || x >= width || y >= height || labels[x + y * width] > 0 || !isInMask(x, y))
		{
			return order;
		}
		queue.add(new FloodPixel(x, y, input_.getPixelValue(x, y), label, order));
		return order + 1;
	}

	private boolean isInMask(int x, int y)
	{
		return mask_ == null || mask_.getPixelValue(x, y) > 0;
	}

	/**
	 * A pixel waiting in the flooding queue, ordered by input value, then by arrival.
	 */
	private static class FloodPixel implements Comparable<FloodPixel>
	{
		private final int x_;
		private final int y_;
		private final float value_;
		private final float label_;
		private final long order_;

		FloodPixel(int x, int y, float value, float label, long order)
		{
			x_ = x;
			y_ = y;
			value_ = value;
			label_ = label;
			order_ = order;
		}

		@Override
		public int compareTo(FloodPixel other)
		{
			final int byValue = Float.compare(value_, other.value_);
			return (byValue != 0) ? byValue : Long.compare(order_, other.order_);
		}
	}
}
