/*
 * A collapsible panel with three rows of settings: the initialization type, the convex hull
 * dilation as an integer percentage, and the subsnake sorting type. A change to the spinner or to
 * the sorting combo box makes the panel call loadSnakeParametersFromInterface() on the
 * SubdivSnakeGS it was built with. The accessors turn the widget state into parameter values: the
 * percentage is divided by 100, and the initialization index is mapped to an enum constant.
 * Listeners are added only at the end of the constructor, so setting up the models does not
 * trigger a reload.
 */
package plugins.big.bigsnake.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnakeutils.icy.gui.CollapsiblePanel;
import plugins.big.bigsnakeutils.icy.gui.DetailPanelMode;

/**
 * The panel registers itself as the listener for both combo boxes and for the spinner, and tells
 * the sources apart by reference.
 */
public class InitializationSettingsPaneSD extends CollapsiblePanel implements ItemListener, ChangeListener
{
	private static final long serialVersionUID = -1174716044020562682L;

	/**
	 * Holds display strings only; getInitializationType maps the selected index to a
	 * GlobalSnakeInitialization constant.
	 */
	private final JComboBox<String> initializationComboBox_ = new JComboBox<String>();
	private final JComboBox<GlobalSnakeSortingType> sortingTypeComboBox_ = new JComboBox<GlobalSnakeSortingType>();

	private final JSpinner convexHullDilationCoefSpinner_ = new JSpinner();
	private final JLabel initializationLabel_ = new JLabel("Type");	
	private final JLabel sortingTypeLabel_ = new JLabel("Subsnakes sorting");	
	private final JLabel convexHullDilationCoefLabel_ = new JLabel("Hull dilation [%]");
	private final JLabel initializationTitleLabel_ = new JLabel("Initialization");
	/**
	 * There is a single entry, so index 0 is the only choice that can be selected.
	 */
	private final String[] initializationTypeStrings_ = {"Voronoi + convex hull"};
	/**
	 * The default spinner value in percent; getConvexHullDilationCoef returns 1.8 for it.
	 */
	private final int defaultDilationCoefInt_ = 180;
	
	// Parameters (ensure the possibility to handle double parameters with int in Spinner!)
	private static final double DISPLAY_COEF = 100d;
	
	// BiG-Snake
	private SubdivSnakeGS bigSnake_ = null;

	public InitializationSettingsPaneSD(String title, SubdivSnakeGS bigSnake)
	{
		super(title);
		bigSnake_ = bigSnake;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Two columns of 120 and 150 pixels; the weight of 1.0 on the second column makes it take
		// all extra width, so the controls stretch while the labels stay fixed.
		gridBagLayout.columnWidths = new int[] { 120, 150, 0 };
		gridBagLayout.rowHeights = new int[] { 25, 25, 26, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		// PANELS
		
		// ROW 0
		
		JPanel initializationLabelPanel = new JPanel();
		GridBagConstraints gbcInitializationLabelPanel = new GridBagConstraints();
		gbcInitializationLabelPanel.anchor = GridBagConstraints.EAST;
		gbcInitializationLabelPanel.insets = new Insets(0, 0, 5, 5);
		gbcInitializationLabelPanel.fill = GridBagConstraints.VERTICAL;
		gbcInitializationLabelPanel.gridx = 0;
		gbcInitializationLabelPanel.gridy = 0;
		// Rows 0 and 1 are tagged BASICS and row 2 ADVANCED; setVisibility later uses these tags
		// to decide which rows are shown.
		add(initializationLabelPanel, gbcInitializationLabelPanel, DetailPanelMode.BASICS);
		initializationLabelPanel.setLayout(new GridLayout(0, 1, 0, 0));
		initializationLabelPanel.add(initializationLabel_);
		
		JPanel initializationComboBoxPanel = new JPanel();
		GridBagConstraints gbcInitializationComboBoxPanel = new GridBagConstraints();
		gbcInitializationComboBoxPanel.anchor = GridBagConstraints.EAST;
		gbcInitializationComboBoxPanel.insets = new Insets(0, 0, 5, 0);
		gbcInitializationComboBoxPanel.fill = GridBagConstraints.BOTH;
		gbcInitializationComboBoxPanel.gridx = 1;
		gbcInitializationComboBoxPanel.gridy = 0;
		add(initializationComboBoxPanel, gbcInitializationComboBoxPanel, DetailPanelMode.BASICS);
		initializationComboBoxPanel.setLayout(new GridLayout(0, 1, 0, 0));
		initializationComboBoxPanel.add(initializationComboBox_);
		
		// Reset ComboBox type model
		initializationComboBox_.setModel(new DefaultComboBoxModel<String>(initializationTypeStrings_));
		// This runs before any listener is attached, so selecting the default fires no
		// itemStateChanged.
		initializationComboBox_.setSelectedIndex(0);
		
		// ROW 1
		
		JPanel convexHullDilationCoefLabelPanel = new JPanel();
		GridBagConstraints gbcConvexHullDilationCoefLabelPanel = new GridBagConstraints();
		gbcConvexHullDilationCoefLabelPanel.anchor = GridBagConstraints.EAST;
		gbcConvexHullDilationCoefLabelPanel.insets = new Insets(0, 0, 5, 5);
		gbcConvexHullDilationCoefLabelPanel.fill = GridBagConstraints.VERTICAL;
		gbcConvexHullDilationCoefLabelPanel.gridx = 0;
		gbcConvexHullDilationCoefLabelPanel.gridy = 1;
		add(convexHullDilationCoefLabelPanel, gbcConvexHullDilationCoefLabelPanel, DetailPanelMode.BASICS);
		convexHullDilationCoefLabelPanel.setLayout(new GridLayout(0, 1, 0, 0));
		convexHullDilationCoefLabelPanel.add(convexHullDilationCoefLabel_);
		
		JPanel convexHullDilationCoefSpinnerPanel = new JPanel();
		GridBagConstraints gbcConvexHullDilationCoefSpinnerPanel = new GridBagConstraints();
		gbcConvexHullDilationCoefSpinnerPanel.insets = new Insets(0, 0, 5, 0);
		gbcConvexHullDilationCoefSpinnerPanel.fill = GridBagConstraints.BOTH;
		gbcConvexHullDilationCoefSpinnerPanel.gridx = 1;
		gbcConvexHullDilationCoefSpinnerPanel.gridy = 1;
		add(convexHullDilationCoefSpinnerPanel, gbcConvexHullDilationCoefSpinnerPanel, DetailPanelMode.BASICS);
		convexHullDilationCoefSpinnerPanel.setLayout(new GridLayout(0, 1, 0, 0));
		convexHullDilationCoefSpinnerPanel.add(convexHullDilationCoefSpinner_);
		
		// Bounds in percent, giving dilation factors from 1.10 to 5.00 in steps of 0.05.
		Integer coefMinInt = new Integer(110);
		Integer coefStepInt = new Integer(5);
		Integer coefMaxInt = new Integer(500);
		Integer coefDefaultInt = new Integer(defaultDilationCoefInt_);
		// The model is built here but only installed on the spinner further down, still before the
		// change listener is attached.
		SpinnerNumberModel model = new SpinnerNumberModel(coefDefaultInt, coefMinInt, coefMaxInt, coefStepInt);
		
		// ROW 2
		
		JPanel sortingTypeLabelPanel = new JPanel();
		GridBagConstraints gbcSortingTypeLabelPanel = new GridBagConstraints();
		gbcSortingTypeLabelPanel.anchor = GridBagConstraints.EAST;
		gbcSortingTypeLabelPanel.insets = new Insets(0, 0, 5, 5);
		gbcSortingTypeLabelPanel.fill = GridBagConstraints.VERTICAL;
		gbcSortingTypeLabelPanel.gridx = 0;
		gbcSortingTypeLabelPanel.gridy = 2;
		// The sorting row is added in ADVANCED mode, so it is only shown when advanced details are
		// visible.
		add(sortingTypeLabelPanel, gbcSortingTypeLabelPanel, DetailPanelMode.ADVANCED);
		sortingTypeLabelPanel.setLayout(new GridLayout(0, 1, 0, 0));
		sortingTypeLabelPanel.add(sortingTypeLabel_);
		
		JPanel sortingTypeComboBoxPanel = new JPanel();
		GridBagConstraints gbcSortingTypeComboBoxPanel = new GridBagConstraints();
		gbcSortingTypeComboBoxPanel.anchor = GridBagConstraints.EAST;
		gbcSortingTypeComboBoxPanel.insets = new Insets(0, 0, 5, 0);
		gbcSortingTypeComboBoxPanel.fill = GridBagConstraints.BOTH;
		gbcSortingTypeComboBoxPanel.gridx = 1;
		gbcSortingTypeComboBoxPanel.gridy = 2;
		add(sortingTypeComboBoxPanel, gbcSortingTypeComboBoxPanel, DetailPanelMode.ADVANCED);
		sortingTypeComboBoxPanel.setLayout(new GridLayout(0, 1, 0, 0));
		sortingTypeComboBoxPanel.add(sortingTypeComboBox_);
		
		// Reset ComboBox type model
		sortingTypeComboBox_.setModel(new DefaultComboBoxModel<GlobalSnakeSortingType>(GlobalSnakeSortingType.values()));
		sortingTypeComboBox_.setSelectedIndex(0);
		
		// ROW1
				
		convexHullDilationCoefSpinner_.setModel(model);
		
		// Applies the inherited activeMode_ to every row after all of them have been added with
		// their modes.
		setVisibility(activeMode_);
		
		// Listeners are attached last; registering them earlier would reload snake parameters
		// while the panel is still half built.
		initializationComboBox_.addItemListener(this);
		convexHullDilationCoefSpinner_.addChangeListener(this);
		sortingTypeComboBox_.addItemListener(this);
	}
	
	/* LISTENERS */
	
	// Only one spinner here
	public void stateChanged(ChangeEvent e)
	{		
		Object source = e.getSource();
		
		// The reload re-reads the panel's values, including the dilation coefficient.
		if(source == convexHullDilationCoefSpinner_)
		{
			bigSnake_.loadSnakeParametersFromInterface();
		}
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		Object source = e.getSource();

		// The single initialization type leaves nothing to update, so this source is ignored.
		if(source == initializationComboBox_)
		{
			// Only one initialization type, nothing to reload
		}
		else if(source == sortingTypeComboBox_)
		{
			bigSnake_.loadSnakeParametersFromInterface();
		}
	}
	
	// ACCESSORS
	
	public double getConvexHullDilationCoef()
	{
		// convexHullDilationCoef_ displayed as a percentage
		Integer valueInt = (Integer) convexHullDilationCoefSpinner_.getValue();
		// Turns the integer percentage into a factor, for example 180 / 100 = 1.8 and 110 / 100 =
		// 1.1.
		double value = valueInt.intValue() / DISPLAY_COEF;
		
		return value;
	}

	public GlobalSnakeInitialization getInitializationType()
	{
		// Index 0 gives BOUNDED_VORONOI; any other index, including -1 when nothing is selected,
		// gives null.
		switch(initializationComboBox_.getSelectedIndex())
		{
			case 0: return GlobalSnakeInitialization.BOUNDED_VORONOI;
			default: return null;
		}
	}
	
	public GlobalSnakeSortingType getSortingType() 
	{
		// The model holds only GlobalSnakeSortingType constants, so the item is one of them, or
		// null when nothing is selected.
		return (GlobalSnakeSortingType) sortingTypeComboBox_.getSelectedItem();
	}
}
