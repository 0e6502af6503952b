// Stand-in for the host platform (icy.*), written from this project's callers: a reader of image files, here reading through ImageJ.
package icy.file;

import icy.common.exception.UnsupportedFormatException;
import icy.image.IcyBufferedImage;
import icy.type.DataType;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;

/**
 * Reads the images of one file through ImageJ: open, then getImage, then close.
 */
public class SequenceFileImporter
{
	private ImagePlus imagePlus_ = null;

	/**
	 * Opens the file. Returns false when there is no such file; throws when the file is in no
	 * format ImageJ reads. The flags choose no option here.
	 */
	public boolean open(String path, int flags) throws UnsupportedFormatException, IOException
	{
		if (!new File(path).isFile())
		{
			return false;
		}
		if (new Opener().getFileType(path) != Opener.UNKNOWN)
		{
			imagePlus_ = IJ.openImage(path);
		}
		if (imagePlus_ == null)
		{
			throw new UnsupportedFormatException("Unsupported image format: " + path);
		}
		return true;
	}

	/**
	 * Returns the image at plane index of the open file with all its channels: an RGB image gives
	 * 3 channels, a gray one 1 channel per ImageJ channel. An ImageJ file holds a single series,
	 * the one read whatever the series asked.
	 */
	public IcyBufferedImage getImage(int series, int index) throws UnsupportedFormatException, IOException
	{
		ImageStack stack = imagePlus_.getStack();
		ImageProcessor first = stack.getProcessor(imagePlus_.getStackIndex(1, index + 1, 1));
		int width = first.getWidth();
		int height = first.getHeight();
		if (first instanceof ColorProcessor)
		{
			double[][] data = new double[3][width * height];
			int[] pixels = (int[]) first.getPixels();
			for (int i = 0; i < pixels.length; i++)
			{
				data[0][i] = (pixels[i] >> 16) & 0xff;
				data[1][i] = (pixels[i] >> 8) & 0xff;
				data[2][i] = pixels[i] & 0xff;
			}
			return new IcyBufferedImage(width, height, data, DataType.UBYTE);
		}
		double[][] data = new double[imagePlus_.getNChannels()][width * height];
		for (int c = 0; c < data.length; c++)
		{
			ImageProcessor processor = stack.getProcessor(imagePlus_.getStackIndex(c + 1, index + 1, 1));
			for (int i = 0; i < width * height; i++)
			{
				// getf gives the unsigned value of 8 and 16-bit pixels
				data[c][i] = processor.getf(i);
			}
		}
		DataType type = first instanceof ByteProcessor ? DataType.UBYTE
				: first instanceof ShortProcessor ? DataType.USHORT : DataType.FLOAT;
		return new IcyBufferedImage(width, height, data, type);
	}

	/**
	 * Closes the file and frees its images.
	 */
	public void close() throws IOException
	{
		if (imagePlus_ != null)
		{
			imagePlus_.flush();
			imagePlus_ = null;
		}
	}
}
