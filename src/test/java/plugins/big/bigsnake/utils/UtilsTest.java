/*
 * Checks that FileUtils lists files by extension and splits off the last extension, using a
 * temporary folder. Also checks that ImageUtils turns masks and 1D pixel arrays into double arrays
 * indexed [x][y].
 */
package plugins.big.bigsnake.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.process.ByteProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 18: FileUtils and ImageUtils.
 */
public class UtilsTest
{
	@Rule
	public TemporaryFolder folder_ = new TemporaryFolder();

	@Test
	public void listsAndSplitsFilenames() throws Exception
	{
		for(String name : new String[] {"a.png", "b.jpg", "c.tif", "d.PNG"})
			folder_.newFile(name);
		String dir = folder_.getRoot().getPath();
		// A null filter keeps only png and jpg, matched case-sensitively, so c.tif and d.PNG are
		// left out. The result is sorted because listing order is not fixed.
		String[] defaults = FileUtils.getAllFilenamesInDirectory(dir, null);
		Arrays.sort(defaults);
		assertArrayEquals(new String[] {"a.png", "b.jpg"}, defaults);
		assertArrayEquals(new String[] {"c.tif"}, FileUtils.getAllFilenamesInDirectory(dir, new String[] {"tif"}));
		// A missing directory gives null, not an empty array.
		assertNull(FileUtils.getAllFilenamesInDirectory(new File(dir, "none").getPath(), null));
		// Only the last extension is split off: f.tar.gz becomes f.tar and .gz.
		assertArrayEquals(new String[] {new File(dir, "f.tar").getPath(), ".gz"},
				FileUtils.removeAndGetExtension(new File(dir, "f.tar.gz").getPath()));
		// A name starting with a dot has no extension.
		assertArrayEquals(new String[] {dir + "/.config", ""}, FileUtils.removeAndGetExtension(dir + "/.config"));
		assertArrayEquals(new String[] {dir, ""}, FileUtils.removeAndGetExtension(dir));
	}

	@Test
	public void readsZeroTo255MaskAsBinary() throws Exception
	{
		BufferedImage mask = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		mask.getRaster().setSample(1, 0, 0, 255);
		mask.getRaster().setSample(2, 1, 0, 255);
		File file = new File(folder_.getRoot(), "mask.png");
		ImageIO.write(mask, "png", file);
		// true maps 255 to 1, and the result is indexed [x][y], so pixels[1] holds column x = 1.
		double[][] pixels = ImageUtils.getPixelsFromPath(file.getPath(), true);
		assertArrayEquals(new double[] {0, 0}, pixels[0], 0);
		assertArrayEquals(new double[] {1, 0}, pixels[1], 0);
		assertArrayEquals(new double[] {0, 1}, pixels[2], 0);
	}

	@Test
	public void convertsOneDimensionalPixels()
	{
		// Indexed [x][y]; enforceBinary clips below 0 and above 1 only
		double[][] clipped = ImageUtils.convert1DTo2DImage(new float[] {-1f, 0.5f, 2f, 1f}, 2, 2, true);
		assertArrayEquals(new double[] {0, 1}, clipped[0], 0);
		assertArrayEquals(new double[] {0.5, 1}, clipped[1], 0);
		// An int array is not converted and gives null.
		assertNull(ImageUtils.convert1DTo2DImage(new int[4], 2, 2, true));
		// A 0/255 byte mask, as a ByteProcessor holds it, reads unsigned
		byte[] mask = {0, (byte) 255, (byte) 255, 0};
		assertArrayEquals(new double[] {0, 1}, ImageUtils.convert1DTo2DImage(mask, 2, 2, true)[0], 0);
		// Without enforceBinary the 255 stays 255.
		assertArrayEquals(new double[] {255, 0}, ImageUtils.convert1DTo2DImage(mask, 2, 2, false)[1], 0);
		// Bytes of a processor are read unsigned
		assertEquals(200, ImageUtils.extractPixelsFromProcessor(new ByteProcessor(1, 1, new byte[] {(byte) 200}))[0], 0);
	}
}
