// Stand-in for the host platform (icy.*), written from this project's callers: a multi-channel image.
package icy.image;

import icy.type.DataType;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

/**
 * An image of sizeC channels. The pixel values of each channel are kept as doubles, row-major,
 * whatever the data type; the data type tells the range of values the image holds. The
 * BufferedImage part gives the image's size (the viewer renders the channels itself).
 */
public class IcyBufferedImage extends BufferedImage
{
	private final double[][] data_;
	private final DataType dataType_;

	/**
	 * Creates an image of numChannel channels of the given type, all values 0.
	 */
	public IcyBufferedImage(int width, int height, int numChannel, DataType dataType)
	{
		this(width, height, new double[numChannel][width * height], dataType);
	}

	/**
	 * Creates an image holding the given values: data[c] is channel c, row-major, kept as given.
	 */
	public IcyBufferedImage(int width, int height, double[][] data, DataType dataType)
	{
		super(width, height, BufferedImage.TYPE_BYTE_GRAY);
		data_ = data;
		dataType_ = dataType;
	}

	/**
	 * Returns an IcyBufferedImage holding the samples of the given image: one channel per band of
	 * its raster (RGB gives 3 channels, gray 1). An IcyBufferedImage is returned as it is.
	 */
	public static IcyBufferedImage createFrom(BufferedImage image)
	{
		if (image instanceof IcyBufferedImage)
		{
			return (IcyBufferedImage) image;
		}
		Raster raster = image.getRaster();
		int width = image.getWidth();
		int height = image.getHeight();
		double[][] data = new double[raster.getNumBands()][];
		for (int c = 0; c < data.length; c++)
		{
			data[c] = raster.getSamples(0, 0, width, height, c, new double[width * height]);
		}
		return new IcyBufferedImage(width, height, data, getDataType(raster));
	}

	/**
	 * Returns the data type matching the samples of a raster.
	 */
	private static DataType getDataType(Raster raster)
	{
		switch (raster.getTransferType())
		{
			case DataBuffer.TYPE_BYTE:
				return DataType.UBYTE;
			case DataBuffer.TYPE_USHORT:
				return DataType.USHORT;
			case DataBuffer.TYPE_SHORT:
				return DataType.SHORT;
			case DataBuffer.TYPE_FLOAT:
				return DataType.FLOAT;
			case DataBuffer.TYPE_DOUBLE:
				return DataType.DOUBLE;
			default:
				// packed RGB pixels are ints of 8-bit samples
				return raster.getSampleModel().getSampleSize(0) <= 8 ? DataType.UBYTE : DataType.INT;
		}
	}

	/** Returns the number of channels. */
	public int getSizeC()
	{
		return data_.length;
	}

	/** Returns the data type of the pixel values. */
	public DataType getDataType()
	{
		return dataType_;
	}

	/**
	 * Returns the values of channel c, row-major (index x + y * width). This is the image's own
	 * array, not a copy.
	 */
	public double[] getDataXYAsDouble(int c)
	{
		return data_[c];
	}
}
