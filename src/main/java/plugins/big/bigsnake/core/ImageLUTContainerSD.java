package plugins.big.bigsnake.core;

import icy.image.IcyBufferedImage;
import icy.sequence.Sequence;

import plugins.big.bigsnakeutils.process.process1D.Convolver1D;

/**
 * ImageLUTContainerSD Class: the images the snakes of one sequence read their energies from.
 * 
 * The chosen channel of the first image of the sequence is smoothed by a Gaussian of the chosen
 * sigma; the row-wise running sum of the smoothed image (preintegrated image) gives region sums
 * along a contour by Green's theorem. A change of channel or sigma marks the LUTs out of date, and
 * {@link #buildLUTs()} builds them again.
 */
public class ImageLUTContainerSD
{
	private Sequence sequence_ = null;
	private int channel_ = 0;
	private double sigma_ = 0;
	private volatile boolean upToDate_ = false;
	
	private int width_ = 0;
	private int height_ = 0;
	/** Smoothed channel, row-major. */
	private double[] imageDataArray_ = null;
	/** Running sum of the smoothed channel along each row, row-major. */
	private double[] preintegratedImageDataArray_ = null;
	
	public ImageLUTContainerSD(Sequence sequence)
	{
		sequence_ = sequence;
	}
	
	public Sequence getOriginalSequence() { return sequence_; }
	
	public int getChannel() { return channel_; }
	
	public void setChannel(int channel)
	{
		channel_ = channel;
		upToDate_ = false;
	}
	
	public double getSigma() { return sigma_; }
	
	public void setSigma(double sigma)
	{
		sigma_ = sigma;
		upToDate_ = false;
	}
	
	public boolean isLUTUpToDate() { return upToDate_; }
	
	public int getImageWidth() { return width_; }
	
	public int getImageHeight() { return height_; }
	
	/**
	 * Builds the smoothed and the preintegrated images from the sequence.
	 * @throws Exception with a message for the user when the image can't give them
	 */
	public synchronized void buildLUTs() throws Exception
	{
		if(sequence_ == null || sequence_.getFirstImage() == null)
			throw new Exception("No image found to build the snake LUTs from.");
		IcyBufferedImage image = sequence_.getFirstImage();
		if(channel_ < 0 || channel_ >= image.getSizeC())
			throw new Exception("The image has no channel " + channel_ + ".");
		
		int width = image.getWidth();
		int height = image.getHeight();
		double[] data = image.getDataXYAsDouble(channel_).clone();
		
		// separable Gaussian smoothing
		if(sigma_ > 0)
		{
			double[] kernel = gaussianKernel(sigma_);
			double[] in = new double[width];
			double[] out = new double[width];
			for(int y = 0; y < height; y++)
			{
				System.arraycopy(data, y * width, in, 0, width);
				Convolver1D.convolve(in, out, kernel);
				System.arraycopy(out, 0, data, y * width, width);
			}
			in = new double[height];
			out = new double[height];
			for(int x = 0; x < width; x++)
			{
				for(int y = 0; y < height; y++)
					in[y] = data[x + y * width];
				Convolver1D.convolve(in, out, kernel);
				for(int y = 0; y < height; y++)
					data[x + y * width] = out[y];
			}
		}
		
		double[] preintegrated = new double[width * height];
		for(int y = 0; y < height; y++)
		{
			double sum = 0;
			for(int x = 0; x < width; x++)
			{
				sum += data[x + y * width];
				preintegrated[x + y * width] = sum;
			}
		}
		
		width_ = width;
		height_ = height;
		imageDataArray_ = data;
		preintegratedImageDataArray_ = preintegrated;
		upToDate_ = true;
	}
	
	/**
	 * Smoothed image at (x, y), bilinearly interpolated; points outside the image take the value of
	 * the nearest border pixel.
	 */
	public double getImageValue(double x, double y)
	{
		return interpolate(imageDataArray_, x, y);
	}
	
	/**
	 * Sum of the smoothed image along row y from the left border up to column x, linearly
	 * interpolated (0 left of the image, the whole row sum right of it).
	 */
	public double getPreintegratedValue(double x, double y)
	{
		if(x < 0)
		{
			// between the virtual column -1 (sum 0) and column 0
			double f = Math.max(0, x + 1);
			return f * interpolate(preintegratedImageDataArray_, 0, y);
		}
		return interpolate(preintegratedImageDataArray_, x, y);
	}
	
	private double interpolate(double[] array, double x, double y)
	{
		double xc = Math.min(Math.max(x, 0), width_ - 1);
		double yc = Math.min(Math.max(y, 0), height_ - 1);
		int x0 = (int) Math.floor(xc);
		int y0 = (int) Math.floor(yc);
		int x1 = Math.min(x0 + 1, width_ - 1);
		int y1 = Math.min(y0 + 1, height_ - 1);
		double fx = xc - x0;
		double fy = yc - y0;
		double top = (1 - fx) * array[x0 + y0 * width_] + fx * array[x1 + y0 * width_];
		double bottom = (1 - fx) * array[x0 + y1 * width_] + fx * array[x1 + y1 * width_];
		return (1 - fy) * top + fy * bottom;
	}
	
	private static double[] gaussianKernel(double sigma)
	{
		int half = (int) Math.ceil(3 * sigma);
		double[] kernel = new double[2 * half + 1];
		double sum = 0;
		for(int i = -half; i <= half; i++)
		{
			kernel[i + half] = Math.exp(-i * i / (2 * sigma * sigma));
			sum += kernel[i + half];
		}
		for(int i = 0; i < kernel.length; i++)
			kernel[i] /= sum;
		return kernel;
	}
}
