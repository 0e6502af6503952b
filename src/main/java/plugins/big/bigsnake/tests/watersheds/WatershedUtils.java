package plugins.big.bigsnake.tests.watersheds;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import plugins.big.bigsnake.utils.ImageUtils;

public class WatershedUtils {

	/**
	 * Find the binary mask in the provided mask list corresponding to the provided watershed region.
	 * @param maskList
	 * @param binaryRegion
	 * @param seedImage
	 * @return
	 */
	public static double[][] findCorrespondingJaccardMask(List<double[][]> maskList, double[][] binaryRegion,double[][] seedImage) {

		// Width and height come from the seed image, so every mask and the region must be at least
		// that size and indexed [x][y] the same way.
		int width = seedImage.length;
		int height = seedImage[0].length;

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {

				boolean pixelIsSeed = seedImage[i][j] > 0; // True if seed pixel found

				if (pixelIsSeed) {
					
					// Seeds are scanned x-major. The first mask in list order that covers a seed
					// pixel also inside the region wins, so reordering the list can change the
					// result.
					for(double [][] binaryMask : maskList) {
						
						boolean pixelIsInMask = binaryMask[i][j] > 0;
						boolean pixelIsInRegion = binaryRegion[i][j] > 0;
						
						if (pixelIsInMask && pixelIsInRegion)
							return binaryMask;
						
					}

				}

			} // for j
		} // for i
		
		System.err.println("No corresponding Jaccard mask for provided watershed region");
		// This is also reached when the list is empty or the image has no seed pixel.
		return null;

	}

	/**
	 * Count the number of cells found in the mask outputted by the watershed algorithm and return
	 * each separate element in the image as a new image (drawn with pixels of value 1). <br>
	 * Can exclude a positive color value from the analysis.
	 * Return the resulting image in an array sorted according to their color (ascending)
	 * if colorSort is true.
	 * @param watershedResult
	 * @param colorToExclude set to {@code -1} to keep all colors
	 * @param colorSort
	 * @return
	 */
	public static ImageProcessor[] separateCells(ImageProcessor watershedResult,
			double colorToExclude, boolean colorSort) {

		double[] pixels = ImageUtils.extractPixelsFromProcessor(watershedResult);
		int size = pixels.length;

		// The region order fixes the output order: first appearance in the image, or ascending
		// color when sorting.
		List<Double> colorValues = getRegionValues(pixels, colorToExclude, colorSort);
		
		int numRegions = colorValues.size();
		List<float[]> regionImagePixelsList = new ArrayList<>();

		// Allocate memory for each region
		for(int i=0; i<numRegions; i++) {
			float[] newImagePixels = new float[size];
			Arrays.fill(newImagePixels, 0);
			regionImagePixelsList.add(newImagePixels);
		}

		// Set corresponding pixel to 1 to segment only the current region
		for(int i=0; i<size; i++) {

			// This is an exact double match through Double.equals, so the pixel must equal a
			// listed color bit for bit. The excluded color is not listed and yields -1.
			int colorIdx = colorValues.indexOf(pixels[i]);

			// Add current pixel to the corresponding region image
			if(colorIdx > -1) {
				regionImagePixelsList.get(colorIdx)[i] = 1;
			}

		} // pixel

		// Create our result images
		ImageProcessor[] resultCells = new ImageProcessor[numRegions];

		for(int i=0; i<numRegions; i++) {

			ImageProcessor ip = watershedResult.createProcessor(
					watershedResult.getWidth(), watershedResult.getHeight());
			// Copied through a FloatProcessor, so that the processor keeps its own pixel type.
			ip.setPixels(0, new FloatProcessor(ip.getWidth(), ip.getHeight(), regionImagePixelsList.get(i)));
			// Pixels are only 0 or 1, so rescaling makes the region visible.
			ip.resetMinAndMax(); // avoid bad display
			resultCells[i] = ip;

		}

		return resultCells;

	}


	/**
	 * Retrieve the list of unique color values droped off from the watershed 
	 * region image.
	 * @param pixels
	 * @param colorToExclude
	 * @param sort
	 * @return
	 */
	public static List<Double> getRegionValues(double [] pixels, double colorToExclude, boolean sort) {
		
		List<Double> regionColorValues = new ArrayList<>();

		for(int i=0; i<pixels.length; i++) {

			double pix = pixels[i];
			
			boolean excluded = false; // check if current pixel excluded
			
			// Only a positive color can be excluded. Passing 0 or any negative value keeps every
			// color, including a 0 background.
			if(colorToExclude > 0) {
				excluded = pix == colorToExclude;
			}
			
			// contains uses Double.equals, so 0.0 and -0.0 count as two colors and all NaN pixels
			// as one.
			if(!regionColorValues.contains(pix) && !excluded)
				regionColorValues.add(pix);

		} // pixel

		if(sort)
			Collections.sort(regionColorValues);
		
		return regionColorValues;
		
	}
	
	
}
