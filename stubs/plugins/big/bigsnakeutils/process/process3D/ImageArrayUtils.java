// Stand-in for the outside library BIG snake utils (plugins.big.bigsnakeutils), written from this
// project's callers: line access in volumes held as one flat width*height array per z slice.
package plugins.big.bigsnakeutils.process.process3D;

/**
 * Reads and writes lines along x, y or z of a volume double[depth][width*height], the voxel
 * (x, y, z) being volume[z][x + y*width]. Each line starts at (x, y, z) and runs over line.length
 * voxels along its axis.
 */
public class ImageArrayUtils
{
	/** Copies the row from (x, y, z) along x into line. */
	public static void getX(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		final int offset = x + y * width;
		for(int i = 0; i < line.length; i++)
		{
			line[i] = volume[z][offset + i];
		}
	}

	/** Writes line into the row from (x, y, z) along x. */
	public static void putX(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		final int offset = x + y * width;
		for(int i = 0; i < line.length; i++)
		{
			volume[z][offset + i] = line[i];
		}
	}

	/** Copies the column from (x, y, z) along y into line. */
	public static void getY(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		for(int i = 0; i < line.length; i++)
		{
			line[i] = volume[z][x + (y + i) * width];
		}
	}

	/** Writes line into the column from (x, y, z) along y. */
	public static void putY(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		for(int i = 0; i < line.length; i++)
		{
			volume[z][x + (y + i) * width] = line[i];
		}
	}

	/** Copies the voxels from (x, y, z) along z into line. */
	public static void getZ(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		final int offset = x + y * width;
		for(int i = 0; i < line.length; i++)
		{
			line[i] = volume[z + i][offset];
		}
	}

	/** Writes line into the voxels from (x, y, z) along z. */
	public static void putZ(double[][] volume, int width, int height, int depth, int x, int y, int z, double[] line)
	{
		final int offset = x + y * width;
		for(int i = 0; i < line.length; i++)
		{
			volume[z + i][offset] = line[i];
		}
	}
}
