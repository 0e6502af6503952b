// Stand-in for the host platform (icy.*), written from this project's callers: a point in image coordinates (x, y, z, time, channel).
package icy.type.point;

/**
 * A point of an image in five dimensions: x, y, z, time and channel.
 */
public abstract class Point5D
{
	/** Returns the x coordinate. */
	public abstract double getX();

	/** Returns the y coordinate. */
	public abstract double getY();

	/**
	 * A point with double coordinates.
	 */
	public static class Double extends Point5D
	{
		public double x;
		public double y;
		public double z;
		public double t;
		public double c;

		public Double(double x, double y, double z, double t, double c)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.t = t;
			this.c = c;
		}

		@Override
		public double getX()
		{
			return x;
		}

		@Override
		public double getY()
		{
			return y;
		}
	}
}
