package plugins.big.bigsnake.tests.nogui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 18: the separable 3D filters on one slice and on a volume.
 */
public class FiltersTest
{
	@Test
	public void logOfBrightBlobPeaksPositiveAtItsCentre()
	{
		// One slice: the z passes work on lines of length 1
		double[] slice = new double[32 * 32];
		for(int i = 0; i < slice.length; i++)
			slice[i] = 100 * Math.exp(-(Math.pow(i % 32 - 12, 2) + Math.pow(i / 32 - 20, 2)) / 18.0);
		double[] out = new LoG_noGUI(new double[][] {slice}, 32, 32, 1, 3.0).filter()[0];
		int max = 0;
		for(int i = 0; i < out.length; i++)
			if(out[i] > out[max])
				max = i;
		assertEquals(12 + 20 * 32, max);
		assertTrue(out[max] > 0);
	}

	@Test
	public void gradientOfRampFollowsItsAxis()
	{
		// Ramp of slope 2 along z in an 8x8x16 volume
		double[][] volume = new double[16][64];
		for(int z = 0; z < 16; z++)
			java.util.Arrays.fill(volume[z], 2.0 * z);
		Gradient3D_noGUI gradient = new Gradient3D_noGUI(volume, 8, 8, 16, 1.0);
		double[][] magnitude = gradient.filter();
		int centre = 4 + 4 * 8;
		assertEquals(2.0, gradient.getOutPutZ()[8][centre], 0.02);
		assertEquals(0.0, gradient.getOutPutX()[8][centre], 1e-9);
		assertEquals(0.0, gradient.getOutPutY()[8][centre], 1e-9);
		assertEquals(4.0, magnitude[8][centre], 0.1);
	}
}
