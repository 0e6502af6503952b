// Stand-in for the host platform's point ROI (plugins.kernel.roi.roi2d), written from this project's callers.
package plugins.kernel.roi.roi2d;

import icy.roi.ROI;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A ROI made of one point.
 */
public class ROI2DPoint extends ROI
{
	private final Point2D.Double point_;

	public ROI2DPoint(double x, double y)
	{
		point_ = new Point2D.Double(x, y);
	}

	/** Returns a copy of the point. */
	public Point2D getPoint()
	{
		return new Point2D.Double(point_.x, point_.y);
	}

	/** Draws the point as a small cross. */
	@Override
	public void paint(Graphics2D g)
	{
		g.setColor(getColor());
		g.draw(new Line2D.Double(point_.x - 3, point_.y, point_.x + 3, point_.y));
		g.draw(new Line2D.Double(point_.x, point_.y - 3, point_.x, point_.y + 3));
	}
}
