/*
 * Runs the plug-in on a 200x200 image of a bright ring and checks snake editing, deletion, copy
 * and paste, closing and optimizer stopping. Snakes are added as keepers to the plug-in's
 * per-sequence list, reached by reflection; mouse events go straight to the sequence's overlays
 * and keys to the plug-in's keyPressed handler. Results that arrive on other threads are polled by
 * waitFor with a 30 s limit. assertTransformed compares nodes with a scaling and rotation about a
 * centre followed by a translation, so a pure move, dilation or rotation is each checked by one
 * call.
 */
package plugins.big.bigsnake.keeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import icy.main.Icy;
import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.point.Point5D;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.roi.SnakeEditModeSD;
import plugins.big.bigsnake.snake.ESnakeParametersSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnake.snake.ESnakeSD;
import plugins.big.bigsnake.snake.GlobalSnakeInitializer;
import plugins.big.bigsnake.snake.GlobalSnakeParametersSD;
import plugins.big.bigsnake.snake.GlobalSnakeSD;
import plugins.big.bigsnake.snake.SubsnakeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis.BSplineBasisType;
import plugins.kernel.roi.roi2d.ROI2DPolygon;

/**
 * Editing (job 9), Delete (job 10), copy and paste (job 11) and closing (job 15) through the
 * plug-in on a viewed image, and the stopping rules of the optimizer.
 */
public class SnakeKeeperTest
{
	private Sequence sequence_;
	private SubdivSnakeGS plugin_;
	/**
	 * Lookup tables built by the test itself with sigma 2, separate from the plug-in's own
	 * containers.
	 */
	private ImageLUTContainerSD luts_;

	@Before
	public void openImageAndPlugin() throws Exception
	{
		// a bright ring of radius 25 about (100, 100)
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		for(int x = 0; x < 200; x++)
			for(int y = 0; y < 200; y++)
				image.getRaster().setSample(x, y, 0, Math.abs(Math.hypot(x - 100, y - 100) - 25) < 2 ? 255 : 0);
		sequence_ = new Sequence("ring", image);
		Icy.getMainInterface().addSequence(sequence_);
		plugin_ = new SubdivSnakeGS();
		plugin_.run();
		luts_ = new ImageLUTContainerSD(sequence_);
		luts_.setSigma(2);
		luts_.buildLUTs();
	}

	@After
	public void closeImage()
	{
		Icy.getMainInterface().closeSequence(sequence_);
	}

	@SuppressWarnings("unchecked")
	private KeepersListSD keepers()
	{
		try
		{
			Field field = SubdivSnakeGS.class.getDeclaredField("keepersListTable_");
			field.setAccessible(true);
			HashMap<Sequence, KeepersListSD> table = (HashMap<Sequence, KeepersListSD>) field.get(plugin_);
			// Creates the list when the plug-in has none yet, so snakes can be added before any
			// was created through the plug-in.
			if(!table.containsKey(sequence_))
				table.put(sequence_, new KeepersListSD());
			return table.get(sequence_);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Adds a keeper of the snake to the plug-in's list of the sequence, as the plug-in does. */
	private SnakeKeeperSD addSnake(ESnakeSD snake)
	{
		SnakeKeeperSD keeper = new SnakeKeeperSD(sequence_, snake, plugin_);
		keeper.setSnakeEditMode(SnakeEditModeSD.MOVE_SNAKE);
		keepers().addAndActivateKeeper(keeper);
		return keeper;
	}

	private ESnakeParametersSD parameters(int M, int life, boolean immortal)
	{
		// Only the node count, life and immortality vary; the other settings are fixed.
		return new ESnakeParametersSD(ESnakeTargetTypeSD.BRIGHT, M, 2, BSplineBasisType.DESLAURIERSDUBUC, 2,
				ESnakeEnergyTypeSD.RIDGE, 0, ESnakePriorShapeTypeSD.NONE, life, immortal, MultiresolutionTypeSD.MANUAL);
	}

	/** A subsnake on M nodes of a circle, the first at angle 0. */
	private SubsnakeSD circle(double cx, double cy, double r, int M, int life, boolean immortal)
	{
		Snake2DNode[] nodes = new Snake2DNode[M];
		for(int k = 0; k < M; k++)
			nodes[k] = new Snake2DNode(cx + r * Math.cos(2 * Math.PI * k / M), cy + r * Math.sin(2 * Math.PI * k / M));
		return new SubsnakeSD(luts_, parameters(M, life, immortal), nodes, null, 0);
	}

	private GlobalSnakeSD twoCells()
	{
		GlobalSnakeInitializer initializer = new GlobalSnakeInitializer(GlobalSnakeInitialization.TWO_CELLS, GlobalSnakeSortingType.NONE);
		// Seeds 20 pixels on each side of the ring's centre.
		initializer.setSpecificSeeds(Arrays.asList(new Point2D.Double(80, 100), new Point2D.Double(120, 100)));
		return new GlobalSnakeSD(luts_, new GlobalSnakeParametersSD(initializer.getInitialShapes(), 2, ESnakeTargetTypeSD.BRIGHT,
				BSplineBasisType.DESLAURIERSDUBUC, ESnakeEnergyTypeSD.RIDGE, GlobalSnakeEnergyTypeSD.SUM, 100, false, false, 0));
	}

	/** Hands a mouse event to the sequence's overlays in order until one consumes it, as a viewer does. */
	private void mouse(int id, double x, double y)
	{
		// The event holds the position truncated to int; the overlays get the exact position
		// through the Point5D and no canvas.
		MouseEvent e = new MouseEvent(new JPanel(), id, 0, 0, (int) x, (int) y, 1, false, MouseEvent.BUTTON1);
		Point5D.Double p = new Point5D.Double(x, y, 0, 0, 0);
		for(Overlay overlay : sequence_.getOverlays())
		{
			if(id == MouseEvent.MOUSE_CLICKED)
				overlay.mouseClick(e, p, null);
			else if(id == MouseEvent.MOUSE_PRESSED)
				overlay.mousePressed(e, p, null);
			else if(id == MouseEvent.MOUSE_DRAGGED)
				overlay.mouseDrag(e, p, null);
			else
				overlay.mouseReleased(e, p, null);
			if(e.isConsumed())
				return;
		}
	}

	private void drag(double x0, double y0, double x1, double y1)
	{
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
	}

	@SuppressWarnings("deprecation")
	private void key(int keyCode, boolean shortcut)
	{
		// The menu shortcut mask is Control or Command depending on the platform; the method is
		// deprecated, hence the warning suppression.
		int modifiers = shortcut ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : 0;
		plugin_.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The condition is checked once more after the deadline, so a late success still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Tells whether a progress notice with the given text is on screen. */
	private static boolean noticeShown(String text)
	{
		// A progress notice is a visible JWindow whose content pane holds a label with the notice
		// text.
		for(Window window : Window.getWindows())
			if(window instanceof JWindow && window.isVisible())
				for(Component c : ((JWindow) window).getContentPane().getComponents())
					if(c instanceof JLabel && text.equals(((JLabel) c).getText()))
						return true;
		return false;
	}

	/** Asserts that the keeper's nodes are the given ones scaled and rotated about (cx, cy), then translated. */
	private static void assertTransformed(Snake2DNode[] before, SnakeKeeperSD keeper, double cx, double cy, double scale, double angle, double tx, double ty)
	{
		Snake2DNode[] after = keeper.getNodesCopy();
		assertEquals(before.length, after.length);
		for(int k = 0; k < before.length; k++)
		{
			// Expected after = c + scale * R(angle) * (p - c) + t; with scale 1 and angle 0 the
			// centre drops out and only the translation remains.
			double dx = before[k].x - cx, dy = before[k].y - cy;
			assertEquals(cx + scale * (Math.cos(angle) * dx - Math.sin(angle) * dy) + tx, after[k].x, 1e-6);
			assertEquals(cy + scale * (Math.sin(angle) * dx + Math.cos(angle) * dy) + ty, after[k].y, 1e-6);
		}
	}

	@Test
	public void clickActivatesThenDragsMoveDilateRotateTheSnakeOrOneNodeAndArrowsShiftIt() throws Exception
	{
		SnakeKeeperSD a = addSnake(circle(60, 60, 20, 4, 100, false));
		SnakeKeeperSD b = addSnake(circle(140, 140, 20, 4, 100, false));
		Snake2DNode[] bNodes = b.getNodesCopy();
		// (65, 62) lies inside a, whose nodes span 40..80, and far from b.
		mouse(MouseEvent.MOUSE_CLICKED, 65, 62);
		assertSame(a, keepers().getActiveSnakeKeeper());

		Snake2DNode[] before = a.getNodesCopy();
		// A drag of (10, 5) in move mode translates the whole snake, moving its centroid from (60,
		// 60) to (70, 65).
		drag(65, 62, 75, 67);
		assertTransformed(before, a, 0, 0, 1, 0, 10, 5);
		// the centroid is now (70, 65); the mouse goes from 10 to 15 pixels away from it
		keepers().setSnakeEditMode(SnakeEditModeSD.DILATE_SNAKE);
		before = a.getNodesCopy();
		drag(80, 65, 85, 65);
		// Dilation factor is 15 / 10 = 1.5, the ratio of the mouse's distances from the centroid
		// at release and at press.
		assertTransformed(before, a, 70, 65, 1.5, 0, 0, 0);
		// a quarter turn of the mouse around the centroid
		keepers().setSnakeEditMode(SnakeEditModeSD.ROTATE_SNAKE);
		before = a.getNodesCopy();
		drag(80, 65, 70, 75);
		// The mouse vector about the centroid goes from (10, 0) to (0, 10), a turn of +pi/2.
		assertTransformed(before, a, 70, 65, 1, Math.PI / 2, 0, 0);
		// node 0 went from (90, 65) to (100, 65) to (70, 95): a press near it drags it alone
		before = a.getNodesCopy();
		// The press lands within about 1.4 pixels of node 0, so only that node moves, by (3, 5).
		drag(71, 94, 74, 99);
		before[0].x += 3;
		before[0].y += 5;
		assertTransformed(before, a, 0, 0, 1, 0, 0, 0);

		// Copied into a local so the lambda sees a fixed value.
		double x1 = before[1].x;
		key(KeyEvent.VK_RIGHT, false);
		// The arrow key's shift happens on another thread, so the test waits for node 1 to move.
		waitFor(() -> a.getNodesCopy()[1].x != x1);
		assertTransformed(before, a, 0, 0, 1, 0, 1, 0);
		// Only the active snake a moves, by one pixel to the right; b keeps its nodes.
		assertTransformed(bNodes, b, 0, 0, 1, 0, 0, 0);
	}

	@Test
	public void deleteAndBackspaceRemoveTheActiveSnake()
	{
		SnakeKeeperSD a = addSnake(circle(60, 60, 20, 4, 100, false));
		addSnake(circle(140, 140, 20, 4, 100, false));
		// Delete removes the active keeper, the last one added, and leaves none active.
		key(KeyEvent.VK_DELETE, false);
		assertEquals(Arrays.asList(a), keepers().getKeepers());
		assertNull(keepers().getActiveSnakeKeeper());
		// The remaining keeper keeps its one overlay on the sequence.
		assertEquals(1, sequence_.getOverlays().size());
		keepers().activateSnakeKeeper(a);
		key(KeyEvent.VK_BACK_SPACE, false);
		assertTrue(keepers().isEmpty());
		assertTrue(sequence_.getOverlays().isEmpty());
	}

	@Test
	public void eachPasteIsANewSubsnake20PixelsAwayAndAGlobalSnakeIsNotCopied() throws Exception
	{
		SnakeKeeperSD source = addSnake(circle(60, 60, 20, 5, 100, false));
		Snake2DNode[] original = source.getNodesCopy();
		key(KeyEvent.VK_C, true);
		key(KeyEvent.VK_V, true);
		waitFor(() -> keepers().getNumKeepers() == 2);
		key(KeyEvent.VK_V, true);
		waitFor(() -> keepers().getNumKeepers() == 3);
		// each paste ends normally and closes its progress notice
		SwingUtilities.invokeAndWait(() -> { });
		waitFor(() -> !noticeShown("Pasting a snake"));
		List<SnakeKeeperSD> pasted = keepers().getKeepers().subList(1, 3);
		assertSame(pasted.get(1), keepers().getActiveSnakeKeeper());
		for(SnakeKeeperSD keeper : pasted)
		{
			assertTrue(keeper.snake_ instanceof SubsnakeSD);
			// Both pastes sit 20 pixels right of and below the original, not of each other.
			assertTransformed(original, keeper, 0, 0, 1, 0, 20, 20);
		}
		pasted.get(0).shiftSnake(5, 0);
		// Shifting the first paste leaves the second and the source unmoved, so each has its own
		// nodes.
		assertTransformed(original, pasted.get(1), 0, 0, 1, 0, 20, 20);
		assertTransformed(original, source, 0, 0, 1, 0, 0, 0);

		addSnake(twoCells());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// The global snake is the active one now, so the copy is refused with the printed
			// message.
			key(KeyEvent.VK_C, true);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Copy operation not supported for a GlobalSnake"));
	}

	@Test
	public void closingTurnsEverySnakeIntoPolygonROIsOnePerSubsnake()
	{
		ESnakeSD subsnake = addSnake(circle(60, 60, 20, 4, 100, false)).snake_;
		GlobalSnakeSD global = twoCells();
		addSnake(global);
		// Contours at scale 0 are read before closing, in the order the ROIs are expected: the
		// lone subsnake, then the global snake's subsnakes in order.
		List<Snake2DScale> contours = Arrays.asList(subsnake.getScales()[0], global.getSubsnake(0).getScales()[0], global.getSubsnake(1).getScales()[0]);
		// Closing turns every snake into one polygon ROI per subsnake and removes every overlay.
		plugin_.terminatePlugin();
		List<ROI2DPolygon> rois = sequence_.getROIs(ROI2DPolygon.class);
		assertEquals(3, rois.size());
		for(int i = 0; i < 3; i++)
		{
			List<Point2D> points = rois.get(i).getPoints();
			assertEquals(contours.get(i).npoints, points.size());
			for(int j = 0; j < points.size(); j++)
				assertEquals(new Point2D.Double(contours.get(i).xpoints[j], contours.get(i).ypoints[j]), points.get(j));
		}
		assertTrue(sequence_.getOverlays().isEmpty());
	}

	/** Tells whether no move of a node by the optimizer's smallest step lowers the energy; keeps the nodes. */
	private static boolean converged(SnakeKeeperSD keeper)
	{
		ESnakeSD snake = keeper.snake_;
		Snake2DNode[] converged = keeper.getNodesCopy();
		double energy = snake.energy();
		boolean lower = false;
		for(int k = 0; k < converged.length; k++)
			for(double[] move : new double[][] { { 0.25, 0 }, { -0.25, 0 }, { 0, 0.25 }, { 0, -0.25 } })
			{
				// Each trial starts from a fresh copy so only one node differs by 0.25 pixels.
				Snake2DNode[] nodes = keeper.getNodesCopy();
				nodes[k].x += move[0];
				nodes[k].y += move[1];
				snake.setNodes(nodes);
				lower |= snake.energy() < energy;
				// Restores the nodes after each trial, so the snake ends as it started.
				snake.setNodes(converged);
			}
		return !lower;
	}

	@Test
	public void optimizationStopsWhenLifeIsSpentOrWhenImmortalAtConvergence() throws Exception
	{
		// Eight nodes of radius 18 inside the ring of radius 25, so 25 iterations of life are not
		// enough to reach it.
		SnakeKeeperSD mortal = new SnakeKeeperSD(sequence_, circle(100, 100, 18, 8, 25, false), plugin_);
		mortal.startOptimization();
		waitFor(() -> !mortal.getIsOptimizing());
		assertFalse("life spent", mortal.snake_.isAlive());
		assertFalse("stopped before convergence", converged(mortal));

		// a life of 1 does not stop an immortal snake
		SnakeKeeperSD immortal = new SnakeKeeperSD(sequence_, circle(100, 100, 18, 8, 1, true), plugin_);
		double start = immortal.snake_.energy();
		immortal.startOptimization();
		waitFor(() -> !immortal.getIsOptimizing());
		assertTrue(immortal.snake_.isAlive());
		assertTrue(immortal.snake_.energy() < start);
		assertTrue(converged(immortal));
	}
}
