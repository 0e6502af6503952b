/*
 * Scores a snake's first scale against a [x][y] mask with the Jaccard index. The scale's polygon
 * is drawn into a byte image the size of the mask. Pixels are then counted where either image, or
 * both, are nonzero, leaving out pixels that are nonzero in a membrane image. The result is the
 * intersection count divided by the union count.
 */
package plugins.big.bigsnake.jaccard;

import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.Opener;
import ij.process.ByteProcessor;

import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;

public class JaccardSnakes {  
	private double mask[][]=null;
	private Snake2DScale [] skin = null;
	
	public JaccardSnakes(final String name, final int init, final Snake2DScale [] skin, final double [][] mask) {
		this.skin=skin;
		this.mask=mask;
	}
	
	public double run() {
		return computeJaccard(skin[0], mask);
	}
	
	public double computeJaccard(final Snake2DScale scale,final double mask[][]) {
		double and =0.0, or=0.0;
		
		// Converting the Subsnake in a PolygonRoi and in a ByteProcessor
		PolygonRoi roi = new PolygonRoi(scale.xpoints.clone(),scale.ypoints.clone(),scale.npoints,Roi.TRACED_ROI);
		// A polygon with no enclosed area scores 0.0.
		if (roi.getMask()==null) return 0.0;
		// The width is mask.length because the mask is indexed [x][y].
		ByteProcessor polygonMask = new ByteProcessor(mask.length, mask[0].length);
		// The ROI mask covers only the bounding box, so it is pasted at the box origin to line up
		// with image coordinates.
		polygonMask.insert(roi.getMask(),roi.getBounds().x,roi.getBounds().y);
		
		String path="/Users/example/Documents/workspace/ssnakebig/test_images/ideal_emb1_z36_t22/components/membrane.png";
		double boundaries[][]=loadImage(path,mask.length,mask[0].length);
		
		double a=0.0, b=0.0;
		
		for (int x=0; x<mask.length;x++) {
			for (int y=0; y<mask[0].length;y++) {
				a=polygonMask.getPixel(x,y);
				b=mask[x][y];
				// To not confuse the membrane and the outside:
				if(boundaries[x][y]==0){
					if((a!=0 || b!=0)) or++;
					if((a!=0 && b!=0)) and++;
				}
			}
		}
		
		
		// For example, 30 shared pixels over a union of 40 gives 0.75. If no pixel is counted,
		// 0.0/0.0 yields NaN.
		return and/or;
	}
	
	public static double [][] loadImage(String filename,int width, int height) {
		Opener opener = new Opener();
		double [][] imageMask=new double[width][height];
		ImagePlus image = opener.openImage(filename);
		// Without a membrane image, no pixel is left out.
		if (image != null) imageMask = ImagePlus2Array2D(image);
		
		return imageMask;
		
	}
	
	/**
	 * Copies the calibrated pixel values into an array indexed [x][y], sized from the image
	 * itself.
	 */
	public static double[][] ImagePlus2Array2D(ImagePlus imp) {
	    int    nx = imp.getWidth();
	    int    ny = imp.getHeight();
	    double[][] output = new double[nx][ny];
	    for(int y=0;y<ny;y++)
	    	for(int x=0;x<nx;x++) {
	    	   output[x][y]=imp.getProcessor().getPixelValue(x,y);
	    }
	    return(output);
	}

}
