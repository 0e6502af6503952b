// Stand-in for the host platform's polygon ROI (plugins.kernel.roi.roi2d), written from this project's callers.
package plugins.kernel.roi.roi2d;

import icy.roi.ROI;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A ROI bounded by a closed polygon.
 */
public class ROI2DPolygon extends ROI
{
	private final List<Point2D> points_;

	/** Creates the polygon through a copy of the given points. */
	public ROI2DPolygon(List<Point2D> points)
	{
		points_ = new ArrayList<Point2D>();
		for (Point2D point : points)
		{
			points_.add(new Point2D.Double(point.getX(), point.getY()));
		}
	}

	/** Returns a copy of the vertices. */
	public List<Point2D> getPoints()
	{
		List<Point2D> points = new ArrayList<Point2D>();
		for (Point2D point : points_)
		{
			points.add(new Point2D.Double(point.getX(), point.getY()));
		}
		return points;
	}

	/** Draws the closed outline. */
	@Override
	public void paint(Graphics2D g)
	{
		if (points_.isEmpty())
		{
			return;
		}
		Path2D.Double path = new Path2D.Double();
		path.moveTo(points_.get(0).getX(), points_.get(0).getY());
		for (int i = 1; i < points_.size(); i++)
		{
			path.lineTo(points_.get(i).getX(), points_.get(i).getY());
		}
		path.closePath();
		g.setColor(getColor());
		g.draw(path);
	}
}
