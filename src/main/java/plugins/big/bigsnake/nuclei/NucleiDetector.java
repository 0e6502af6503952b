package plugins.big.bigsnake.nuclei;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import icy.main.Icy;
import icy.sequence.Sequence;

import plugins.big.bigsnake.tests.nogui.LoG_noGUI;
import plugins.big.bigsnake.utils.ImageUtils;
import plugins.kernel.roi.roi2d.ROI2DPoint;

/**
 * NucleiDetector Class: finds the nuclei that seed a GlobalSnake.
 * 
 * - Automatic mode: the nuclei are the local maxima of the Laplacian-of-Gaussian response of the
 *   first channel of the sequence, above a threshold. They are shown as point ROIs on the active
 *   sequence.
 * - Manual mode: the nuclei are the point ROIs placed by the user on the sequence.
 */
public class NucleiDetector 
{
	/**
	 * Whether the nuclei are the user's point ROIs (true) or detected (false).
	 */
	private boolean manualMode_ = true;
	
	/**
	 * Sequence holding the nuclei.
	 */
	private Sequence sequence_ = null;
	
	/**
	 * Standard deviation of the LoG filter (automatic mode).
	 */
	private double sigmaLoG_ = 0;
	
	/**
	 * Minimal LoG response of a nucleus (automatic mode).
	 */
	private double threshold_ = 0;
	
	/**
	 * Positions of the nuclei found by the last run.
	 */
	private List<Point2D.Double> nucleiPositions_ = new ArrayList<>();
	
	/**
	 * Point ROIs of the nuclei found by the last run, and the sequence holding them.
	 */
	private List<ROI2DPoint> nucleiROIs_ = new ArrayList<>();
	private Sequence roiSequence_ = null;
	
	/**
	 * Width and height of the image of the last run.
	 */
	private int width_ = 0;
	private int height_ = 0;
	
	
	/***********************************************************************************************
	 * Constructors
	 ***********************************************************************************************/
	/**
	 * @param manualMode Whether the nuclei are the user's point ROIs.
	 */
	public NucleiDetector(boolean manualMode)
	{
		manualMode_ = manualMode;
	}
	
	
	/***********************************************************************************************
	 * Essential methods
	 ***********************************************************************************************/
	/**
	 * Finds the nuclei of the set sequence, with the current mode and parameters.
	 */
	public void run()
	{
		width_ = sequence_.getWidth();
		height_ = sequence_.getHeight();
		nucleiPositions_ = new ArrayList<>();
		
		if(manualMode_)
		{
			// The user's point ROIs are the nuclei
			nucleiROIs_ = new ArrayList<>(sequence_.getROIs(ROI2DPoint.class));
			roiSequence_ = sequence_;
			for(ROI2DPoint roi : nucleiROIs_)
				nucleiPositions_.add(new Point2D.Double(roi.getPoint().getX(), roi.getPoint().getY()));
			return;
		}
		
		double[] pixels = ImageUtils.extractImageFromSequence(sequence_);
		double[] response = new LoG_noGUI(new double[][]{pixels}, width_, height_, 1, sigmaLoG_).filter()[0];
		nucleiPositions_ = findMaxima(response);
		
		// The points of the previous detection are replaced
		removeNucleiROI();
		roiSequence_ = Icy.getMainInterface().getActiveSequence();
		for(Point2D.Double position : nucleiPositions_)
		{
			ROI2DPoint roi = new ROI2DPoint(position.x, position.y);
			nucleiROIs_.add(roi);
			roiSequence_.addROI(roi);
		}
	}
	
	
	/**
	 * Local maxima of the response above the threshold: connected regions of equal values (a
	 * single pixel in general) with no higher 8-neighbour. Each region gives one nucleus, at the
	 * mean position of its pixels.
	 * 
	 * @param response LoG response, row-major.
	 * @return Positions of the maxima, in scan order.
	 */
	private List<Point2D.Double> findMaxima(double[] response)
	{
		List<Point2D.Double> maxima = new ArrayList<>();
		boolean[] visited = new boolean[response.length];
		int[] stack = new int[response.length];
		
		for(int start=0; start<response.length; start++)
		{
			if(visited[start] || response[start] <= threshold_)
				continue;
			
			// Flood the plateau of equal values containing this pixel
			double value = response[start];
			boolean isMaximum = true;
			double sumX = 0;
			double sumY = 0;
			int count = 0;
			int top = 0;
			stack[top++] = start;
			visited[start] = true;
			while(top > 0)
			{
				int index = stack[--top];
				int x = index % width_;
				int y = index / width_;
				sumX += x;
				sumY += y;
				count++;
				for(int dy=-1; dy<=1; dy++)
				{
					for(int dx=-1; dx<=1; dx++)
					{
						int nx = x + dx;
						int ny = y + dy;
						if((dx == 0 && dy == 0) || nx < 0 || ny < 0 || nx >= width_ || ny >= height_)
							continue;
						int neighbour = ny*width_ + nx;
						if(response[neighbour] > value)
							isMaximum = false;
						else if(response[neighbour] == value && !visited[neighbour])
						{
							visited[neighbour] = true;
							stack[top++] = neighbour;
						}
					}
				}
			}
			
			if(isMaximum)
				maxima.add(new Point2D.Double(sumX / count, sumY / count));
		}
		return maxima;
	}
	
	
	/**
	 * Removes the point ROIs of the nuclei from their sequence.
	 */
	public void removeNucleiROI()
	{
		for(ROI2DPoint roi : nucleiROIs_)
			roiSequence_.removeROI(roi);
		nucleiROIs_ = new ArrayList<>();
	}
	
	
	/***********************************************************************************************
	 * Getters and setters
	 ***********************************************************************************************/
	public void setManualMode(boolean manualMode)
	{
		manualMode_ = manualMode;
	}
	
	public boolean isManualMode()
	{
		return manualMode_;
	}
	
	public void setSequence(Sequence sequence)
	{
		sequence_ = sequence;
	}
	
	public void setSigmaLoG(double sigmaLoG)
	{
		sigmaLoG_ = sigmaLoG;
	}
	
	public void setThreshold(double threshold)
	{
		threshold_ = threshold;
	}
	
	/**
	 * @return Whether the last run found at least one nucleus.
	 */
	public boolean isDetectionOk()
	{
		return !nucleiPositions_.isEmpty();
	}
	
	public List<Point2D.Double> getNucleiPositions()
	{
		return nucleiPositions_;
	}
	
	public Point2D.Double[] getNucleiPositionsAsArray()
	{
		return nucleiPositions_.toArray(new Point2D.Double[0]);
	}
	
	/**
	 * @return Width of the image of the last run.
	 */
	public int getWidth()
	{
		return width_;
	}
	
	/**
	 * @return Height of the image of the last run.
	 */
	public int getHeight()
	{
		return height_;
	}
}
