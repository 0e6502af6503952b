/*
 * Computes a Jaccard index for each Subsnake against mask images and summarises the scores. The
 * Subsnakes come either from a keeper list, with each keeper activated in turn, or from a plain
 * list. Each one is paired with the position at the same index, gets a mask through
 * JaccardMaskManager according to the mode, is scored by JaccardSnakes and is stored under its id.
 * Mean, variance and standard deviation are then printed and can also be shown in a dialog. The
 * mask directory that was used is kept for the next run.
 */
package plugins.big.bigsnake.jaccard;

import icy.gui.main.MainFrame;
import icy.main.Icy;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import plugins.big.bigsnake.keeper.KeepersListSD;
import plugins.big.bigsnake.keeper.SnakeKeeperSD;
import plugins.big.bigsnake.snake.SubsnakeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;

public class JaccardSubsnakeStatistics {
	
	/**
	 * Passed to the manager when run starts and updated when it ends, so consecutive runs reuse
	 * the last directory.
	 */
	private String maskImagesDirectory_ = null;
	/**
	 * Only one of this and snakeList_ is set, depending on the constructor; run branches on this
	 * one.
	 */
	private KeepersListSD snakeKeepersList_ = null;
	private List<SubsnakeSD> snakeList_ = null;
	/**
	 * Position i belongs to the i-th Subsnake; the list size sets how many are scored.
	 */
	private List<Point2D.Double> orderedPositions_ = null;
	/**
	 * Keyed by the id string, so a repeated id replaces the earlier score.
	 */
	private Map<String,Double> jaccardIndices_ = null;
	private int numSubsnakes_ = 0;
	private double average_ = 0.0;
	private double variance_ = 0.0;
	private double std_ = 0.0;
	private String jaccardTextGUI_ = "";
	
	public JaccardSubsnakeStatistics(final KeepersListSD keepersList,
			final List<Point2D.Double> positionList) {
		snakeKeepersList_ = keepersList;
		orderedPositions_ = positionList;
		numSubsnakes_ = positionList.size();
		jaccardIndices_ = new HashMap<String,Double>();
	}
	
	public JaccardSubsnakeStatistics(final List<SubsnakeSD> subsnakeList,
			final List<Point2D.Double> positionList) {
		snakeList_ = subsnakeList;
		orderedPositions_ = positionList;
		numSubsnakes_ = positionList.size();
		jaccardIndices_ = new HashMap<String,Double>();
	}
	
	/**
	 * Extra snakes beyond the number of positions are ignored; fewer snakes than positions stops
	 * the run before any mask is requested.
	 */
	public void run(final boolean displayGUI, final JaccardIndexMode mode) {
		
		if (snakeKeepersList_!=null) {
			if (numSubsnakes_>snakeKeepersList_.getNumKeepers()) {
				System.err.println("Missing Subsnakes in the ROI");
				return;
			}
		} else {
			if (numSubsnakes_>snakeList_.size()) {
				System.err.println("Missing Subsnakes");
				return;
			}
		}
			
		
		final JaccardMaskManager manager = new JaccardMaskManager(numSubsnakes_);
		if (maskImagesDirectory_!=null) {
			manager.setMaskDirectory(maskImagesDirectory_);
		}
		
		// idx advances once per completed iteration, so it always equals i when used.
		int idx=0;
		for (int i=0; i<numSubsnakes_; i++) {
			
			final SubsnakeSD snake;
			
			if (snakeKeepersList_!=null) {  // ROI
				
				final SnakeKeeperSD keeper = snakeKeepersList_.getKeepers().get(i);
				// The keeper is activated before its snake is read and deactivated after it is
				// scored, or when the mask is cancelled.
				snakeKeepersList_.activateSnakeKeeper(keeper);
				if (!(keeper.snake_ instanceof SubsnakeSD)) {
					System.err.println("Please make sure there are only Subsnakes on the sequence");
					return;
				}
				snake = (SubsnakeSD) keeper.snake_;
			} else {  // list
				snake = snakeList_.get(i);
			}
			
			final double mask[][];
			
			switch (mode) {
			case MANUAL:

				// Let the user pick the mask image.
				mask = manager.getMaskFromUser();
				break;
				
			case SEMI_AUTOMATIC:

				// Use the central point to directly find the mask.
				if (manager.getMaskDirectory()==null) {
					manager.setMaskDirectoryByUser();
				}
				mask = manager.getMaskFrom2DPoint(orderedPositions_.get(idx));
				break;
				
			case AUTOMATIC:

				// Use the central point to directly find the mask in the default directory.
				mask = manager.getMaskFrom2DPoint(orderedPositions_.get(idx));
				break;
				
			default:
				// Just in case const is added
				mask = manager.getMaskFromUser();
				break;
				
			}
			
			// Stops without computing statistics; scores stored earlier in this run stay in
			// jaccardIndices_.
			if (mask==null) {
				System.err.println("Jaccard index computation cancelled.");
				if (snakeKeepersList_!=null) {
					snakeKeepersList_.deactivateActiveSnakeKeeper();  // ROI
				}
				return;
			}
			
			final Snake2DScale scales [] = snake.getScales();
	        // JaccardSnakes scores only scales[0].
	        final JaccardSnakes jaccard = new JaccardSnakes("", 0, scales, mask);
	        final double jaccardIdx = jaccard.run();
	        final String id = String.valueOf(snake.getId());
	        jaccardIndices_.put(id, jaccardIdx);
	        
			if (snakeKeepersList_!=null) {
				snakeKeepersList_.deactivateActiveSnakeKeeper();  // ROI
			}
			idx++;
		}
		
		computeStatistics();
		
		// Records the directory the manager ended with, default or chosen, for the next run.
		maskImagesDirectory_ = manager.getCurrentMaskDirectory();
		if (displayGUI) {
			displayInIcy();
		}
	}
	
	public void setMaskDirectory(final String dir) { maskImagesDirectory_ = dir; }
	
	public Map<String,Double> getAllIndices() { return jaccardIndices_; }
	
	public double getAverage() { return average_; }
	
	public double getVariance() { return variance_; }
	
	public double getStandardDeviation() { return std_; }
	
	private static String getLineForPrint(final String id, final double jaccard) {
		return String.format("Jaccard index for Subsnake %s : %.10f%n", id, jaccard);
	}
	
	/**
	 * The dialog shows three decimals as HTML, while console lines use ten.
	 */
	private static String getLineForGUI(final String id, final double jaccard) {
		return String.format("J<sub>%s</sub> = %.3f<br>", id, jaccard);
	}
	
	private static String getSummaryForGUI(final int num, final double average, final double std) {
		return String.format("<br>Average over %d Subsnakes :<br><b>J = %.3f"+" \u00b1 "+"%.3f</b>",
				num, average, std);
	}
	
	private static String getSummaryForPrint(final double average, final double var, final double std) {
		return String.format("Averaged Jaccard index : %.10f"+" \u00b1 "+"%.10f (variance %.6f)%n",
				average, std, var);
	}
	
	/**
	 * Builds the statistics and the HTML text together. Lines appear in HashMap order, not snake
	 * order. The variance divides by N: scores 0.8 and 0.6 give mean 0.7, variance (0.01+0.01)/2 =
	 * 0.01 and std 0.1.
	 */
	private void computeStatistics() {
		
		String jaccardText = "<html><center>";
		
		// Computing and displaying results
		double jaccardIdxAverage = 0.0;
		for (final Map.Entry<String,Double> entry : jaccardIndices_.entrySet()) {
			final String id = entry.getKey();
			final Double jaccardIdx = entry.getValue();
			final String lineOut = getLineForPrint(id, jaccardIdx);
			System.out.printf(lineOut);
			final String lineGUI = getLineForGUI(id, jaccardIdx);
			jaccardText=jaccardText+lineGUI;
			jaccardIdxAverage+=jaccardIdx;
		}
		// Divides by numSubsnakes_, not by the number of stored scores.
		jaccardIdxAverage/=numSubsnakes_;
		double jaccardIdxVariance = 0.0;
		for (final Double jaccardIdx : jaccardIndices_.values()) {
			jaccardIdxVariance+=Math.pow((jaccardIdx-jaccardIdxAverage), 2);
		}
		jaccardIdxVariance/=numSubsnakes_;
		final double jaccardIdxStd = Math.sqrt(jaccardIdxVariance);
		average_=jaccardIdxAverage;
		variance_=jaccardIdxVariance;
		std_=jaccardIdxStd;
		System.out.printf(getSummaryForPrint(average_, variance_, std_));
		
		jaccardText=jaccardText+getSummaryForGUI(numSubsnakes_, average_, std_);
		jaccardText=jaccardText+"</center></html>";
		
		jaccardTextGUI_ = jaccardText;
	}
	
	/**
	 * The dialog is application-modal, so this call blocks until the user closes it.
	 */
	private void displayInIcy() {
		
		final MainFrame mainFrame = Icy.getMainInterface().getMainFrame();
        JLabel label = new JLabel(jaccardTextGUI_,
                SwingConstants.CENTER);
        label.setFont(new Font(label.getFont().getName(), Font.PLAIN, 14));
        JOptionPane optionPane = new JOptionPane(label);
        JDialog dialog = optionPane.createDialog(mainFrame, "Jaccard index");
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);
		
	}
	
}
