/*
 * Exercises the subdivision snake engine on synthetic images: a 120x120 grid of 3-pixel lines
 * forming four cells (optionally inverted), and a bright square. luts() builds the image lookup
 * tables that every snake here reads. gridGlobalSnake builds a four-cell global snake from a
 * bounded Voronoi diagram around the cell centres, and twoCellSnake builds a two-cell one from
 * aligned seeds. parameters() and the node helpers build single ESnakeSD snakes. The tests cover
 * optimization through a SnakeKeeperSD, the life counter, subdivision and area, every energy type,
 * shared edges, and rebuilding with new parameters.
 */
package plugins.big.bigsnake.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import icy.sequence.Sequence;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.keeper.SnakeKeeperSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnake.voronoi.VoronoiDiagram;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis.BSplineBasisType;

/**
 * The snake engine: optimization on an image (job 7), and the rules of subdivision, shared edges,
 * area, energies and life.
 */
public class SnakeEngineTest
{
	/** 120x120 image of 3-pixel lines at 20, 60 and 100 in x and y: four cells. */
	private static Sequence gridSequence(boolean inverted)
	{
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_GRAY);
		for(int x = 0; x < 120; x++)
			for(int y = 0; y < 120; y++)
			{
				// Distance to 20 on x % 40 marks columns 19..21, 59..61 and 99..101 as lines, and
				// the same rows: each line is 3 px wide around 20, 60 and 100.
				boolean line = Math.abs(x % 40 - 20) <= 1 || Math.abs(y % 40 - 20) <= 1;
				// line != inverted acts as exclusive or, so inverting swaps which pixels are 255.
				int v = (line != inverted) ? 255 : 0;
				image.getRaster().setSample(x, y, 0, v);
			}
		return new Sequence("grid", image);
	}

	private static ImageLUTContainerSD luts(Sequence sequence, double sigma) throws Exception
	{
		ImageLUTContainerSD luts = new ImageLUTContainerSD(sequence);
		luts.setSigma(sigma);
		luts.buildLUTs();
		return luts;
	}

	private static double meanAtSubdivisionPoints(ImageLUTContainerSD luts, ESnakeSD snake)
	{
		// The average image value over the subdivision points measures how much of the contour
		// lies on bright pixels. It rises as the snake moves onto bright lines and falls as it
		// moves onto dark ones.
		double sum = 0;
		Snake2DNode[] points = snake.getSubdivisionPoints();
		for(Snake2DNode p : points)
			sum += luts.getImageValue(p.x, p.y);
		return sum / points.length;
	}

	private static GlobalSnakeSD gridGlobalSnake(ImageLUTContainerSD luts, ESnakeTargetTypeSD target, int life, int intermediate)
	{
		// Cell centres are at 40 and 80 on each axis, midway between the grid lines, so the
		// Voronoi boundaries fall on x = 60 and y = 60.
		Point2D.Double[] nuclei = { new Point2D.Double(40, 40), new Point2D.Double(80, 40),
				new Point2D.Double(40, 80), new Point2D.Double(80, 80) };
		GlobalSnakeInitializer initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.BOUNDED_VORONOI, GlobalSnakeSortingType.NONE);
		initializer.setVoronoiDiagram(new VoronoiDiagram(120, 120, nuclei, 1.8));
		GlobalSnakeParametersSD parameters = new GlobalSnakeParametersSD(initializer.getInitialShapes(), 3, target,
				BSplineBasisType.DESLAURIERSDUBUC, ESnakeEnergyTypeSD.RIDGE, GlobalSnakeEnergyTypeSD.REAL, life, false, false, intermediate);
		return new GlobalSnakeSD(luts, parameters);
	}

	private static void optimize(Sequence sequence, ESnakeSD snake) throws Exception
	{
		SnakeKeeperSD keeper = new SnakeKeeperSD(sequence, snake, new SubdivSnakeGS());
		keeper.startOptimization();
		// The optimization may still be running when startOptimization returns, so the test polls
		// every 20 ms. The 60 s deadline makes an optimization that never stops fail the assertion
		// instead of hanging the test.
		long end = System.currentTimeMillis() + 60000;
		while(keeper.getIsOptimizing() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("the optimization stops by itself", keeper.getIsOptimizing());
	}

	@Test
	public void optimizationMovesTheGlobalSnakeOntoTheLinesForBothBrightnesses() throws Exception
	{
		for(boolean dark : new boolean[] { false, true })
		{
			Sequence sequence = gridSequence(dark);
			ImageLUTContainerSD luts = luts(sequence, 2);
			// Life 3000 caps the number of energy evaluations, as
			// lifeCountsEnergyEvaluationsUnlessImmortal shows for life 3.
			GlobalSnakeSD snake = gridGlobalSnake(luts, dark ? ESnakeTargetTypeSD.DARK : ESnakeTargetTypeSD.BRIGHT, 3000, 0);
			double before = meanAtSubdivisionPoints(luts, snake);
			optimize(sequence, snake);
			double after = meanAtSubdivisionPoints(luts, snake);
			// The mean must move by more than 20 grey levels toward the target: down for dark
			// lines, up for bright ones.
			if(dark)
				assertTrue(before + " -> " + after, after < before - 20);
			else
				assertTrue(before + " -> " + after, after > before + 20);
		}
	}

	@Test
	public void lifeCountsEnergyEvaluationsUnlessImmortal() throws Exception
	{
		ImageLUTContainerSD luts = luts(gridSequence(false), 0);
		GlobalSnakeSD snake = gridGlobalSnake(luts, ESnakeTargetTypeSD.BRIGHT, 3, 0);
		// Life 3: the snake is still alive after two evaluations, and the third uses up its life.
		snake.energy();
		snake.energy();
		assertTrue(snake.isAlive());
		snake.energy();
		assertFalse(snake.isAlive());
		snake.reviveSnake();
		assertTrue(snake.isAlive());
		// Life 1 would end a mortal snake after this single evaluation; immortal keeps it alive.
		ESnakeSD immortal = new ESnakeSD(luts, parameters(ESnakeEnergyTypeSD.RIDGE, ESnakeTargetTypeSD.BRIGHT, 4, 1, true), null, null);
		immortal.energy();
		assertTrue(immortal.isAlive());
	}

	private static ESnakeParametersSD parameters(ESnakeEnergyTypeSD energy, ESnakeTargetTypeSD target, int M, int life, boolean immortal)
	{
		// Only the target, M, energy, life and immortal flag vary. M matches the number of nodes
		// passed with it: 4 for square() and 16 for squareOutline().
		return new ESnakeParametersSD(target, M, 3, BSplineBasisType.DESLAURIERSDUBUC, 2, energy, 0.5,
				ESnakePriorShapeTypeSD.CIRCLE, life, immortal, MultiresolutionTypeSD.MANUAL);
	}

	private static Snake2DNode[] square(double x0, double y0, double side)
	{
		// Corners run (x0,y0), (x0+side,y0), (x0+side,y0+side), (x0,y0+side), an order whose
		// shoelace area is positive.
		return new Snake2DNode[] { new Snake2DNode(x0, y0), new Snake2DNode(x0 + side, y0),
				new Snake2DNode(x0 + side, y0 + side), new Snake2DNode(x0, y0 + side) };
	}

	@Test
	public void subdivisionInterpolatesTheNodesAndAreaIsTheShoelaceOfItsPoints() throws Exception
	{
		ImageLUTContainerSD luts = luts(gridSequence(false), 0);
		ESnakeSD snake = new ESnakeSD(luts, parameters(ESnakeEnergyTypeSD.RIDGE, ESnakeTargetTypeSD.BRIGHT, 4, 10, false), square(30, 30, 20), null);
		Snake2DNode[] points = snake.getSubdivisionPoints();
		// Each node span gives 2^3 = 8 points, matching the 3 passed in parameters(), so 4 nodes
		// give 32 points.
		assertEquals(4 * 8, points.length);
		for(int j = 0; j < 4; j++)
			assertEquals(snake.getNodes()[j], points[8 * j]);
		double shoelace = 0;
		for(int k = 0; k < points.length; k++)
		{
			// The modulo joins the last point back to the first, closing the polygon.
			Snake2DNode p = points[k], q = points[(k + 1) % points.length];
			shoelace += (p.x * q.y - q.x * p.y) / 2;
		}
		assertEquals(shoelace, snake.getArea(), 1e-6);
		// The control square has area 20·20 = 400, and the interpolating curve through its corners
		// encloses more.
		assertTrue("the curve bulges out of its control square", snake.getArea() > 400);
	}

	@Test
	public void everyEnergyPrefersTheSnakeOnTheObjectAndDarkNegatesBright() throws Exception
	{
		// a bright 40x40 square in a dark image
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_GRAY);
		for(int x = 40; x < 80; x++)
			for(int y = 40; y < 80; y++)
				image.getRaster().setSample(x, y, 0, 255);
		ImageLUTContainerSD luts = luts(new Sequence("square", image), 1);
		for(ESnakeEnergyTypeSD type : ESnakeEnergyTypeSD.values())
		{
			// The first outline lies on the bright square's border (40 to 80). The second lies
			// wholly in the dark background at 5 to 25.
			ESnakeSD onObject = new ESnakeSD(luts, parameters(type, ESnakeTargetTypeSD.BRIGHT, 16, 10, false), squareOutline(40, 40, 40), null);
			ESnakeSD offObject = new ESnakeSD(luts, parameters(type, ESnakeTargetTypeSD.BRIGHT, 16, 10, false), squareOutline(5, 5, 20), null);
			// Lower energy is better, and the margin of 50 makes the preference clear for every
			// energy type.
			assertTrue(type.toString(), onObject.energy() < offObject.energy() - 50);
			ESnakeSD dark = new ESnakeSD(luts, parameters(type, ESnakeTargetTypeSD.DARK, 16, 10, false), squareOutline(40, 40, 40), null);
			// A DARK target gives exactly the negated energy of the same contour with a BRIGHT
			// target.
			assertEquals(type.toString(), -onObject.energy(), dark.energy(), 1e-9);
		}
	}

	/** 16 nodes along the sides of a square. */
	private static Snake2DNode[] squareOutline(double x0, double y0, double side)
	{
		Snake2DNode[] nodes = new Snake2DNode[16];
		for(int k = 0; k < 4; k++)
		{
			// Four nodes per side, spaced side/4 apart (10 px for side 40), running along the top,
			// down the right, back along the bottom and up the left.
			double t = side * k / 4;
			nodes[k] = new Snake2DNode(x0 + t, y0);
			nodes[4 + k] = new Snake2DNode(x0 + side, y0 + t);
			nodes[8 + k] = new Snake2DNode(x0 + side - t, y0 + side);
			nodes[12 + k] = new Snake2DNode(x0, y0 + side - t);
		}
		return nodes;
	}

	@Test
	public void sharedEdgesStayOneEdgeWhenTheGlobalSnakeMoves() throws Exception
	{
		ImageLUTContainerSD luts = luts(gridSequence(false), 0);
		GlobalSnakeInitializer initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.TWO_CELLS, GlobalSnakeSortingType.NONE);
		// Seeds at (40,60) and (80,60) are aligned horizontally, so the common edge falls near the
		// grid line at x = 60.
		initializer.setSpecificSeeds(Arrays.asList(new Point2D.Double(40, 60), new Point2D.Double(80, 60)));
		GlobalSnakeSD snake = new GlobalSnakeSD(luts, new GlobalSnakeParametersSD(initializer.getInitialShapes(), 2,
				ESnakeTargetTypeSD.BRIGHT, BSplineBasisType.DESLAURIERSDUBUC, ESnakeEnergyTypeSD.RIDGE, GlobalSnakeEnergyTypeSD.SUM, 100, false, false, 0));
		// left, upper, lower, right: the two central nodes are shared
		assertEquals(4, snake.getNodes().length);
		Snake2DNode[] nodes = snake.getNodes();
		// Every node moves 3 px right and node 0 moves 5 px up, so the shared nodes move too and
		// the common edge must be recomputed consistently after setNodes.
		for(Snake2DNode node : nodes)
			node.x += 3;
		nodes[0].y -= 5;
		snake.setNodes(nodes);
		List<Snake2DNode> first = new ArrayList<>(Arrays.asList(snake.getSubsnake(0).getSubdivisionPoints()));
		int shared = 0;
		for(int j = 0; j < snake.getSubsnake(1).getNumSubdivisionPoints(); j++)
		{
			// A non-null result means point j of subsnake 1 lies on the shared edge and must equal
			// that node, which is also one of subsnake 0's points.
			Snake2DNode correct = snake.getCorrectSubdivisionNode(1, j);
			if(correct != null)
			{
				shared++;
				assertEquals(correct, snake.getSubsnake(1).getSubdivisionPoints()[j]);
				assertTrue(first.contains(snake.getSubsnake(1).getSubdivisionPoints()[j]));
			}
		}
		// At level 2 each span has 4 points, so the 3 points strictly between the shared nodes are
		// the shared ones.
		assertEquals("the 3 inner points of the common edge at level 2", 3, shared);
		assertNull(snake.getCorrectSubdivisionNode(0, 1));
		// the global contour holds the common edge once
		assertEquals(2 * 3 * 4 - 2 - 3, snake.getSubdivisionPoints().length);
	}

	private static GlobalSnakeSD twoCellSnake(ImageLUTContainerSD luts, int intermediate)
	{
		GlobalSnakeInitializer initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.TWO_CELLS, GlobalSnakeSortingType.NONE);
		initializer.setSpecificSeeds(Arrays.asList(new Point2D.Double(40, 60), new Point2D.Double(80, 60)));
		return new GlobalSnakeSD(luts, new GlobalSnakeParametersSD(initializer.getInitialShapes(), 3, ESnakeTargetTypeSD.BRIGHT,
				BSplineBasisType.DESLAURIERSDUBUC, ESnakeEnergyTypeSD.RIDGE, GlobalSnakeEnergyTypeSD.REAL, 100, false, false, intermediate));
	}

	@Test
	public void otherSubsnakesRebuildAtTheGlobalLevelWithIntermediateSubdivision() throws Exception
	{
		ImageLUTContainerSD luts = luts(gridSequence(false), 0);
		// snake is the one rebuilt, twoCells is an untouched copy for comparison, and grid is a
		// reference four-cell snake.
		GlobalSnakeSD snake = twoCellSnake(luts, 1);
		GlobalSnakeSD twoCells = twoCellSnake(luts, 1);
		GlobalSnakeSD grid = gridGlobalSnake(luts, ESnakeTargetTypeSD.BRIGHT, 100, 1);
		snake.setSnakeParameters(gridGlobalSnake(luts, ESnakeTargetTypeSD.BRIGHT, 100, 1).getSnakeParameters());
		assertEquals(4, snake.getNumSubsnakes());
		// After switching to the grid parameters, the node count must match a snake built directly
		// from them.
		assertEquals(grid.getNodes().length, snake.getNodes().length);
		// and back: each rebuild subdivides from the global level again
		snake.setSnakeParameters(twoCellSnake(luts, 1).getSnakeParameters());
		// Back on the two-cell parameters, the counts must match twoCells, which was never
		// rebuilt.
		assertEquals(twoCells.getNodes().length, snake.getNodes().length);
		assertEquals(twoCells.getSubdivisionPoints().length, snake.getSubdivisionPoints().length);
	}

	@Test
	public void initialShapeAreaIsTheSignedAreaOfItsCurve()
	{
		Snake2DNode[] circle = new Snake2DNode[40];
		Snake2DNode[] reversed = new Snake2DNode[40];
		for(int k = 0; k < 40; k++)
		{
			double angle = 2 * Math.PI * k / 40;
			// The points run counterclockwise in standard axes on a circle of radius 30, starting
			// at (30, 0).
			circle[k] = new Snake2DNode(30 * Math.cos(angle), 30 * Math.sin(angle));
			// The same points in the reverse order.
			reversed[39 - k] = circle[k];
		}
		double area = new SubsnakeInitialShape(circle, new Point2D.Double()).getArea();
		// The 2% tolerance covers the gap between a curve through 40 points and the true circle
		// area of about 2827.
		assertEquals(Math.PI * 900, area, 0.02 * Math.PI * 900);
		// Reversing the order only flips the sign of the area.
		assertEquals(-area, new SubsnakeInitialShape(reversed, new Point2D.Double()).getArea(), 1e-6);
	}
}
