package plugins.big.bigsnake.gui;

import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.GridBagLayout;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnakeutils.icy.gui.CollapsiblePanel;
import plugins.big.bigsnakeutils.icy.gui.DetailPanelMode;

/**
 * Image settings of the focused sequence: the channel and the smoothing that its snakes read. The
 * pane holds one {@link ImageLUTContainerSD} per sequence in the plug-in's map, and each change of
 * a control sets the value on the container of the focused sequence, which marks its LUTs out of
 * date.
 */
public class ImageSettingsPaneSD extends CollapsiblePanel implements ChangeListener
{
	private static final long serialVersionUID = 5378624319432166218L;

	private final JSpinner channelSpinner_ = new JSpinner();
	private final JSpinner sigmaSpinner_ = new JSpinner();
	private final JLabel channelLabel_ = new JLabel("Channel");
	private final JLabel sigmaLabel_ = new JLabel("Smoothing");
	
	/** Default channel, as in tests.TestParameters (imageChannel). */
	private static final int DEFAULT_CHANNEL = 0;
	/** Default smoothing sigma, as in tests.TestParameters (imageSigma). */
	private static final double DEFAULT_SIGMA = 5d;
	
	/** Containers of the plug-in, one per sequence. */
	private HashMap<Sequence, ImageLUTContainerSD> imageLUTs_ = null;
	/** Sequence whose container the controls show and change; null before any focus. */
	private Sequence focusedSequence_ = null;
	/** True while the controls are set from a container, so that no change is sent back to it. */
	private boolean updatingFromContainer_ = false;

	/**
	 * Builds the pane, and takes the sequence that is already active as the focused one.
	 * 
	 * @param title Title of the pane
	 * @param imageLUTs Map of the plug-in in which the pane keeps one container per sequence
	 */
	public ImageSettingsPaneSD(String title, HashMap<Sequence, ImageLUTContainerSD> imageLUTs)
	{
		super(title);
		imageLUTs_ = imageLUTs;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 120, 150, 0 };
		gridBagLayout.rowHeights = new int[] { 25, 25, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		// ROW 0
		GlobalSnakeSettingsPaneSD.addRow(this, channelLabel_, channelSpinner_, 0, DetailPanelMode.BASICS);
		channelSpinner_.setModel(new SpinnerNumberModel(DEFAULT_CHANNEL, 0, DEFAULT_CHANNEL, 1));
		
		// ROW 1
		GlobalSnakeSettingsPaneSD.addRow(this, sigmaLabel_, sigmaSpinner_, 1, DetailPanelMode.BASICS);
		sigmaSpinner_.setModel(new SpinnerNumberModel(DEFAULT_SIGMA, 0.0, 100.0, 0.5));
		
		setVisibility(activeMode_);
		
		channelSpinner_.addChangeListener(this);
		sigmaSpinner_.addChangeListener(this);
		
		// The plug-in forwards only the focus changes that follow its start.
		Sequence activeSequence = Icy.getMainInterface().getActiveSequence();
		if(activeSequence != null)
		{
			sequenceFocused(activeSequence);
		}
	}
	
	/**
	 * Makes the given sequence the one the controls act on. A sequence seen for the first time gets
	 * a container with the channel and smoothing of the controls (the channel kept within the
	 * sequence's channels); then the controls show the values of its container.
	 * 
	 * @param sequence Focused sequence
	 */
	public void sequenceFocused(Sequence sequence)
	{
		focusedSequence_ = sequence;
		int maxChannel = Math.max(sequence.getSizeC() - 1, 0);
		
		ImageLUTContainerSD container = imageLUTs_.get(sequence);
		if(container == null)
		{
			container = new ImageLUTContainerSD(sequence);
			container.setChannel(Math.min(getChannel(), maxChannel));
			container.setSigma(getSigma());
			imageLUTs_.put(sequence, container);
		}
		
		updatingFromContainer_ = true;
		try
		{
			channelSpinner_.setModel(new SpinnerNumberModel(container.getChannel(), 0, maxChannel, 1));
			sigmaSpinner_.setValue(container.getSigma());
		}
		finally
		{
			updatingFromContainer_ = false;
		}
	}
	
	/**
	 * Drops the container of a closed sequence.
	 * 
	 * @param sequence Closed sequence
	 */
	public void sequenceClosed(Sequence sequence)
	{
		imageLUTs_.remove(sequence);
		if(sequence == focusedSequence_)
		{
			focusedSequence_ = null;
		}
	}
	
	/* LISTENERS */
	
	public void stateChanged(ChangeEvent e)
	{
		if(updatingFromContainer_ || focusedSequence_ == null)
			return;
		
		ImageLUTContainerSD container = imageLUTs_.get(focusedSequence_);
		if(container == null)
			return;
		
		Object source = e.getSource();
		if(source == channelSpinner_)
		{
			container.setChannel(getChannel());
		}
		else if(source == sigmaSpinner_)
		{
			container.setSigma(getSigma());
		}
	}
	
	// ACCESSORS
	
	private int getChannel()
	{
		return ((Number) channelSpinner_.getValue()).intValue();
	}
	
	private double getSigma()
	{
		return ((Number) sigmaSpinner_.getValue()).doubleValue();
	}
}
