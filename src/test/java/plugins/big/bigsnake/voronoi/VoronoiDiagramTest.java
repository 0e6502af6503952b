/*
 * Checks that VoronoiDiagram gives one cell per nucleus, in nucleus order, and that
 * GlobalSnakeInitializer turns those cells into initial shapes. The cell tests check that cells
 * tile the hull of the nuclei scaled by 1.8, do not overlap, give each sample point to its nearest
 * nucleus, share vertices once rounded, stay inside the image and keep area when nuclei are
 * collinear. Each cell test reads polygons only through cells(), which first asserts that the
 * computation finished.
 */
package plugins.big.bigsnake.voronoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kn.uni.voronoitreemap.j2d.PolygonSimple;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.snake.GlobalSnakeInitializer;
import plugins.big.bigsnake.snake.SubsnakeInitialShape;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * Bounded Voronoi initialization (job 5): the cells and the initial shapes built from them.
 */
public class VoronoiDiagramTest
{
	/** Four nuclei around a fifth one; their hull (the outer four) has area 2162.5. */
	private static Point2D.Double[] fiveSites()
	{
		// Shoelace on the outer four in this order gives terms -1800, 4275, 3650 and -1800,
		// summing to 4325, so the area is 2162.5.
		return new Point2D.Double[] { new Point2D.Double(40, 40), new Point2D.Double(90, 45),
				new Point2D.Double(85, 90), new Point2D.Double(35, 80), new Point2D.Double(60, 62) };
	}

	private static PolygonSimple[] cells(int width, int height, Point2D.Double[] sites)
	{
		VoronoiDiagram voronoi = new VoronoiDiagram(width, height, sites, 1.8);
		voronoi.runComputation(false);
		assertTrue(voronoi.isComputed());
		return voronoi.getPolygons();
	}

	/**
	 * Shoelace formula; the sign gives the winding, positive for the order in which fiveSites
	 * lists the hull.
	 */
	private static double signedArea(PolygonSimple p)
	{
		double sum = 0;
		int n = p.getNumPoints();
		for(int i = 0; i < n; i++)
			sum += p.getXPoints()[i] * p.getYPoints()[(i + 1) % n] - p.getXPoints()[(i + 1) % n] * p.getYPoints()[i];
		return sum / 2;
	}

	@Test
	public void cellsTileTheDilatedHullAndHoldThePointsNearestTheirSite()
	{
		Point2D.Double[] sites = fiveSites();
		PolygonSimple[] cells = cells(200, 200, sites);
		assertEquals(5, cells.length);
		double sum = 0;
		for(int i = 0; i < 5; i++)
		{
			// Cell i must hold site i, so cells come back in site order.
			assertTrue(cells[i].contains(sites[i].x, sites[i].y));
			assertTrue("same winding", signedArea(cells[i]) > 0);
			sum += cells[i].getArea();
		}
		// Scaling lengths by 1.8 scales area by 1.8 squared: 3.24 * 2162.5 = 7006.5.
		assertEquals(1.8 * 1.8 * 2162.5, sum, 1e-6);

		// Every sample covered lies in one cell only, the one of its nearest site
		for(double x = 0.37; x < 200; x += 3)
			for(double y = 0.41; y < 200; y += 3)
			{
				int owner = -1;
				for(int i = 0; i < 5; i++)
					if(cells[i].contains(x, y))
					{
						assertEquals("overlap at " + x + "," + y, -1, owner);
						owner = i;
					}
				// A negative owner means the sample lies outside every cell, so there is nothing
				// to compare.
				for(int j = 0; owner >= 0 && j < 5; j++)
					assertTrue(sites[owner].distance(x, y) <= sites[j].distance(x, y));
			}
	}

	@Test
	public void commonVerticesAreEqualOnceRounded()
	{
		Map<Point, Integer> cellsPerVertex = new HashMap<>();
		for(PolygonSimple cell : cells(200, 200, fiveSites()))
		{
			Set<Point> vertices = new HashSet<>();
			for(int k = 0; k < cell.getNumPoints(); k++)
				vertices.add(new Point((int) Math.round(cell.getXPoints()[k]), (int) Math.round(cell.getYPoints()[k])));
			assertEquals("no repeated vertex", cell.getNumPoints(), vertices.size());
			for(Point v : vertices)
				cellsPerVertex.merge(v, 1, Integer::sum);
		}
		// 4 inner vertices (3 cells each), 4 on the hull between two cells, 4 hull corners
		int[] histogram = new int[4];
		// A vertex in more than three cells would index past the histogram and fail the test.
		for(int count : cellsPerVertex.values())
			histogram[count]++;
		assertEquals(4, histogram[3]);
		assertEquals(4, histogram[2]);
		assertEquals(4, histogram[1]);
	}

	@Test
	public void cellsAreClippedToTheImage()
	{
		Point2D.Double[] sites = fiveSites();
		// A 100 by 100 image cuts the cells at pixel index 99.
		PolygonSimple[] cells = cells(100, 100, sites);
		boolean onBorder = false;
		for(int i = 0; i < 5; i++)
		{
			assertTrue(cells[i].contains(sites[i].x, sites[i].y));
			for(int k = 0; k < cells[i].getNumPoints(); k++)
			{
				double x = cells[i].getXPoints()[k];
				double y = cells[i].getYPoints()[k];
				assertTrue(x >= 0 && x <= 99 && y >= 0 && y <= 99);
				onBorder |= x == 99 || y == 99;
			}
		}
		// At least one vertex must lie on the right or bottom border, so clipping took place.
		assertTrue(onBorder);
	}

	@Test
	public void nucleiOnOneRowStillGiveCellsWithArea()
	{
		// Collinear nuclei have a hull with no area.
		Point2D.Double[] sites = { new Point2D.Double(30, 50), new Point2D.Double(60, 50), new Point2D.Double(90, 50) };
		PolygonSimple[] cells = cells(200, 200, sites);
		for(int i = 0; i < 3; i++)
		{
			assertTrue(cells[i].contains(sites[i].x, sites[i].y));
			// 30 * 30 is the squared spacing of the nuclei.
			assertTrue(cells[i].getArea() > 30 * 30);
		}
	}

	@Test
	public void initializerBuildsOneShapePerNucleusSharingNodesAndSortsByArea()
	{
		Point2D.Double[] sites = fiveSites();
		// Sorting NONE keeps the shapes in site order.
		GlobalSnakeInitializer initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.BOUNDED_VORONOI,
				GlobalSnakeSortingType.NONE, new VoronoiDiagram(200, 200, sites, 1.8));
		List<SubsnakeInitialShape> shapes = initializer.getInitialShapes();
		assertEquals(5, shapes.size());
		for(int i = 0; i < 4; i++)
		{
			assertEquals(sites[i], shapes.get(i).getStartingPoint());
			// The central cell shares one edge (two nodes) with each outer cell
			Set<Snake2DNode> common = new HashSet<>(shapes.get(i));
			// The intersection keeps nodes found in both shapes, compared by Snake2DNode's equals
			// and hashCode.
			common.retainAll(shapes.get(4));
			assertEquals(2, common.size());
		}

		initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.BOUNDED_VORONOI,
				GlobalSnakeSortingType.SUBSNAKE_AREA_INC, new VoronoiDiagram(200, 200, sites, 1.8));
		shapes = initializer.getInitialShapes();
		List<Point2D.Double> seeds = initializer.getOrderedSeeds();
		// The central cell is the smallest, so its site comes first when areas increase.
		assertEquals(sites[4], seeds.get(0));
		for(int i = 1; i < 5; i++)
		{
			assertTrue(shapes.get(i - 1).getArea() <= shapes.get(i).getArea());
			// Seeds follow the same order as the shapes.
			assertEquals(shapes.get(i).getStartingPoint(), seeds.get(i));
		}
	}
}
