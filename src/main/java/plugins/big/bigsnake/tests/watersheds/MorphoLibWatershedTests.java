package plugins.big.bigsnake.tests.watersheds;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import inra.ijpb.watershed.MarkerControlledWatershedTransform2D;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import plugins.big.bigsnake.jaccard.JaccardMaskManager;
import plugins.big.bigsnake.tests.TestOutputWriter;
import plugins.big.bigsnake.utils.FileUtils;
import plugins.big.bigsnake.utils.ImageUtils;

/**
 * Runs a marker-controlled watershed on every image in one folder and scores each resulting cell
 * against the masks in MASK_FOLDER using the Jaccard index.
 */
public class MorphoLibWatershedTests {
    
    // Neighborhood connectivity for watershed
    private static final int CONNECTIVITY = 8 ;
    private static final double BG_COLOR = 255 ;
    
    // Folder that contains both the images and the markers
    private static final String WORKING_DIR = "/Users/user/Documents/workspace/ssnakebig/test_images/ideal_emb1_z36_t22";
    private static final String WSHED_DIR = WORKING_DIR + "/Watersheds";
    
    private static final String MASK_FOLDER = "masks";
    private static final String IMAGE_FOLDER = "basetest_attenuation";
    private static final String SEED_FOLDER = "seeds";
    
    // Output folder and prefix of output .csv
    private static final String OUTPUT_FOLDER = "results";
    private static final String OUTPUT_BASENAME = "wshedtest";
    
    private static final String[] EXTENSIONS = {"jpg", "png", "tif"};
    
    private static String markerFilename_ = "watershed_markers_pixGreys.png";

    private static TestOutputWriter testWriter_ = null;

    private static String watershedMarkersPath_ ;
    private static ImageProcessor watershedMarkers_ ;
    private static ImageProcessor watershedMask_ ; // for now = null
    
    private static ImageProcessor result_ = null ;
    private static ImageProcessor[] resultCells_ = null ;
    private static int width_ = 0;
    private static int height_ = 0;
    private static int numCells_ = 0 ;
    private static List<double[][]> jaccardMaskListSorted_ = null; 

    
    public static void main(String[] args) throws IOException {
	    double startTime = System.currentTimeMillis();
	    
	    initialize();
	    run();
	    finish();
	    
	    System.out.println("\nPipeline complete.");
	    double endTime = System.currentTimeMillis();
	    double totalTimeSec = (endTime - startTime) / 1000;
	    
	    // For example, 3725.4 s prints as 1:02:05, with fractional seconds dropped.
	    int seconds = (int) totalTimeSec % 60;
	    int minutes = (int) totalTimeSec % 3600 / 60;
	    int hours =  (int) (totalTimeSec / 3600);
	    
	    System.out.println(String.format("Total pipeline duration : %d:%02d:%02d", hours, minutes, seconds));
	}


    private static void initialize() {
        
        // Retrieve watershed markers and related info.
		watershedMarkersPath_ = Paths.get(WSHED_DIR, SEED_FOLDER, markerFilename_).toString();
		// The markers fix width_ and height_ for the whole run, and every input image must match
		// them. Mask sorting below reads these fields, so it has to come after them.
		watershedMarkers_ = IJ.openImage(watershedMarkersPath_).getProcessor();
		watershedMask_ = null;
		width_ = watershedMarkers_.getWidth();
		height_ = watershedMarkers_.getHeight();
		
		// Retrieve jaccard masks, ordered according to the seed colors
		retrieveAndSortJaccardMasks();
		
		// Set up the writer for the jaccard output file
		String outputFilename = String.format("jacc_%s_%s.csv", IMAGE_FOLDER, getDateTime());
		String csvPath = Paths.get(WSHED_DIR, OUTPUT_FOLDER, outputFilename).toString();
		testWriter_ = new TestOutputWriter(csvPath, false);
    }

    
    private static void run() throws IOException {

        // Compute the watershed transform on all images in the input directory
        String inputDirectory = Paths.get(WORKING_DIR, IMAGE_FOLDER).toString();
        String[] imageFilenames = FileUtils.getAllFilenamesInDirectory(inputDirectory, EXTENSIONS);
        // Sorting gives a fixed processing order.
        Arrays.sort(imageFilenames);
        
        // For each image, compute the watershed transform, then save the result and all the separate cells. 
        for (String filename : imageFilenames) {
        	
        	System.out.println("Embryo image : " + filename);
        	
        	// Perform the watershed and record the runtime.
        	double startTime = System.currentTimeMillis();
        	subRun(filename);
        	// An image whose size differs from the markers has no result and is skipped.
        	if (result_ == null) continue;
        	double endTime = System.currentTimeMillis();
        	double runtimeSec = (endTime - startTime) / 1000;
        	
        	// Save the result of the main watershed transform.
        	String resultPath = Paths.get(WSHED_DIR, OUTPUT_FOLDER, OUTPUT_BASENAME + "_result").toString();
        	// Every image uses the same path, as do the cell files below. Each image therefore
        	// overwrites the previous one's files, and only the last image's files remain.
        	IJ.saveAs(new ImagePlus("result", result_), "png", resultPath);
        	
        	// Get the cells as separate binary images and save all of them.
        	resultCells_ = WatershedUtils.separateCells(result_, BG_COLOR, true);
        	numCells_ = resultCells_.length;
        	for (int i = 0; i < numCells_; i++) {
        	    String cellPath = Paths.get(WSHED_DIR, OUTPUT_FOLDER, OUTPUT_BASENAME + "_c" + (i + 1)).toString();
        	    IJ.saveAs(new ImagePlus("binary cell", resultCells_[i]), "png", cellPath);
        	}
        	
        	// Compute the Jaccard statistics with respect to the image masks.
        	computeJaccardStatistics(filename, runtimeSec, true);
        }
    }
    
    
    /**
     * Process an image to compute the watershed on it.
     * @param filename
     */
    private static void subRun(String filename) {
        
        // Retrieve the image on which the watershed transform is computed.
    	String imagePath = Paths.get(WORKING_DIR, IMAGE_FOLDER, filename).toString();
        ImageProcessor input = IJ.openImage(imagePath).getProcessor();
        
        // All the ImageProcessor inputs must have the same dimensions,
        // print an error if it is not the case.
        if (input.getWidth() != width_ || input.getHeight() != height_) {
        	// On a size mismatch result_ is cleared, and the caller skips the image.
        	result_ = null;
        	System.err.println("All input, mask, seeds, etc. images must have the same dimensions");
        } 
        
        else {
	        // Apply the morphological watershed transform.
	        MarkerControlledWatershedTransform2D watershed = new MarkerControlledWatershedTransform2D(
	        		input, watershedMarkers_, watershedMask_, CONNECTIVITY);
	        result_ = watershed.applyWithPriorityQueue();
        }
    }
    
    
	private static void finish() {
	    testWriter_.finish();
	}
	
	
    /**
     * Masks are sorted numerically by the seed value they contain, which yields the index used to
     * pair them with cells. A mask that contains no seed pixel is dropped.
     */
    private static void retrieveAndSortJaccardMasks() {
    	
    	String maskDirectory = Paths.get(WORKING_DIR, MASK_FOLDER).toString();
        String[] maskFilenames = FileUtils.getAllFilenamesInDirectory(maskDirectory, null);  // 'null' since no particular extension is required.
        Map<Double,double[][]> colorToMaskMap = computeColorToMaskMapping(maskFilenames);
        
        TreeMap<Double, double[][]> colorToMaskMapSorted = new TreeMap<Double,double[][]>(colorToMaskMap);
        
        jaccardMaskListSorted_ = new ArrayList<double[][]>();
        for (double[][] mask : colorToMaskMapSorted.values()) {
        	jaccardMaskListSorted_.add(mask);
        }
    }
    
    
    /**
     * Keyed by marker value. When one value's pixels fall in several masks, put overwrites, so the
     * last mask in scan order wins (x, then y, then file order). Pixels with a value of 0 or below
     * are not seeds.
     */
    private static Map<Double,double[][]> computeColorToMaskMapping(String[] maskFilenames) {
    	
    	// List that contains the binary masks as 2D arrays of pixel values.
    	List<double[][]> binaryMaskList = new ArrayList<double[][]>();
    	
    	// Add the binary masks as 2D array of pixel to this list.
    	for (String filename : maskFilenames) {
    		String path = Paths.get(WORKING_DIR, MASK_FOLDER, filename).toString();
    		double[][] binaryMask = JaccardMaskManager.getMaskPixelsFromPath(path);
    		binaryMaskList.add(binaryMask);
    	}
    	
    	// Number of masks.
    	int numMasks = binaryMaskList.size();
    	
    	// Table associating binary masks to the color values of the seeds
    	Map<Double,double[][]> colorToMaskMap = new HashMap<Double,double[][]>();
    	
    	// Get the pixel values of the seed image
    	double[][] markerPixels = ImageUtils.extractPixelsFromProcessor(watershedMarkers_, width_, height_, false);
    	for (int i = 0; i < width_; i++) {
    		for (int j = 0; j < height_; j++) {	
    			
    			double colorValue = markerPixels[i][j];
    			// A pixel with a positive value is a seed.
    			boolean pixelIsSeed = colorValue > 0;

    			if (pixelIsSeed) {
    				// Check the coordinates and verify which mask includes it
    				for (int k = 0; k < numMasks; k++) {
    					double[][] mask = binaryMaskList.get(k);
    					boolean pixelInMask = mask[i][j] > 0;
    					if (pixelInMask) {
    						// This seed and this mask correspond
    						colorToMaskMap.put(colorValue, mask);
    					}
    				}
    			}
    		}
    	}
    	
    	return colorToMaskMap;
    }
    
    
    private static void computeJaccardStatistics(String filename, double runtimeSeconds, boolean outputCsv) throws IOException {
    	
    	double jaccardAverage = 0;
    	Map<String,Double> allJaccards = new HashMap<String,Double>();
    	
    	for (int i = 0; i < numCells_; i++) {
        	
    		// Convert the binary cell from 1D pixels to 2D pixels.
        	double[][] binaryCell = ImageUtils.convert1DTo2DImage(resultCells_[i].getPixels(), 
        			width_, height_, true);
        	
        	// This lookup throws if there are more cells than sorted masks.
        	double[][] binaryMask = jaccardMaskListSorted_.get(i);
            double jaccardIdx = JaccardMasks.computeJaccard(binaryCell, binaryMask);
            System.out.println(String.format("Jaccard index for cell %d : %.3f", (i + 1), jaccardIdx));
            jaccardAverage += jaccardIdx;
            // The keys are zero-based strings, while the console numbers cells from 1.
            allJaccards.put(String.valueOf(i), jaccardIdx);
        }
    	// With no cells this is 0/0, so the average is NaN.
    	jaccardAverage /= numCells_;
    	
    	// Compute variance and standard deviation of the Jaccard indices
    	double jaccardVariance = 0;
    	for (Double jIdx : allJaccards.values()) {
    		jaccardVariance += Math.pow(jIdx - jaccardAverage, 2);
    	}
    	// This is the population variance, dividing by N. For example, indices 0.8 and 0.6 give a
    	// mean of 0.7, a variance of 0.01 and a std of 0.1. HashMap iteration order does not
    	// affect this sum.
    	jaccardVariance /= numCells_;
    	double jaccardStd = Math.sqrt(jaccardVariance);
        System.out.println(String.format("Averaged Jaccard index for image %s : %.3f", filename, jaccardAverage));
        
        // Records the jaccard statistics and the runtimes in the output csv file.
        if (outputCsv) {
        	testWriter_.outputJaccardStatistics(filename, jaccardAverage, jaccardStd, allJaccards, runtimeSeconds);
        }
    }
    
    
    private static String getDateTime() {
    	// The timestamp has minute resolution, so two runs started in the same minute get the same
    	// csv name.
    	DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmm");
    	return dateFormat.format(new Date());
	}

}
