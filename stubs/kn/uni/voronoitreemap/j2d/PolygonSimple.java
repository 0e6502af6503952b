// Stand-in for the outside voronoi library (kn.uni.voronoitreemap.j2d), written from this project's callers: a polygon of double points.
package kn.uni.voronoitreemap.j2d;

import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * A closed polygon given by its vertices in order. The coordinate arrays grow as points are added,
 * so they may be longer than the number of points.
 */
public class PolygonSimple
{
	/**
	 * X-coordinates of the vertices; only the first numPoints_ entries are used.
	 */
	private double[] x_ = new double[16];
	
	/**
	 * Y-coordinates of the vertices; only the first numPoints_ entries are used.
	 */
	private double[] y_ = new double[16];
	
	/**
	 * Number of vertices.
	 */
	private int numPoints_ = 0;
	
	/**
	 * Empty polygon.
	 */
	public PolygonSimple()
	{
	}
	
	/**
	 * Appends a vertex.
	 * 
	 * @param x X-coordinate of the vertex.
	 * @param y Y-coordinate of the vertex.
	 */
	public void add(double x, double y)
	{
		if(numPoints_ == x_.length)
		{
			x_ = Arrays.copyOf(x_, 2*numPoints_);
			y_ = Arrays.copyOf(y_, 2*numPoints_);
		}
		x_[numPoints_] = x;
		y_[numPoints_] = y;
		numPoints_++;
	}
	
	public int getNumPoints()
	{
		return numPoints_;
	}
	
	public double[] getXPoints()
	{
		return x_;
	}
	
	public double[] getYPoints()
	{
		return y_;
	}
	
	/**
	 * Signed area by the shoelace formula: positive when the sum of x_i*y_(i+1) - x_(i+1)*y_i is.
	 */
	private double getSignedArea()
	{
		double sum = 0;
		for(int i=0; i<numPoints_; i++)
		{
			int next = (i+1) % numPoints_;
			sum += x_[i]*y_[next] - x_[next]*y_[i];
		}
		return sum / 2;
	}
	
	/**
	 * @return Area enclosed by the polygon (non-negative).
	 */
	public double getArea()
	{
		return Math.abs(getSignedArea());
	}
	
	/**
	 * @return Centroid of the enclosed region.
	 */
	public Point2D.Double getCentroid()
	{
		double cx = 0;
		double cy = 0;
		for(int i=0; i<numPoints_; i++)
		{
			int next = (i+1) % numPoints_;
			double cross = x_[i]*y_[next] - x_[next]*y_[i];
			cx += (x_[i] + x_[next]) * cross;
			cy += (y_[i] + y_[next]) * cross;
		}
		double area6 = 6 * getSignedArea();
		return new Point2D.Double(cx / area6, cy / area6);
	}
	
	/**
	 * Even-odd test of a point against the polygon.
	 * 
	 * @param x X-coordinate of the point.
	 * @param y Y-coordinate of the point.
	 * @return Whether the point lies inside.
	 */
	public boolean contains(double x, double y)
	{
		boolean inside = false;
		for(int i=0, j=numPoints_-1; i<numPoints_; j=i++)
		{
			if((y_[i] > y) != (y_[j] > y)
					&& x < x_[j] + (x_[i] - x_[j]) * (y - y_[j]) / (y_[i] - y_[j]))
				inside = !inside;
		}
		return inside;
	}
}
