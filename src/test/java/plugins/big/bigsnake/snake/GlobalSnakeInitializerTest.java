/*
 * Checks how GlobalSnakeInitializer turns seeds into initial subsnake shapes. With TWO_CELLS, two
 * seeds aligned on one axis give two shapes that hold the same central node objects, and any other
 * pair gives an empty list. With BOUNDED_VORONOI, shapes come from a Voronoi diagram and can be
 * sorted by area. getOrderedSeeds is read after getInitialShapes, so the seeds line up index by
 * index with the shapes.
 */
package plugins.big.bigsnake.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.voronoi.VoronoiDiagram;

/**
 * Job 18: the two-cell rule and the sorting of GlobalSnakeInitializer.
 */
public class GlobalSnakeInitializerTest
{
	private static List<SubsnakeInitialShape> twoCells(double x1, double y1, double x2, double y2)
	{
		GlobalSnakeInitializer init = new GlobalSnakeInitializer(GlobalSnakeInitialization.TWO_CELLS,
				GlobalSnakeSortingType.NONE);
		init.setSpecificSeeds(Arrays.asList(new Point2D.Double(x1, y1), new Point2D.Double(x2, y2)));
		return init.getInitialShapes();
	}

	@Test
	public void alignedSeedsShareCentralNodes()
	{
		List<SubsnakeInitialShape> horizontal = twoCells(10, 30, 40, 30);
		assertEquals(2, horizontal.size());
		// The seeds are 30 apart on the line y = 30, and the first central node sits half that
		// distance off the line, at 30 - 15 = 15.
		assertEquals(15, horizontal.get(0).get(1).y, 0);
		// Both shapes hold the very same central node objects, in swapped positions 1 and 2.
		assertSame(horizontal.get(0).get(1), horizontal.get(1).get(2));
		assertSame(horizontal.get(0).get(2), horizontal.get(1).get(1));
		List<SubsnakeInitialShape> vertical = twoCells(50, 10, 50, 40);
		// The vertical case mirrors this: seeds on x = 50, 30 apart, so the central node is at x =
		// 50 - 15 = 35.
		assertEquals(35, vertical.get(0).get(1).x, 0);
		assertSame(vertical.get(0).get(2), vertical.get(1).get(1));
		// second seed first: each triangle still holds its own seed, central nodes halfway
		List<SubsnakeInitialShape> upward = twoCells(50, 40, 50, 10);
		// The first shape stays on the side of the seed at y 40. Its node 0 lies beyond that seed
		// at y 50, its node 1 is at the midpoint 25, and the second shape's node 0 lies beyond the
		// other seed at y 0.
		assertEquals(50, upward.get(0).get(0).y, 0);
		assertEquals(25, upward.get(0).get(1).y, 0);
		assertEquals(0, upward.get(1).get(0).y, 0);
		List<SubsnakeInitialShape> leftward = twoCells(40, 30, 10, 30);
		assertEquals(50, leftward.get(0).get(0).x, 0);
		assertEquals(25, leftward.get(0).get(1).x, 0);
		assertEquals(0, leftward.get(1).get(0).x, 0);
	}

	@Test
	public void unalignedOrIdenticalSeedsGiveNoShape()
	{
		// An offset of only 0.0001 in y already counts as unaligned.
		assertTrue(twoCells(10, 20, 40, 20.0001).isEmpty());
		// Identical seeds give no shape rather than a degenerate one.
		assertTrue(twoCells(10, 20, 10, 20).isEmpty());
	}

	@Test
	public void voronoiShapesSortedByIncreasingArea()
	{
		Point2D.Double[] sites = {new Point2D.Double(20, 50), new Point2D.Double(70, 20),
				new Point2D.Double(75, 35), new Point2D.Double(80, 60)};
		GlobalSnakeInitializer init = new GlobalSnakeInitializer(GlobalSnakeInitialization.BOUNDED_VORONOI,
				GlobalSnakeSortingType.SUBSNAKE_AREA_INC, new VoronoiDiagram(100, 100, sites, 1.5));
		List<SubsnakeInitialShape> shapes = init.getInitialShapes();
		List<Point2D.Double> seeds = init.getOrderedSeeds();
		assertEquals(4, shapes.size());
		for(int i = 0; i < 4; i++)
		{
			if(i > 0)
				assertTrue(shapes.get(i - 1).getArea() <= shapes.get(i).getArea());
			// Each sorted shape's starting point is the very seed object at the same index, so
			// sorting moves seeds together with their shapes.
			assertSame(shapes.get(i).getStartingPoint(), seeds.get(i));
		}
		// The first seed differs from the first site, which shows the sort actually reordered the
		// cells.
		assertNotEquals(sites[0], seeds.get(0));
		// unsorted, a second call gives the same seeds, not twice as many
		init = new GlobalSnakeInitializer(GlobalSnakeInitialization.BOUNDED_VORONOI,
				GlobalSnakeSortingType.NONE, new VoronoiDiagram(100, 100, sites, 1.5));
		init.getInitialShapes();
		// A second getInitialShapes call must not add the seeds again.
		assertEquals(4, init.getInitialShapes().size());
		assertEquals(4, init.getOrderedSeeds().size());
	}
}
