/*
 * Loads binary mask images and returns the mask that belongs to a point or to a file the user
 * picks. On the first point query it scans the current directory, which is the default one or one
 * that was set, for image files. It reads each file's pixels into a map keyed by absolute path,
 * and a second map records which masks have already been claimed. Set the directory before that
 * first query, because later queries reuse the cached maps and never rescan.
 */
package plugins.big.bigsnake.jaccard;

import icy.gui.main.MainFrame;
import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import plugins.big.bigsnake.utils.ImageUtils;

public class JaccardMaskManager {
	
	/**
	 * Smallest number of mask files the directory must hold before point lookups are answered.
	 */
	private int numMasks_ = 0;
	private String maskDirectory_ = null;
	private Map<String,Boolean> maskPaths_ = null;
	private Map<String,double[][]> maskPixels_ = null;
	/**
	 * Stays true until a directory is set, and decides whether DEFAULT_MASK_DIR or maskDirectory_
	 * is scanned.
	 */
	private boolean useDefaultDir_ = true;
	
	/** Set with -Dbigsnake.maskDir=folder; the path below when unset. */
	private static final String DEFAULT_MASK_DIR = System.getProperty("bigsnake.maskDir", "/Users/example/AAAtemp/ideal_emb1_z36_t22/masks/");
	
	/**
	 * Both file filters match these as plain name suffixes.
	 */
	private static final String EXTENSIONS[] = new String[] {
        "jpg", "jpeg", "png", "tif"
    };
	
	public JaccardMaskManager (int numMasks) {
		numMasks_ = numMasks;
	}
	
	/**
	 * Returns the directory that findMasks scans.
	 */
	public String getCurrentMaskDirectory() {
		return (useDefaultDir_) ? DEFAULT_MASK_DIR:maskDirectory_;
	}
	
	public String getMaskDirectory() { return maskDirectory_; }
	
	public String getDefaultDirectory() { return DEFAULT_MASK_DIR; }
	
	public void setMaskDirectory(String dir) {
		maskDirectory_ = dir;
		useDefaultDir_ = false;
	}
	
	/**
	 * A cancelled dialog stores null and still turns off the default, so the next scan finds
	 * nothing and point lookups return null.
	 */
	public void setMaskDirectoryByUser() {
		final String newMaskDir = requestMaskDirectory();
		maskDirectory_ = newMaskDir;
		useDefaultDir_ = false;
	}

	/**
	 * Coordinates are truncated, so (12.7, 40.2) reads mask[12][40]. The maps are built once:
	 * after any scan, even one that failed, they are non-null and this check is skipped.
	 */
	public double[][] getMaskFrom2DPoint(final Point2D.Double point) {
		if (maskPaths_==null || maskPixels_==null) {
			final boolean masksFound = findMasks();
			if (!masksFound) {
				System.err.println("No mask images found in the specified directory");
				return null;
			} else {
				// A scan that succeeded with fewer files than numMasks_ ends here, with the
				// empty-handed result null.
				if (maskPaths_.size()<numMasks_) {
					System.err.println("Not enough mask images in the specified directory");
					return null;
				}
			}
		}
		final double x = point.getX();
		final double y = point.getY();
		final double[][] mask = getMaskPixelsFromPosition((int)x, (int)y);
		return mask;
	}

	/**
	 * Masks picked this way are not entered in maskPaths_, so they are never marked as claimed.
	 */
	public double[][] getMaskFromUser() {
		
		final File chosenImageFile = requestMaskImageFile();
		if (chosenImageFile==null) {
			return null;
		}
		final double[][] mask = getMaskPixelsFromPath(chosenImageFile.getAbsolutePath());
		return mask;
		
	}
	
	/**
	 * Get the pixel values of the mask image containing (x,y) and mark it as "done" internally.
	 */
	public double[][] getMaskPixelsFromPosition(final int x, final int y) {
		// HashMap order is unspecified, so when several masks contain the point, which one is
		// returned is not fixed. Arrays are indexed [x][y], and only a value of exactly 1.0 counts
		// as inside.
		double mask[][] = null;
		for (final Map.Entry<String,Boolean> entry : maskPaths_.entrySet()) {
			final String path = entry.getKey();
			final Boolean maskAlreadyDone = entry.getValue();
			mask = maskPixels_.get(path);
			final boolean pointInsideMask = mask[x][y]==1.0;
			if (pointInsideMask) {
				// An already claimed mask is still returned; only a warning is printed.
				if (maskAlreadyDone) {
					System.err.println("Warning : two Subsnakes mapped to the same mask !");
				}
				maskPaths_.put(path, true);
				return mask;
			}
		}
		// No mask contains the point.
		return null;
	}
	
	public static double[][] getMaskPixelsFromPath(final String imageFilePath) {
		final double[][] imgPix = ImageUtils.getPixelsFromPath(imageFilePath, true);
		return imgPix;
	}
	
	/**
	 * The chooser opens in the default directory while it is in use, else in the last chosen
	 * directory, else in the platform's default location.
	 */
	private File requestMaskImageFile() {
		
		final MainFrame mainFrame = Icy.getMainInterface().getMainFrame();
		
		JFileChooser chooser = null;
		// This will give the option of using a default directory
		if (useDefaultDir_ && DEFAULT_MASK_DIR!=null) {
			chooser = new JFileChooser(DEFAULT_MASK_DIR);
		} else if (maskDirectory_!=null) {
			chooser = new JFileChooser(maskDirectory_);
		} else {
			chooser = new JFileChooser();
		}
		chooser.setDialogTitle("Select mask image");
		chooser.setFileFilter(getExtensionFilter());
		final int returnVal = chooser.showOpenDialog(mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File maskImageFile = chooser.getSelectedFile();
			// Remembers the folder of the chosen file. It is used for the next chooser only once
			// the default is no longer in use.
			maskDirectory_ = maskImageFile.getParent();
			return maskImageFile;
		} else {
			return null;
		}
	}
	
	private String requestMaskDirectory() {
		
		final MainFrame mainFrame = Icy.getMainInterface().getMainFrame();
		
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Select mask directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		final int returnVal = chooser.showOpenDialog(mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File maskImageDirectory = chooser.getSelectedFile();
			return maskImageDirectory.getAbsolutePath();
		} else {
			return null;
		}
	}
	
	/**
	 * Both maps are replaced before the directory checks, so a failed scan leaves them empty but
	 * non-null.
	 */
	private boolean findMasks() {
		maskPaths_ = new HashMap<String,Boolean>();
		maskPixels_ = new HashMap<String,double[][]>();
		final String dir = (useDefaultDir_) ? DEFAULT_MASK_DIR:maskDirectory_;
		if (dir==null) {
			return false;
		}
		final File[] filesInDirectory = (new File(dir)).listFiles(getFilenameFilter());
		// listFiles gives null when the path does not exist or is not a directory.
		if (filesInDirectory==null) {
			return false;
		}
		for (final File file : filesInDirectory) {
			// Subdirectories whose names happen to end in an extension are skipped.
			if (file.isFile()) {
				final String path = file.getAbsolutePath();
				maskPaths_.put(path, false);
				maskPixels_.put(path, getMaskPixelsFromPath(path));
			}
		}
		return true;
	}
	
	/**
	 * The description joins the patterns without separators, giving "Images
	 * *.jpg*.jpeg*.png*.tif".
	 */
	private static FileNameExtensionFilter getExtensionFilter() {
		
		String infoText = "Images ";
		for (final String ext : EXTENSIONS) {
			infoText = infoText+"*."+ext;
		}
		final FileNameExtensionFilter filter = new FileNameExtensionFilter(infoText, EXTENSIONS);
		return filter;
	}
	
	/**
	 * The suffix test is case-sensitive and does not need a dot, so "a.TIF" is rejected and any
	 * name ending in "png" is accepted.
	 */
	private static FilenameFilter getFilenameFilter() {
		
		FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
            	for (final String ext : EXTENSIONS) {
            		if (name.endsWith(ext)) {
            			return true;
            		}
            	}
            	return false;
            }
        };
		return filter;
	}
	
	/**
	 * Shows an image in Icy as a new sequence named "Mask".
	 */
	private static void display(BufferedImage img) {
		final Sequence sequence = new Sequence();
		sequence.addImage(img);
		sequence.setName("Mask");
		Icy.getMainInterface().addSequence(sequence);
	}

}
