package plugins.big.bigsnake.voronoi;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kn.uni.voronoitreemap.j2d.PolygonSimple;

/**
 * VoronoiDiagram Class: bounded Voronoi diagram of a set of sites (the nuclei).
 * 
 * Each cell holds the points nearer to its site than to any other site. The diagram is bounded by
 * the convex hull of the sites, dilated about its centroid by a given factor, and by the image
 * rectangle [0,width-1]x[0,height-1].
 * 
 * Cells are convex, in site order, and all wound the same way (positive shoelace sum in image
 * coordinates). Vertices common to several cells are the very same doubles in each of them, so
 * that they stay equal once rounded to pixels.
 */
public class VoronoiDiagram 
{
	/**
	 * Two vertices closer than this (in pixels) are taken as one.
	 */
	private static final double VERTEX_TOLERANCE = 1e-6;
	
	/**
	 * Image width and height.
	 */
	private final int width_;
	private final int height_;
	
	/**
	 * Sites of the diagram.
	 */
	private final Point2D.Double[] sites_;
	
	/**
	 * Dilation factor of the convex hull of the sites (1.8 = 180 %).
	 */
	private final double dilationCoef_;
	
	/**
	 * Cells of the diagram, one per site and in site order.
	 */
	private PolygonSimple[] polygons_ = null;
	
	/**
	 * Whether the cells have been computed.
	 */
	private boolean computed_ = false;
	
	
	/***********************************************************************************************
	 * Constructors
	 ***********************************************************************************************/
	/**
	 * Bounded Voronoi diagram constructor.
	 * 
	 * @param width Width of the image.
	 * @param height Height of the image.
	 * @param sites Sites of the diagram.
	 * @param dilationCoef Dilation factor of the convex hull of the sites about its centroid.
	 */
	public VoronoiDiagram(int width, int height, Point2D.Double[] sites, double dilationCoef)
	{
		width_ = width;
		height_ = height;
		sites_ = sites;
		dilationCoef_ = dilationCoef;
	}
	
	
	/***********************************************************************************************
	 * Essential methods
	 ***********************************************************************************************/
	/**
	 * Computes the cells of the diagram.
	 * 
	 * @param showDiagram Whether the cells are printed once computed.
	 */
	public void runComputation(boolean showDiagram)
	{
		List<Point2D.Double> bound = getBoundingPolygon();
		
		// Each cell is the bounding polygon cut by the perpendicular bisectors with all other sites
		List<List<Point2D.Double>> cells = new ArrayList<>();
		for(int i=0; i<sites_.length; i++)
		{
			List<Point2D.Double> cell = bound;
			Point2D.Double si = sites_[i];
			for(int j=0; j<sites_.length; j++)
			{
				if(j == i)
					continue;
				Point2D.Double sj = sites_[j];
				// Points p with |p-si| <= |p-sj|
				cell = clip(cell, sj.x - si.x, sj.y - si.y, 
						(sj.x*sj.x + sj.y*sj.y - si.x*si.x - si.y*si.y) / 2);
			}
			cells.add(cell);
		}
		
		polygons_ = toSharedPolygons(cells);
		computed_ = true;
		
		if(showDiagram)
		{
			for(int i=0; i<polygons_.length; i++)
			{
				PolygonSimple polygon = polygons_[i];
				StringBuilder text = new StringBuilder(String.format("Cell %d (site %.1f, %.1f):", 
						i, sites_[i].x, sites_[i].y));
				for(int k=0; k<polygon.getNumPoints(); k++)
					text.append(String.format(" (%.2f, %.2f)", polygon.getXPoints()[k], polygon.getYPoints()[k]));
				System.out.println(text);
			}
		}
	}
	
	
	/***********************************************************************************************
	 * Getters
	 ***********************************************************************************************/
	public boolean isComputed()
	{
		return computed_;
	}
	
	/**
	 * @return Cells of the diagram, in site order (null before the computation).
	 */
	public PolygonSimple[] getPolygons()
	{
		return polygons_;
	}
	
	/**
	 * @return Sites of the diagram.
	 */
	public Point2D.Double[] getSitesAsPoints()
	{
		return sites_;
	}
	
	
	/***********************************************************************************************
	 * Geometry
	 ***********************************************************************************************/
	/**
	 * Builds the region the diagram covers: the convex hull of the sites, dilated about its
	 * centroid, clipped to the image. When all sites lie on one line, the hull is first widened
	 * into a rectangle by half the mean spacing of the sites on each side of that line.
	 * 
	 * @return Vertices of the region, with a positive shoelace sum.
	 */
	private List<Point2D.Double> getBoundingPolygon()
	{
		List<Point2D.Double> hull = convexHull(Arrays.asList(sites_));
		if(hull.size() == 2)
		{
			Point2D.Double p0 = hull.get(0);
			Point2D.Double p1 = hull.get(1);
			double length = p0.distance(p1);
			double pad = length / (sites_.length - 1) / 2;
			double nx = -(p1.y - p0.y) / length * pad;
			double ny = (p1.x - p0.x) / length * pad;
			hull = convexHull(Arrays.asList(
					new Point2D.Double(p0.x + nx, p0.y + ny), new Point2D.Double(p0.x - nx, p0.y - ny),
					new Point2D.Double(p1.x + nx, p1.y + ny), new Point2D.Double(p1.x - nx, p1.y - ny)));
		}
		
		PolygonSimple hullPolygon = new PolygonSimple();
		for(Point2D.Double p : hull)
			hullPolygon.add(p.x, p.y);
		Point2D.Double centroid = hullPolygon.getCentroid();
		
		List<Point2D.Double> bound = new ArrayList<>();
		for(Point2D.Double p : hull)
			bound.add(new Point2D.Double(centroid.x + dilationCoef_*(p.x - centroid.x), 
					centroid.y + dilationCoef_*(p.y - centroid.y)));
		
		// Image rectangle: 0 <= x <= width-1, 0 <= y <= height-1
		bound = clip(bound, -1, 0, 0);
		bound = clip(bound, 1, 0, width_ - 1);
		bound = clip(bound, 0, -1, 0);
		bound = clip(bound, 0, 1, height_ - 1);
		return bound;
	}
	
	
	/**
	 * Convex hull by the monotone chain, without collinear points.
	 * 
	 * @param points Points to enclose.
	 * @return Hull vertices with a positive shoelace sum (two points if all points are collinear).
	 */
	private static List<Point2D.Double> convexHull(List<Point2D.Double> points)
	{
		Point2D.Double[] sorted = points.toArray(new Point2D.Double[0]);
		Arrays.sort(sorted, (a, b) -> (a.x != b.x) ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
		
		int n = sorted.length;
		Point2D.Double[] hull = new Point2D.Double[2*n];
		int k = 0;
		// Lower chain, then upper chain
		for(int i=0; i<n; i++)
		{
			while(k >= 2 && cross(hull[k-2], hull[k-1], sorted[i]) <= 0)
				k--;
			hull[k++] = sorted[i];
		}
		for(int i=n-2, lower=k+1; i>=0; i--)
		{
			while(k >= lower && cross(hull[k-2], hull[k-1], sorted[i]) <= 0)
				k--;
			hull[k++] = sorted[i];
		}
		// The last point repeats the first one
		return new ArrayList<>(Arrays.asList(hull).subList(0, k-1));
	}
	
	
	/**
	 * @return Cross product of (b-a) and (c-a).
	 */
	private static double cross(Point2D.Double a, Point2D.Double b, Point2D.Double c)
	{
		return (b.x - a.x)*(c.y - a.y) - (b.y - a.y)*(c.x - a.x);
	}
	
	
	/**
	 * Clips a convex polygon by the half-plane a*x + b*y <= c (Sutherland-Hodgman).
	 * 
	 * @param polygon Vertices of the polygon.
	 * @return Vertices of the clipped polygon, in the same winding.
	 */
	private static List<Point2D.Double> clip(List<Point2D.Double> polygon, double a, double b, double c)
	{
		List<Point2D.Double> result = new ArrayList<>();
		int n = polygon.size();
		for(int i=0; i<n; i++)
		{
			Point2D.Double p = polygon.get(i);
			Point2D.Double q = polygon.get((i+1) % n);
			double dp = a*p.x + b*p.y - c;
			double dq = a*q.x + b*q.y - c;
			if(dp <= 0)
				result.add(p);
			if((dp < 0 && dq > 0) || (dp > 0 && dq < 0))
			{
				double t = dp / (dp - dq);
				result.add(new Point2D.Double(p.x + t*(q.x - p.x), p.y + t*(q.y - p.y)));
			}
		}
		return result;
	}
	
	
	/**
	 * Turns the cells into polygons whose common vertices are identical: every vertex is replaced
	 * by the first one met (over all cells) that lies within {@link #VERTEX_TOLERANCE}, then
	 * consecutive vertices that fall on the same pixel once rounded are kept once.
	 * 
	 * @param cells Vertices of each cell.
	 * @return One polygon per cell.
	 */
	private static PolygonSimple[] toSharedPolygons(List<List<Point2D.Double>> cells)
	{
		List<Point2D.Double> vertices = new ArrayList<>();
		PolygonSimple[] polygons = new PolygonSimple[cells.size()];
		for(int i=0; i<cells.size(); i++)
		{
			List<Point2D.Double> cell = new ArrayList<>();
			for(Point2D.Double p : cells.get(i))
			{
				Point2D.Double shared = null;
				for(Point2D.Double v : vertices)
				{
					if(v.distance(p) < VERTEX_TOLERANCE)
					{
						shared = v;
						break;
					}
				}
				if(shared == null)
				{
					shared = p;
					vertices.add(p);
				}
				// Skip a vertex on the same pixel as the previous one
				if(cell.isEmpty() || !samePixel(cell.get(cell.size()-1), shared))
					cell.add(shared);
			}
			// Same check between the last and the first vertex
			while(cell.size() > 1 && samePixel(cell.get(cell.size()-1), cell.get(0)))
				cell.remove(cell.size()-1);
			
			polygons[i] = new PolygonSimple();
			for(Point2D.Double p : cell)
				polygons[i].add(p.x, p.y);
		}
		return polygons;
	}
	
	
	/**
	 * @return Whether both points round to the same pixel.
	 */
	private static boolean samePixel(Point2D.Double p, Point2D.Double q)
	{
		return Math.round(p.x) == Math.round(q.x) && Math.round(p.y) == Math.round(q.y);
	}
}
