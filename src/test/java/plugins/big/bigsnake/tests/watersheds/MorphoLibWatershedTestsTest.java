/*
 * Runs the MorphoLibWatershedTests batch program end to end on synthetic 64x64 PNGs written under
 * a fixed WORKING_DIR, and also checks WatershedUtils.separateCells directly. The embryo has three
 * vertical cells separated by membranes at x 24 and 40 inside a frame at 8 and 55; cell() and
 * membrane() describe it, and write() paints an image from a grey function of (x, y). Tests that
 * touch WORKING_DIR call claimWorkingDir first. It skips the test when the folder already exists
 * and records the topmost missing folder, which deleteCreated removes afterwards.
 */
package plugins.big.bigsnake.tests.watersheds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Job 17: the watershed batch program on a folder laid out at its WORKING_DIR, and the cell
 * separation it relies on.
 */
public class MorphoLibWatershedTestsTest
{
	private static final File WORKING_DIR = new File("/Users/user/Documents/workspace/ssnakebig/test_images/ideal_emb1_z36_t22");

	/** Topmost folder this test created, deleted afterwards. */
	private File createdRoot_ = null;

	/** Skips the test unless WORKING_DIR is absent; notes what the test will create. */
	private void claimWorkingDir()
	{
		Assume.assumeFalse("WORKING_DIR exists already, left untouched", WORKING_DIR.exists());
		createdRoot_ = WORKING_DIR;
		// The loop climbs until the parent exists, so createdRoot_ is the highest folder that
		// mkdirs will create.
		while(!createdRoot_.getParentFile().exists())
			createdRoot_ = createdRoot_.getParentFile();
	}

	@After
	public void deleteCreated() throws Exception
	{
		if(createdRoot_ != null && createdRoot_.exists())
			Files.walk(createdRoot_.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
	}

	/** Cell (1 to 3) at (x, y), 0 on the membranes and outside the embryo. */
	private static int cell(int x, int y)
	{
		// For example, cell(30, 30) is 2, while cell(24, 30) and cell(8, 30) are 0.
		if(x <= 8 || x >= 55 || y <= 8 || y >= 55 || x == 24 || x == 40)
			return 0;
		return (x < 24) ? 1 : (x < 40) ? 2 : 3;
	}

	private static boolean membrane(int x, int y)
	{
		// Membrane pixels are the rectangle outline at 8 and 55 plus the two inner columns at x 24
		// and 40.
		return x >= 8 && x <= 55 && y >= 8 && y <= 55 && cell(x, y) == 0;
	}

	private static void write(String path, IntBinaryOperator grey) throws Exception
	{
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		for(int x = 0; x < 64; x++)
			for(int y = 0; y < 64; y++)
				image.getRaster().setSample(x, y, 0, grey.applyAsInt(x, y));
		File file = new File(WORKING_DIR, path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	@Test
	public void batchWritesCellsAndJaccardCsv() throws Exception
	{
		claimWorkingDir();
		// mkdirs returns true only when it created the folder, so a failure skips the test instead
		// of writing elsewhere.
		Assume.assumeTrue("cannot create WORKING_DIR", WORKING_DIR.mkdirs());
		write("basetest_attenuation/emb_a.png", (x, y) -> membrane(x, y) ? 200 : 40);
		// Membrane brightness falls with y, from 204 at y 8 to 110 at y 55, over a background
		// varying slightly from 20.
		write("basetest_attenuation/emb_b.png", (x, y) -> membrane(x, y) ? 220 - 2 * y : 20 + (x * y) % 7);
		// Each marker is a 3x3 block around (16 × cell, 32) with grey 60 × cell, giving 60, 120
		// and 180 for cells 1 to 3, plus a 3x3 block of 255 in the top-left corner.
		write("Watersheds/seeds/watershed_markers_pixGreys.png", (x, y) -> (x < 3 && y < 3) ? 255
				: (Math.abs(y - 32) <= 1 && Math.abs(x - 16 * cell(x, y)) <= 1) ? 60 * cell(x, y) : 0);
		for(int c = 1; c <= 3; c++)
		{
			final int k = c;
			// Masks are numbered in reverse: cell 1 goes to mask3.png and cell 3 to mask1.png.
			write("masks/mask" + (4 - c) + ".png", (x, y) -> cell(x, y) == k ? 255 : 0);
		}
		write("components/membrane.png", (x, y) -> membrane(x, y) ? 255 : 0);
		// an image of another size than the markers, read first, is skipped
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY), "png", new File(WORKING_DIR, "basetest_attenuation/emb_0.png"));
		File results = new File(WORKING_DIR, "Watersheds/results");
		results.mkdirs();

		// Called with no arguments, main works on the fixed WORKING_DIR.
		MorphoLibWatershedTests.main(new String[0]);

		assertTrue(new File(results, "wshedtest_c3.png").isFile());
		// Only the prefix is fixed, so the file is found by its name's start.
		File[] csv = results.listFiles((d, n) -> n.startsWith("jacc_basetest_attenuation_"));
		assertEquals(1, csv.length);
		List<String> lines = Files.readAllLines(csv[0].toPath());
		// A header plus one row each for emb_a and emb_b; the 32x32 image adds no row.
		assertEquals(3, lines.size());
		assertEquals("Filename,Average,Std dev,Subsnake 0,Subsnake 1,Subsnake 2,Runtime [s]", lines.get(0));
		for(int r = 1; r <= 2; r++)
		{
			String[] row = lines.get(r).split(",");
			assertEquals(r == 1 ? "emb_a.png" : "emb_b.png", row[0]);
			// Fields 3 to 5 are the three per-cell Jaccard indices, each required to exceed 0.95.
			for(int i = 3; i < 6; i++)
				assertTrue(lines.get(r), Double.parseDouble(row[i]) > 0.95);
		}
	}

	@Test(expected = NullPointerException.class)
	public void missingFolderFails() throws Exception
	{
		claimWorkingDir();
		// With the folder absent, main fails with NullPointerException, and deleteCreated finds
		// nothing to remove.
		MorphoLibWatershedTests.main(new String[0]);
	}

	@Test
	public void separateCellsExcludesColourAndSorts()
	{
		// A 3x2 label image: 5 2 255 on the first row, 2 0 5 on the second.
		ImageProcessor labels = new FloatProcessor(3, 2, new float[] {5, 2, 255, 2, 0, 5});
		ImageProcessor[] sorted = WatershedUtils.separateCells(labels, 255, true);
		assertEquals(3, sorted.length);
		// Sorted by label value with 255 excluded gives cells 0, 2 and 5, each a 0/1 image; label
		// 0 still counts as a cell.
		assertArrayEquals(new float[] {0, 0, 0, 0, 1, 0}, (float[]) sorted[0].getPixels(), 0f);
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1}, (float[]) sorted[2].getPixels(), 0f);
		// Unsorted: order of first appearance; a non-positive colour excludes nothing
		ImageProcessor[] all = WatershedUtils.separateCells(labels, 0, false);
		assertEquals(4, all.length);
		// Order of first appearance is 5, 2, 255, 0, so the third cell is the 255 pixel.
		assertArrayEquals(new float[] {0, 0, 1, 0, 0, 0}, (float[]) all[2].getPixels(), 0f);
		// byte labels give byte cells
		ImageProcessor[] bytes = WatershedUtils.separateCells(new ByteProcessor(3, 2, new byte[] {5, 2, (byte) 255, 2, 0, 5}), 255, true);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1}, (byte[]) bytes[2].getPixels());
	}
}
