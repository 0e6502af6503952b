package plugins.big.bigsnake.gui;

import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import plugins.big.bigsnake.nuclei.NucleiDetector;
import plugins.big.bigsnakeutils.icy.gui.CollapsiblePanel;
import plugins.big.bigsnakeutils.icy.gui.DetailPanelMode;

/**
 * Nuclei detection settings: the detection mode, the sequence that shows the nuclei, and the sigma
 * and threshold of the LoG filter of the automatic detection. The plug-in reads them when the
 * detection is launched.
 */
public class NucleiDetectionSettingsPaneSD extends CollapsiblePanel implements ItemListener
{
	private static final long serialVersionUID = -3606284741412591632L;

	private final JComboBox<String> modeComboBox_ = new JComboBox<String>();
	private final JComboBox<Sequence> sequenceComboBox_ = new JComboBox<Sequence>();
	private final JSpinner sigmaLoGSpinner_ = new JSpinner();
	private final JSpinner thresholdSpinner_ = new JSpinner();
	private final JLabel modeLabel_ = new JLabel("Mode");
	private final JLabel sequenceLabel_ = new JLabel("Nuclei image");
	private final JLabel sigmaLoGLabel_ = new JLabel("LoG sigma");
	private final JLabel thresholdLabel_ = new JLabel("Threshold");
	/** Index 0 is the automatic detection, index 1 the manual one. */
	private final String[] modeStrings_ = {"Automatic", "Manual"};
	
	/** Default LoG sigma, as in tests.TestParameters (detectorSigma). */
	private static final double DEFAULT_SIGMA_LOG = 10d;
	/**
	 * Default threshold on the LoG response. tests.TestParameters holds 120, a value of another
	 * scale: the LoG of LoG_noGUI on one 8-bit slice gives, at the centre of a bright blob of 255
	 * and radius sigma * sqrt(2), about 255 * 2 / (e * sigma^2), i.e. about 1.9 at sigma 10. A
	 * threshold of 0.5 keeps such blobs, and fainter or smaller ones down to a quarter of that.
	 */
	private static final double DEFAULT_THRESHOLD = 0.5d;
	
	// Detector whose mode follows the mode box
	private NucleiDetector detector_ = null;

	public NucleiDetectionSettingsPaneSD(String title, NucleiDetector detector)
	{
		super(title);
		detector_ = detector;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 120, 150, 0 };
		gridBagLayout.rowHeights = new int[] { 25, 25, 25, 25, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		// ROW 0
		GlobalSnakeSettingsPaneSD.addRow(this, modeLabel_, modeComboBox_, 0, DetailPanelMode.BASICS);
		modeComboBox_.setModel(new DefaultComboBoxModel<String>(modeStrings_));
		modeComboBox_.setSelectedIndex(0);
		
		// ROW 1
		GlobalSnakeSettingsPaneSD.addRow(this, sequenceLabel_, sequenceComboBox_, 1, DetailPanelMode.BASICS);
		// Sequences are listed by their names
		sequenceComboBox_.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 4405395848151473216L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Object name = (value instanceof Sequence) ? ((Sequence) value).getName() : value;
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		for(Sequence sequence : Icy.getMainInterface().getSequences())
		{
			sequenceComboBox_.addItem(sequence);
		}
		
		// ROW 2
		GlobalSnakeSettingsPaneSD.addRow(this, sigmaLoGLabel_, sigmaLoGSpinner_, 2, DetailPanelMode.BASICS);
		sigmaLoGSpinner_.setModel(new SpinnerNumberModel(DEFAULT_SIGMA_LOG, 0.5, 100.0, 0.5));
		
		// ROW 3
		GlobalSnakeSettingsPaneSD.addRow(this, thresholdLabel_, thresholdSpinner_, 3, DetailPanelMode.BASICS);
		thresholdSpinner_.setModel(new SpinnerNumberModel(DEFAULT_THRESHOLD, 0.0, 10000.0, 0.1));
		
		setVisibility(activeMode_);
		
		detector_.setManualMode(isManualMode());
		modeComboBox_.addItemListener(this);
	}
	
	/* SEQUENCES */
	
	/**
	 * Lists an opened sequence. The first listed sequence gets selected.
	 */
	public void sequenceOpened(Sequence sequence)
	{
		if(((DefaultComboBoxModel<Sequence>) sequenceComboBox_.getModel()).getIndexOf(sequence) < 0)
		{
			sequenceComboBox_.addItem(sequence);
		}
	}
	
	/**
	 * Removes a closed sequence from the list.
	 */
	public void sequenceClosed(Sequence sequence)
	{
		sequenceComboBox_.removeItem(sequence);
	}
	
	/**
	 * Lists the focused sequence if it is not yet, and selects it when no sequence is selected.
	 */
	public void sequenceFocused(Sequence sequence)
	{
		sequenceOpened(sequence);
		if(sequenceComboBox_.getSelectedItem() == null)
		{
			sequenceComboBox_.setSelectedItem(sequence);
		}
	}
	
	/* LISTENERS */
	
	public void itemStateChanged(ItemEvent e)
	{
		// The box sends one event for the deselected mode and one for the selected one.
		if(e.getSource() == modeComboBox_ && e.getStateChange() == ItemEvent.SELECTED)
		{
			detector_.setManualMode(isManualMode());
		}
	}
	
	// ACCESSORS
	
	public boolean isManualMode()
	{
		return modeComboBox_.getSelectedIndex() == 1;
	}
	
	/**
	 * @return The selected sequence, or null if none is.
	 */
	public Sequence getSequenceWithNuclei()
	{
		return (Sequence) sequenceComboBox_.getSelectedItem();
	}
	
	public double getSigmaLoG()
	{
		return ((Number) sigmaLoGSpinner_.getValue()).doubleValue();
	}
	
	public double getThreshold()
	{
		return ((Number) thresholdSpinner_.getValue()).doubleValue();
	}
}
