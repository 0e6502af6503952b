// Stand-in for the host platform (icy.*), written from this project's callers: conversion of an image's data type.
package icy.image;

import icy.type.DataType;

/**
 * Utilities on IcyBufferedImage.
 */
public class IcyBufferedImageUtil
{
	/**
	 * Returns a new image holding the values of the given image converted to the given type: float
	 * types keep them (FLOAT at float precision), integer types round and clamp them to their range.
	 * Rescaling to the range of the type is not done: every caller keeps the values.
	 */
	public static IcyBufferedImage convertToType(IcyBufferedImage image, DataType dataType, boolean rescale)
	{
		int sizeC = image.getSizeC();
		double[][] data = new double[sizeC][];
		for (int c = 0; c < sizeC; c++)
		{
			double[] source = image.getDataXYAsDouble(c);
			double[] target = new double[source.length];
			for (int i = 0; i < source.length; i++)
			{
				double v = source[i];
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
