// Stand-in for the host platform (icy.*), written from this project's callers: conversion of an image's data type.
package icy.image;

import icy.type.DataType;

/**
 * Utilities on IcyBufferedImage.
 */
public class IcyBufferedImageUtil
{
	/**
	 * Returns a new image holding the values of the given image converted to the given type.
	 * Without rescale, values are kept, then rounded and clamped to the range of an integer type
	 * (float types keep them, FLOAT at float precision). With rescale, the values are first mapped
	 * linearly from the image's min..max to the range of an integer type.
	 */
	public static IcyBufferedImage convertToType(IcyBufferedImage image, DataType dataType, boolean rescale)
	{
		int sizeC = image.getSizeC();
		double[][] data = new double[sizeC][];
		for (int c = 0; c < sizeC; c++)
		{
			double[] source = image.getDataXYAsDouble(c);
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (double v : source)
			{
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			boolean scaled = rescale && !dataType.isFloat() && max > min;
			double scale = scaled ? (dataType.getMaxValue() - dataType.getMinValue()) / (max - min) : 1;
			double[] target = new double[source.length];
			for (int i = 0; i < source.length; i++)
			{
				double v = scaled ? dataType.getMinValue() + (source[i] - min) * scale : source[i];
				if (dataType == DataType.FLOAT)
				{
					v = (float) v;
				}
				else if (!dataType.isFloat())
				{
					v = Math.max(dataType.getMinValue(), Math.min(dataType.getMaxValue(), Math.round(v)));
				}
				target[i] = v;
			}
			data[c] = target;
		}
		return new IcyBufferedImage(image.getWidth(), image.getHeight(), data, dataType);
	}
}
