/*
 * Builds a panel of nine labelled controls, one per GlobalSnake parameter, placed row by row by
 * the static addRow, which the image and nuclei detection panes also use for their rows. A user
 * change reaches stateChanged or itemStateChanged, which ask the plug-in to reload the active
 * snake's parameters, while the accessors at the end read the current control values.
 * setSnakeParameters goes the other way and raises updatingFromSnake_ around its writes, so the
 * listeners, which Swing calls synchronously on the same thread, return at once.
 */
package plugins.big.bigsnake.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.GlobalSnakeParametersSD;
import plugins.big.bigsnakeutils.icy.gui.CollapsiblePanel;
import plugins.big.bigsnakeutils.icy.gui.DetailPanelMode;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

/**
 * GlobalSnake settings. Each change of a control makes the active snake reload all its parameters
 * from the interface; showing the parameters of an activated GlobalSnake does not.
 * The defaults are those of tests.TestParameters.
 */
public class GlobalSnakeSettingsPaneSD extends CollapsiblePanel implements ItemListener, ChangeListener
{
	private static final long serialVersionUID = -2370618524386311093L;

	/**
	 * Each control is final and created with the pane; the constructor then gives it its model and
	 * default value, and the accessors read it directly.
	 */
	private final JSpinner subdivLevelSpinner_ = new JSpinner();
	private final JComboBox<ESnakeTargetTypeSD> targetBrightnessComboBox_ = new JComboBox<ESnakeTargetTypeSD>();
	private final JComboBox<BSplineBasis.BSplineBasisType> basisFunctionComboBox_ = new JComboBox<BSplineBasis.BSplineBasisType>();
	private final JComboBox<ESnakeEnergyTypeSD> energyTypeComboBox_ = new JComboBox<ESnakeEnergyTypeSD>();
	private final JComboBox<GlobalSnakeEnergyTypeSD> globalEnergyTypeComboBox_ = new JComboBox<GlobalSnakeEnergyTypeSD>();
	private final JSpinner maxIterationsSpinner_ = new JSpinner();
	private final JCheckBox immortalCheckBox_ = new JCheckBox();
	private final JCheckBox showCommonEdgesCheckBox_ = new JCheckBox();
	private final JSpinner intermediateSubdivSpinner_ = new JSpinner();
	
	/**
	 * The GlobalSnake supports the Deslauriers-Dubuc basis alone.
	 */
	private final BSplineBasis.BSplineBasisType[] basisFunctionTypes_ = {BSplineBasis.BSplineBasisType.DESLAURIERSDUBUC};
	
	/**
	 * True while the controls show the parameters of an activated snake, so that the listeners do
	 * not reload it.
	 */
	private boolean updatingFromSnake_ = false;
	
	// Plug-in whose active snake the controls reload
	private SubdivSnakeGS bigSnake_ = null;

	public GlobalSnakeSettingsPaneSD(String title, SubdivSnakeGS bigSnake)
	{
		super(title);
		bigSnake_ = bigSnake;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 is 120 pixels wide for the labels, and column 1 takes all extra width through
		// its weight of 1.0; the nine 25-pixel rows match rows 0 to 8 used below, and the trailing
		// 0 and Double.MIN_VALUE entries are the usual GridBagLayout filler.
		gridBagLayout.columnWidths = new int[] { 120, 150, 0 };
		gridBagLayout.rowHeights = new int[] { 25, 25, 25, 25, 25, 25, 25, 25, 25, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		addRow(this, new JLabel("Subdivision level"), subdivLevelSpinner_, 0, DetailPanelMode.BASICS);
		// Starts at level 5, kept between 1 and 10 in steps of 1.
		subdivLevelSpinner_.setModel(new SpinnerNumberModel(5, 1, 10, 1));
		
		addRow(this, new JLabel("Target brightness"), targetBrightnessComboBox_, 1, DetailPanelMode.BASICS);
		targetBrightnessComboBox_.setModel(new DefaultComboBoxModel<ESnakeTargetTypeSD>(ESnakeTargetTypeSD.values()));
		targetBrightnessComboBox_.setSelectedItem(ESnakeTargetTypeSD.BRIGHT);
		
		addRow(this, new JLabel("Basis function"), basisFunctionComboBox_, 2, DetailPanelMode.ADVANCED);
		// The model holds only the one-entry basisFunctionTypes_, so index 0 is the
		// Deslauriers-Dubuc basis and no other basis can be picked.
		basisFunctionComboBox_.setModel(new DefaultComboBoxModel<BSplineBasis.BSplineBasisType>(basisFunctionTypes_));
		basisFunctionComboBox_.setSelectedIndex(0);
		
		addRow(this, new JLabel("Energy type"), energyTypeComboBox_, 3, DetailPanelMode.BASICS);
		energyTypeComboBox_.setModel(new DefaultComboBoxModel<ESnakeEnergyTypeSD>(ESnakeEnergyTypeSD.values()));
		energyTypeComboBox_.setSelectedItem(ESnakeEnergyTypeSD.RIDGE);
		
		addRow(this, new JLabel("Global energy"), globalEnergyTypeComboBox_, 4, DetailPanelMode.ADVANCED);
		globalEnergyTypeComboBox_.setModel(new DefaultComboBoxModel<GlobalSnakeEnergyTypeSD>(GlobalSnakeEnergyTypeSD.values()));
		globalEnergyTypeComboBox_.setSelectedItem(GlobalSnakeEnergyTypeSD.REAL);
		
		addRow(this, new JLabel("Max iterations"), maxIterationsSpinner_, 5, DetailPanelMode.BASICS);
		// Starts at 10000 iterations, between 1 and 1000000, and each arrow click moves it by 100.
		maxIterationsSpinner_.setModel(new SpinnerNumberModel(10000, 1, 1000000, 100));
		
		addRow(this, new JLabel("Immortal"), immortalCheckBox_, 6, DetailPanelMode.BASICS);
		immortalCheckBox_.setSelected(false);
		
		addRow(this, new JLabel("Show common edges"), showCommonEdgesCheckBox_, 7, DetailPanelMode.ADVANCED);
		showCommonEdgesCheckBox_.setSelected(false);
		
		addRow(this, new JLabel("Intermediate subdiv."), intermediateSubdivSpinner_, 8, DetailPanelMode.ADVANCED);
		// From 0 to 5 intermediate subdivisions, 0 by default.
		intermediateSubdivSpinner_.setModel(new SpinnerNumberModel(0, 0, 5, 1));
		
		setVisibility(activeMode_);
		
		// Listeners are attached last, so setting the models and selections above triggers no
		// reload while the panel is still being built.
		subdivLevelSpinner_.addChangeListener(this);
		targetBrightnessComboBox_.addItemListener(this);
		basisFunctionComboBox_.addItemListener(this);
		energyTypeComboBox_.addItemListener(this);
		globalEnergyTypeComboBox_.addItemListener(this);
		maxIterationsSpinner_.addChangeListener(this);
		immortalCheckBox_.addItemListener(this);
		showCommonEdgesCheckBox_.addItemListener(this);
		intermediateSubdivSpinner_.addChangeListener(this);
	}
	
	/**
	 * Adds to a pane a row made of a label and a control, shown in the given mode (the row layout
	 * of the settings panes).
	 */
	static void addRow(CollapsiblePanel pane, JComponent label, JComponent control, int row, DetailPanelMode mode)
	{
		// The label sits in column 0 of the given row, pushed to the east edge with 5 pixels below
		// and to its right; wrapping it in a one-column GridLayout panel makes it fill that panel,
		// which the VERTICAL fill stretches to the row height.
		JPanel labelPanel = new JPanel();
		GridBagConstraints gbcLabelPanel = new GridBagConstraints();
		gbcLabelPanel.anchor = GridBagConstraints.EAST;
		gbcLabelPanel.insets = new Insets(0, 0, 5, 5);
		gbcLabelPanel.fill = GridBagConstraints.VERTICAL;
		gbcLabelPanel.gridx = 0;
		gbcLabelPanel.gridy = row;
		pane.add(labelPanel, gbcLabelPanel, mode);
		labelPanel.setLayout(new GridLayout(0, 1, 0, 0));
		labelPanel.add(label);
		
		// The control takes column 1 of the same row and fills it both ways, so it widens with the
		// column; only a 5-pixel gap is kept below it.
		JPanel controlPanel = new JPanel();
		GridBagConstraints gbcControlPanel = new GridBagConstraints();
		gbcControlPanel.insets = new Insets(0, 0, 5, 0);
		gbcControlPanel.fill = GridBagConstraints.BOTH;
		gbcControlPanel.gridx = 1;
		gbcControlPanel.gridy = row;
		pane.add(controlPanel, gbcControlPanel, mode);
		controlPanel.setLayout(new GridLayout(0, 1, 0, 0));
		controlPanel.add(control);
	}
	
	/**
	 * Shows the parameters of an activated GlobalSnake in the controls, without reloading the
	 * snake.
	 * 
	 * @param parameters Parameters of the activated GlobalSnake
	 */
	public void setSnakeParameters(GlobalSnakeParametersSD parameters)
	{
		// Raised before the first write, because each setValue or setSelectedItem below fires its
		// listener at once, and that listener must see the flag to skip the reload.
		updatingFromSnake_ = true;
		try
		{
			subdivLevelSpinner_.setValue(parameters.getGlobalLevel());
			targetBrightnessComboBox_.setSelectedItem(parameters.getDetectType());
			// A non-editable combo box keeps its current selection when given an item absent from
			// its model, so a basis other than Deslauriers-Dubuc leaves this box unchanged.
			basisFunctionComboBox_.setSelectedItem(parameters.getBasisFunctionType());
			energyTypeComboBox_.setSelectedItem(parameters.getEnergyType());
			globalEnergyTypeComboBox_.setSelectedItem(parameters.getGlobalEnergyType());
			maxIterationsSpinner_.setValue(parameters.getMaxLife());
			immortalCheckBox_.setSelected(parameters.isImmortal());
			showCommonEdgesCheckBox_.setSelected(parameters.showCommonEdges());
			intermediateSubdivSpinner_.setValue(parameters.getIntermediateSubdiv());
		}
		finally
		{
			// Lowered in finally so that a throwing setter does not leave every later user change
			// ignored.
			updatingFromSnake_ = false;
		}
	}
	
	/* LISTENERS */
	
	public void stateChanged(ChangeEvent e)
	{
		if(updatingFromSnake_)
			return;
		
		// Each change event reloads, so stepping the max iterations from 10000 to 10300 with the
		// arrows reloads the snake three times.
		bigSnake_.loadSnakeParametersFromInterface();
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		if(updatingFromSnake_)
			return;
		
		// A combo box sends one event for the deselected item and one for the selected one: only
		// the latter reloads. A check box sends one event per change, of either state.
		if(e.getSource() instanceof JComboBox && e.getStateChange() != ItemEvent.SELECTED)
			return;
		
		bigSnake_.loadSnakeParametersFromInterface();
	}
	
	// ACCESSORS
	
	public int getSubdivLevel()
	{
		// Read through Number so the cast does not depend on the boxed type the spinner model
		// holds.
		return ((Number) subdivLevelSpinner_.getValue()).intValue();
	}
	
	public ESnakeTargetTypeSD getTargetBrightness()
	{
		return (ESnakeTargetTypeSD) targetBrightnessComboBox_.getSelectedItem();
	}
	
	public BSplineBasis.BSplineBasisType getBasisFunctionType()
	{
		return (BSplineBasis.BSplineBasisType) basisFunctionComboBox_.getSelectedItem();
	}
	
	public ESnakeEnergyTypeSD getEnergyType()
	{
		return (ESnakeEnergyTypeSD) energyTypeComboBox_.getSelectedItem();
	}
	
	public GlobalSnakeEnergyTypeSD getGlobalEnergyType()
	{
		return (GlobalSnakeEnergyTypeSD) globalEnergyTypeComboBox_.getSelectedItem();
	}
	
	public int getMaxIterations()
	{
		return ((Number) maxIterationsSpinner_.getValue()).intValue();
	}
	
	public boolean isImmortal()
	{
		return immortalCheckBox_.isSelected();
	}
	
	public boolean showCommonEdges()
	{
		return showCommonEdgesCheckBox_.isSelected();
	}
	
	public int getIntermediateSubdiv()
	{
		return ((Number) intermediateSubdivSpinner_.getValue()).intValue();
	}
}
