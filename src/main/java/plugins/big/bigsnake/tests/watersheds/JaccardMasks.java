package plugins.big.bigsnake.tests.watersheds;

import ij.ImagePlus;
import ij.io.Opener;

public class JaccardMasks {

	// MASK_ is the input mask, binSeg_ is the current segmentation
	private double[][] mask_ = null ; 
	private double[][] binSeg_ = null ;

	/** Constructor */
	public JaccardMasks(final double[][] binSeg, final double[][] mask) {
		// Set up mask and current binary segmentation
		binSeg_ = binSeg ;
		mask_ = mask;
		
	}

	/** Run Computation of jaccard index between current segmentation and ground truth**/
	public double run() {
		double jacc = computeJaccard(binSeg_,mask_) ;
		System.out.println("jaccard index = " + jacc) ;
		return jacc ;
	}

	/** Compute the Jaccard index between two images, ignoring the membrane boundary pixels */
	public static double computeJaccard(final double[][] binSeg, final double[][] mask) {
		double and = 0 ;
		double or = 0 ;
		String path = "/Users/user/Documents/workspace/ssnakebig/test_images/ideal_emb1_z36_t22/components/membrane.png" ;
		double[][] boundaries = loadImage(path, mask.length, mask[0].length);
		double a = 0 ;
		double b = 0 ;
		for(int x=0;x<mask.length;x++) {
			for(int y=0;y<mask[0].length;y++) {
				a = binSeg[x][y] ;
				b = mask[x][y] ;
				if(boundaries[x][y]==0){
					if(a!=0 || b!=0) {
						or++ ;
					}
					if(a!=0 && b!=0) {
						and++ ;
					}
				}
			}
		}
		return and/or;
	}

	public static double[][] loadImage(String filename, int width, int height) {
		Opener opener = new Opener();
		double[][] imageMask = new double[width][height];
		

		// Load the image found at filename into an ImageJ ImagePlus object
		ImagePlus image = opener.openImage(filename);
		
		// Without a membrane image, no pixel is left out.
		if (image != null) imageMask = ImagePlus2Array2D(image);
	    return imageMask;
	}
	
	/**
	 * The result is indexed [x][y], so its first dimension is the image width.
	 */
	public static double[][] ImagePlus2Array2D(final ImagePlus imp) {

		final int nx = imp.getWidth() ;
		final int ny = imp.getHeight() ;
		
		final double[][] output = new double[nx][ny] ;
		for(int y=0;y<ny;y++) {
			for(int x=0;x<nx;x++) {
				output[x][y] = imp.getProcessor().getPixelValue(x, y) ;
			}
		}
		
		return output ;	
	}
}
