/*
 * Checks nuclei detection in two modes. In automatic mode a Laplacian-of-Gaussian response is
 * thresholded and its local maxima become nuclei. In manual mode the point ROIs already on the
 * sequence are read. blobs() paints synthetic Gaussian spots, automatic() configures and runs a
 * detector, and assertNear compares positions to within one pixel per axis. Each automatic test
 * opens a viewer and stores it in viewer_ so that closeViewer can close it. The detector is
 * expected to write its results onto the sequence as ROI2DPoint objects, in the same order as its
 * position list.
 */
package plugins.big.bigsnake.nuclei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import icy.gui.viewer.Viewer;
import icy.sequence.Sequence;
import plugins.kernel.roi.roi2d.ROI2DPoint;

/**
 * Nuclei detection, automatic (job 3) and manual (job 4). The automatic tests open a viewer, whose
 * sequence becomes the active one.
 */
public class NucleiDetectorTest
{
	/**
	 * JUnit makes a fresh instance for each test, so this field stays null in the manual test,
	 * which opens no viewer.
	 */
	private Viewer viewer_ = null;

	@After
	public void closeViewer()
	{
		// The null check is needed because manualNucleiAreThePointsPlacedOnTheImage never sets
		// viewer_.
		if(viewer_ != null)
			viewer_.close();
	}

	/** 100x100 gray image with Gaussian blobs (sigma 4) given as {x, y, amplitude}. */
	private static Sequence blobs(double[]... blobs)
	{
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY);
		for(int y = 0; y < 100; y++)
			for(int x = 0; x < 100; x++)
			{
				// Each pixel sums every blob's contribution, so overlapping blobs add up. Dividing
				// by 32 equals 2·sigma² for sigma 4: a pixel 4 px from a blob of amplitude 200
				// gets 200·exp(-16/32) ≈ 121.
				double v = 0;
				for(double[] b : blobs)
					v += b[2] * Math.exp(-((x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1])) / 32.0);
				// Rounding and capping at 255 keep summed blobs inside the byte range. With no
				// blobs every pixel stays 0, which gives the black image used by the manual test.
				image.getRaster().setSample(x, y, 0, (int) Math.min(255, Math.round(v)));
			}
		return new Sequence("blobs", image);
	}

	private static NucleiDetector automatic(Sequence sequence, double sigma, double threshold)
	{
		// false selects automatic detection. The sequence, sigma and threshold are all set before
		// run().
		NucleiDetector detector = new NucleiDetector(false);
		detector.setSequence(sequence);
		detector.setSigmaLoG(sigma);
		detector.setThreshold(threshold);
		detector.run();
		return detector;
	}

	private static void assertNear(double x, double y, Point2D p)
	{
		assertEquals(x, p.getX(), 1.0);
		assertEquals(y, p.getY(), 1.0);
	}

	@Test
	public void automaticDetectionMarksEachBlobOnTheActiveImageAndABlankImageHasNone()
	{
		// The blobs are listed by increasing y, because the index-by-index checks below require
		// both the position array and the ROI list to come back in this order.
		Sequence sequence = blobs(new double[] { 25, 25, 200 }, new double[] { 70, 28, 200 },
				new double[] { 30, 72, 200 }, new double[] { 75, 75, 200 });
		// The viewer is opened before detection so that its sequence is the active image the ROIs
		// are placed on.
		viewer_ = new Viewer(sequence);
		NucleiDetector detector = automatic(sequence, 4, 1);
		assertTrue(detector.isDetectionOk());
		assertEquals(100, detector.getWidth());
		List<ROI2DPoint> rois = sequence.getROIs(ROI2DPoint.class);
		assertEquals(4, rois.size());
		double[][] centres = { { 25, 25 }, { 70, 28 }, { 30, 72 }, { 75, 75 } };
		for(int i = 0; i < 4; i++)
		{
			assertNear(centres[i][0], centres[i][1], detector.getNucleiPositionsAsArray()[i]);
			assertNear(centres[i][0], centres[i][1], rois.get(i).getPoint());
		}

		// The pane's nuclei sequence is a blank image: nothing found, the previous points go
		detector.setSequence(new Sequence("blank", new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY)));
		detector.run();
		assertFalse(detector.isDetectionOk());
		// The first run's points must be gone from the first sequence, even though the detector
		// now holds the blank one.
		assertTrue(sequence.getROIs(ROI2DPoint.class).isEmpty());
	}

	@Test
	public void blobsBelowTheThresholdAreNotNuclei()
	{
		Sequence sequence = blobs(new double[] { 25, 25, 200 }, new double[] { 70, 28, 80 },
				new double[] { 30, 72, 80 }, new double[] { 75, 75, 200 });
		viewer_ = new Viewer(sequence);
		// LoG responses: about 6.3 for the bright blobs, 2.5 for the dim ones
		List<Point2D.Double> nuclei = automatic(sequence, 4, 4).getNucleiPositions();
		// Threshold 4 lies between 2.5 and 6.3, so only the two bright blobs survive, still in
		// order of increasing y.
		assertEquals(2, nuclei.size());
		assertNear(25, 25, nuclei.get(0));
		assertNear(75, 75, nuclei.get(1));
	}

	@Test
	public void aPlateauGivesOneNucleusAtItsCentreUnlessAHigherPixelTouchesIt()
	{
		// Sigma 0 leaves the image as the response (times 3)
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// Two plateaus of value 100: a 2x2 square at x, y 4..5, and a pair at (12,12) and (13,12).
		for(int[] p : new int[][] { { 4, 4 }, { 5, 4 }, { 4, 5 }, { 5, 5 }, { 12, 12 }, { 13, 12 } })
			image.getRaster().setSample(p[0], p[1], 0, 100);
		// This brighter pixel touches (13,12) diagonally, so the second plateau is not a maximum
		// and this pixel is reported alone.
		image.getRaster().setSample(14, 13, 0, 120);
		Sequence sequence = new Sequence("plateaus", image);
		viewer_ = new Viewer(sequence);
		List<Point2D.Double> nuclei = automatic(sequence, 0, 0).getNucleiPositions();
		assertEquals(2, nuclei.size());
		// A plateau of four equal pixels is reported at its mean position: (4+5)/2 = 4.5 on each
		// axis.
		assertEquals(new Point2D.Double(4.5, 4.5), nuclei.get(0));
		assertEquals(new Point2D.Double(14, 13), nuclei.get(1));
	}

	@Test
	public void manualNucleiAreThePointsPlacedOnTheImage()
	{
		// The image content does not matter in manual mode; only the point ROIs are read.
		Sequence sequence = blobs();
		for(double[] p : new double[][] { { 10, 20 }, { 50, 60 }, { 80, 30 } })
			sequence.addROI(new ROI2DPoint(p[0], p[1]));
		NucleiDetector detector = new NucleiDetector(true);
		detector.setSequence(sequence);
		detector.run();
		assertTrue(detector.isDetectionOk());
		Point2D.Double[] nuclei = detector.getNucleiPositionsAsArray();
		assertEquals(3, nuclei.length);
		// Positions keep the order in which the ROIs were added.
		assertEquals(new Point2D.Double(50, 60), nuclei[1]);

		// Once the GlobalSnake is built, the points are removed and the nuclei kept
		detector.removeNucleiROI();
		// getROIs() with no class filter is empty, so every ROI on the sequence was removed, not
		// just the points.
		assertTrue(sequence.getROIs().isEmpty());
		assertEquals(3, detector.getNucleiPositions().size());
	}
}
