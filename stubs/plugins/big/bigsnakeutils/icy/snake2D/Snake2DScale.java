// Stand-in for the outside library BIG snake utils (plugins.big.bigsnakeutils), written from this
// project's callers: one polyline of a snake's display (its contour or its control polygon).
package plugins.big.bigsnakeutils.icy.snake2D;

import java.awt.Color;

/**
 * A polyline of npoints points with its display colour; closed tells whether the last point joins
 * the first.
 */
public class Snake2DScale
{
	public float[] xpoints = null;
	public float[] ypoints = null;
	public int npoints = 0;
	public Color color = null;
	public boolean closed = false;

	public Snake2DScale(double[] x, double[] y, int n, Color color, boolean closed)
	{
		npoints = n;
		xpoints = new float[n];
		ypoints = new float[n];
		for(int i = 0; i < n; i++)
		{
			xpoints[i] = (float) x[i];
			ypoints[i] = (float) y[i];
		}
		this.color = color;
		this.closed = closed;
	}
}
