// Stand-in for the host platform (icy.*), written from this project's callers: the data types of image pixels.
package icy.type;

/**
 * Data type of the pixel values of an image, with the range of values each type can hold.
 */
public enum DataType
{
	UBYTE(0, 255, false),
	BYTE(Byte.MIN_VALUE, Byte.MAX_VALUE, false),
	USHORT(0, 65535, false),
	SHORT(Short.MIN_VALUE, Short.MAX_VALUE, false),
	UINT(0, 4294967295.0, false),
	INT(Integer.MIN_VALUE, Integer.MAX_VALUE, false),
	FLOAT(-Float.MAX_VALUE, Float.MAX_VALUE, true),
	DOUBLE(-Double.MAX_VALUE, Double.MAX_VALUE, true);

	private final double minValue_;
	private final double maxValue_;
	private final boolean float_;

	private DataType(double minValue, double maxValue, boolean isFloat)
	{
		minValue_ = minValue;
		maxValue_ = maxValue;
		float_ = isFloat;
	}

	/** Smallest value of this type. */
	public double getMinValue()
	{
		return minValue_;
	}

	/** Largest value of this type. */
	public double getMaxValue()
	{
		return maxValue_;
	}

	/** True for the floating point types, whose values are not rounded. */
	public boolean isFloat()
	{
		return float_;
	}
}
