/*
 * Builds a 200x200 synthetic embryo of four square cells split by 3-pixel membranes, opens it in
 * Icy and drives the plug-in through its private buttons, reached by reflection. Each click waits
 * until the plug-in's worker list is empty, so every later assertion sees the finished result. The
 * automatic Jaccard measurement reads mask and membrane images from fixed folders; writeMasks
 * creates them only when it also creates their top folder, which cleanUp then deletes. Printed
 * messages are captured by swapping System.out, which is restored in a finally block.
 */
package plugins.big.bigsnake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.jaccard.JaccardIndexMode;
import plugins.big.bigsnake.jaccard.JaccardSubsnakeStatistics;
import plugins.big.bigsnake.keeper.KeepersListSD;
import plugins.big.bigsnake.keeper.SnakeKeeperSD;
import plugins.big.bigsnake.snake.ESnakeParametersSD;
import plugins.big.bigsnake.snake.GlobalSnakeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnake.snake.SubsnakeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis.BSplineBasisType;
import plugins.kernel.roi.roi2d.ROI2DPoint;

/**
 * The plug-in's buttons on a synthetic embryo of four cells: the creation of a GlobalSnake from
 * the nuclei (job 5 and the detection's error path), Decompose (job 8) and the Jaccard index over
 * the subsnakes against one 0/255 mask per cell (job 12).
 */
public class PluginPipelineTest
{
	/**
	 * Folder of the per-cell masks, which writeMasks names mask0.png to mask3.png in the same
	 * order as CENTRES.
	 */
	private static final String MASK_DIR = "/Users/example/AAAtemp/ideal_emb1_z36_t22/masks/";
	/**
	 * Membrane image written from image(-2); deleting it makes the Jaccard measurement count every
	 * pixel.
	 */
	private static final String MEMBRANE = "/Users/example/Documents/workspace/ssnakebig/test_images/ideal_emb1_z36_t22/components/membrane.png";
	/**
	 * Cell centres; each cell spans 40 pixels on each side, e.g. cell 0 covers 20..100 in x and y,
	 * so its edges fall on the membrane lines at 20, 100 and 180.
	 */
	private static final int[][] CENTRES = { { 60, 60 }, { 140, 60 }, { 60, 140 }, { 140, 140 } };

	/**
	 * Top folder this test created for the masks, deleted recursively in cleanUp; it stays null
	 * when the folders already existed, so nothing that existed before the test is removed.
	 */
	private File created_ = null;
	private Sequence sequence_;
	private SubdivSnakeGS plugin_;

	/** Membranes of 3 pixels around and between four 80x80 cells. */
	private static boolean membrane(int x, int y)
	{
		// The box 19..181 trims the lines to the embryo; each line is 3 pixels wide (|d| <= 1),
		// e.g. (100, 50) is membrane but (100, 190) is not.
		boolean inBox = x >= 19 && x <= 181 && y >= 19 && y <= 181;
		return inBox && (Math.abs(x - 100) <= 1 || Math.abs(y - 100) <= 1 || Math.abs(x - 20) <= 1
				|| Math.abs(x - 180) <= 1 || Math.abs(y - 20) <= 1 || Math.abs(y - 180) <= 1);
	}

	/**
	 * Cell -1 gives the image shown to the plug-in (membrane 230 on background 20), -2 the 0/255
	 * membrane image, and 0..3 the 0/255 mask of one cell, e.g. cell 0 is 255 for x and y in
	 * 22..98 after its membrane pixels are removed.
	 */
	private static BufferedImage image(int cell)
	{
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		for(int x = 0; x < 200; x++)
			for(int y = 0; y < 200; y++)
			{
				int v;
				if(cell < 0)
					v = membrane(x, y) ? (cell == -1 ? 230 : 255) : (cell == -1 ? 20 : 0);
				else
					v = (Math.abs(x - CENTRES[cell][0]) <= 40 && Math.abs(y - CENTRES[cell][1]) <= 40 && !membrane(x, y)) ? 255 : 0;
				// Band 0 is the only band of a TYPE_BYTE_GRAY raster.
				image.getRaster().setSample(x, y, 0, v);
			}
		return image;
	}

	@Before
	public void openImage() throws Exception
	{
		sequence_ = new Sequence("embryo", image(-1));
		Icy.getMainInterface().addSequence(sequence_);
		plugin_ = new SubdivSnakeGS();
		// run opens the plug-in's frame and panes, which the reflective lookups below read.
		plugin_.run();
		JComboBox<?> mode = (JComboBox<?>) field(field(plugin_, "nucleiDetectionSettingsPane_"), "modeComboBox_");
		// Second entry of the detection mode box, the manual mode that detect relies on to take
		// nuclei from point ROIs.
		mode.setSelectedIndex(1);
	}

	/** Places the nuclei by hand (manual mode) and runs the detection. */
	private void detect(int[]... nuclei) throws Exception
	{
		// Points accumulate on the sequence, so a later detect call detects the earlier nuclei
		// again together with the new ones.
		for(int[] nucleus : nuclei)
			sequence_.addROI(new ROI2DPoint(nucleus[0], nucleus[1]));
		click("runNucleiDetectionButton_");
	}

	/** Writes the masks of the four cells and the membrane image where the Jaccard code reads them. */
	private void writeMasks() throws Exception
	{
		// created_ is set only when the test will make the top folder itself; where the folder
		// already exists the test is skipped rather than writing into it.
		File users = new File("/Users");
		if(!users.exists())
			created_ = users;
		else if(!new File("/Users/example").exists())
			created_ = new File("/Users/example");
		assumeTrue("the mask folders must be ours to write", created_ != null);
		new File(MASK_DIR).mkdirs();
		new File(MEMBRANE).getParentFile().mkdirs();
		// Skips instead of failing when mkdirs could not create the folder, for example without
		// write access at the file system root.
		assumeTrue(new File(MASK_DIR).isDirectory());
		ImageIO.write(image(-2), "png", new File(MEMBRANE));
		for(int cell = 0; cell < 4; cell++)
			ImageIO.write(image(cell), "png", new File(MASK_DIR, "mask" + cell + ".png"));
	}

	@After
	public void cleanUp() throws Exception
	{
		if(sequence_ != null)
			Icy.getMainInterface().closeSequence(sequence_);
		// Reverse order lists a folder's contents before the folder, because a path sorts after
		// its prefix, so each folder is empty when deleted.
		if(created_ != null && created_.exists())
			Files.walk(created_.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	private Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Clicks a button of the plug-in and waits for the workers it started. */
	private void click(String button) throws Exception
	{
		((JButton) field(plugin_, button)).doClick();
		waitForWorkers();
	}

	private void waitForWorkers() throws Exception
	{
		// Polls the plug-in's list of running worker threads every 20 ms for up to 60 s; the
		// assertion turns a hang into a failure.
		List<?> threads = (List<?>) field(plugin_, "threadList_");
		long end = System.currentTimeMillis() + 60000;
		while(!threads.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(threads.isEmpty());
	}

	private KeepersListSD keepers() throws Exception
	{
		// keepersListTable_ maps each sequence to its keepers list; the result is null while no
		// snake has been created on this sequence.
		return (KeepersListSD) ((Map<?, ?>) field(plugin_, "keepersListTable_")).get(sequence_);
	}

	@Test
	public void oneNucleusGivesNoSnakeAndTwoAlignedGiveTwoCells() throws Exception
	{
		detect(CENTRES[0]);
		click("createGlobalSnakeButton_");
		// A single nucleus makes no keepers list at all.
		assertTrue(keepers() == null);
		detect(CENTRES[1]);
		click("createGlobalSnakeButton_");
		GlobalSnakeSD snake = (GlobalSnakeSD) keepers().getActiveSnakeKeeper().snake_;
		assertEquals(2, snake.getNumSubsnakes());
		// Two nuclei in a row give two subsnakes whose shared edge uses two of the four nodes.
		assertEquals("two triangles sharing two nodes", 4, snake.getNodes().length);
	}

	@Test
	public void noImageIsAnnounced() throws Exception
	{
		// With the sequence closed, the detection has no image and prints the message checked
		// below.
		Icy.getMainInterface().closeSequence(sequence_);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			click("runNucleiDetectionButton_");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("No image detected. Please, open an image first."));
	}

	@Test
	public void decomposedOptimizedSubsnakesMatchTheirMasks() throws Exception
	{
		writeMasks();
		detect(CENTRES);
		click("createGlobalSnakeButton_");
		click("optimizeSnakeButton_");
		JMenuItem automatic = (JMenuItem) field(field(plugin_, "plugInMainFrame_"), "jaccardAutomaticMenuItem_");
		assertFalse(automatic.isEnabled());
		click("decomposeGlobalSnakeButton_");

		// job 8: one keeper per subsnake, and the Jaccard items enabled
		assertEquals(4, keepers().getNumKeepers());
		for(SnakeKeeperSD keeper : keepers().getKeepers())
			assertTrue(keeper.snake_ instanceof SubsnakeSD);
		assertTrue(automatic.isEnabled());

		// job 12: one index per subsnake against the masks of the default folder, printed
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// The automatic mode picks each subsnake's mask from the default folder.
			plugin_.measureJaccardOverSubsnakes(false, JaccardIndexMode.AUTOMATIC);
			waitForWorkers();
		}
		finally
		{
			System.setOut(out);
		}
		// Captures the number printed after "Subsnake <digit> :"; one digit suffices for four
		// subsnakes.
		Matcher matcher = Pattern.compile("Jaccard index for Subsnake \\d : ([0-9.]+)").matcher(printed.toString());
		List<Double> indices = new ArrayList<>();
		while(matcher.find())
			indices.add(Double.parseDouble(matcher.group(1)));
		// Passing the captured output as message shows what was printed when fewer indices appear.
		assertEquals(printed.toString(), 4, indices.size());
		for(double index : indices)
			assertTrue(indices.toString(), index > 0.9);
		assertTrue(printed.toString().contains("Averaged Jaccard index"));
	}

	@Test
	public void missingMasksOrMembraneAndStrayPositions() throws Exception
	{
		writeMasks();
		// With one of the four masks missing, the run produces no index at all.
		new File(MASK_DIR, "mask3.png").delete();
		ImageLUTContainerSD luts = new ImageLUTContainerSD(sequence_);
		luts.buildLUTs();
		List<SubsnakeSD> subsnakes = new ArrayList<>();
		List<Point2D.Double> seeds = new ArrayList<>();
		for(int cell = 0; cell < 4; cell++)
		{
			double x = CENTRES[cell][0], y = CENTRES[cell][1];
			// A 60x60 square about each centre, inside its cell's mask (e.g. 30..90 against 22..98
			// for cell 0).
			Snake2DNode[] square = { new Snake2DNode(x - 30, y - 30), new Snake2DNode(x + 30, y - 30),
					new Snake2DNode(x + 30, y + 30), new Snake2DNode(x - 30, y + 30) };
			subsnakes.add(new SubsnakeSD(luts, new ESnakeParametersSD(ESnakeTargetTypeSD.BRIGHT, 4, 2,
					BSplineBasisType.DESLAURIERSDUBUC, 2, ESnakeEnergyTypeSD.RIDGE, 0, ESnakePriorShapeTypeSD.NONE,
					10, false, MultiresolutionTypeSD.MANUAL), square, null, cell));
			// Seeds are the cell centres, in the same order as the subsnakes.
			seeds.add(new Point2D.Double(x, y));
		}
		JaccardSubsnakeStatistics statistics = new JaccardSubsnakeStatistics(subsnakes, seeds);
		statistics.run(false, JaccardIndexMode.AUTOMATIC);
		assertTrue(statistics.getAllIndices().isEmpty());
		// with the fourth mask back, every subsnake gets its index
		ImageIO.write(image(3), "png", new File(MASK_DIR, "mask3.png"));
		statistics = new JaccardSubsnakeStatistics(subsnakes, seeds);
		statistics.run(false, JaccardIndexMode.AUTOMATIC);
		assertEquals(4, statistics.getAllIndices().size());
		// without the membrane image, every pixel counts
		new File(MEMBRANE).delete();
		statistics = new JaccardSubsnakeStatistics(subsnakes, seeds);
		statistics.run(false, JaccardIndexMode.AUTOMATIC);
		assertEquals(4, statistics.getAllIndices().size());
		// a position outside every mask stops the run there
		seeds.set(3, new Point2D.Double(5, 5));
		statistics = new JaccardSubsnakeStatistics(subsnakes, seeds);
		statistics.run(false, JaccardIndexMode.AUTOMATIC);
		assertEquals(3, statistics.getAllIndices().size());
	}
}
