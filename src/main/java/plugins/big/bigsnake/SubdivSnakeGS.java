/*
 * Runs an Icy plugin that segments several nuclei at once. It builds a Swing control frame, runs
 * nuclei detection, and seeds a GlobalSnake made of subsnakes from the detected nuclei. Users can
 * then decompose, edit, optimize, copy, paste and measure those snakes. Snakes live in
 * SnakeKeeperSD objects grouped per image sequence in one table guarded by a single lock. Most
 * actions look up the focused sequence, build its lookup tables if stale, then work on that
 * sequence's active keeper on a new worker thread. A GlobalSnake can only be created after
 * detection succeeds, and Jaccard measures depend on the initializer left by the last creation or
 * update; when driven by the block framework the plugin only declares inputs and outputs and
 * builds no GUI.
 */
package plugins.big.bigsnake;

import icy.gui.component.BorderedPanel;
import icy.gui.dialog.MessageDialog;
import icy.gui.frame.IcyFrameAdapter;
import icy.gui.frame.IcyFrameEvent;
import icy.gui.frame.progress.AnnounceFrame;
import icy.gui.frame.progress.ProgressFrame;
import icy.gui.main.ActiveSequenceListener;
import icy.gui.main.ActiveViewerListener;
import icy.gui.main.GlobalSequenceListener;
import icy.gui.main.GlobalViewerListener;
import icy.gui.viewer.Viewer;
import icy.gui.viewer.ViewerEvent;
import icy.main.Icy;
import icy.plugin.abstract_.PluginActionable;
import icy.resource.ResourceUtil;
import icy.roi.ROI;
import icy.sequence.Sequence;
import icy.sequence.SequenceEvent;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.poi.ss.usermodel.Workbook;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.lang.BlockDescriptor;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.ezplug.EzGUI;
import plugins.adufour.roi.ROIMeasures;
import plugins.adufour.vars.lang.Var;
import plugins.adufour.vars.lang.VarBoolean;
import plugins.adufour.vars.lang.VarDouble;
import plugins.adufour.vars.lang.VarEnum;
import plugins.adufour.vars.lang.VarInteger;
import plugins.adufour.vars.lang.VarSequence;
import plugins.adufour.vars.lang.VarWorkbook;
import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.core.Snake2DClipboardSD;
import plugins.big.bigsnake.gui.GlobalSnakeSettingsPaneSD;
import plugins.big.bigsnake.gui.ImageSettingsPaneSD;
import plugins.big.bigsnake.gui.InitializationSettingsPaneSD;
import plugins.big.bigsnake.gui.NucleiDetectionSettingsPaneSD;
import plugins.big.bigsnake.gui.PlugInFrameSD;
import plugins.big.bigsnake.gui.ToolTipsMessagesSD;
import plugins.big.bigsnake.io.InputFormatSD;
import plugins.big.bigsnake.jaccard.JaccardIndexMode;
import plugins.big.bigsnake.jaccard.JaccardSubsnakeStatistics;
import plugins.big.bigsnake.keeper.KeepersListSD;
import plugins.big.bigsnake.keeper.SnakeKeeperSD;
import plugins.big.bigsnake.nuclei.NucleiDetector;
import plugins.big.bigsnake.roi.SnakeEditModeSD;
import plugins.big.bigsnake.snake.ESnakeParametersSD;
import plugins.big.bigsnake.snake.ESnakeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnake.snake.Enums.ShapeSpaceTypeSD;
import plugins.big.bigsnake.snake.Enums.SnakeTypeSD;
import plugins.big.bigsnake.snake.GlobalSnakeInitializer;
import plugins.big.bigsnake.snake.GlobalSnakeParametersSD;
import plugins.big.bigsnake.snake.GlobalSnakeSD;
import plugins.big.bigsnake.snake.SubsnakeInitialShape;
import plugins.big.bigsnake.snake.SubsnakeSD;
import plugins.big.bigsnake.voronoi.VoronoiDiagram;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

/**
 * Allows to segment several nuclei simultaneously, using GlobalSnakes.
 * @see GlobalSnakeSD
 */
public class SubdivSnakeGS extends
			PluginActionable implements Block,
		 					ActionListener,
		 					ActiveSequenceListener,
		 					ActiveViewerListener,
		 					GlobalSequenceListener,
		 					GlobalViewerListener,
		 					KeyListener
{
	// ==========
	// Plugin
	// ==========
	private SubdivSnakeGS mainPlugin_ = null;

	// ========================
	// Active Snake
	// ========================
	private final HashMap<Sequence, KeepersListSD> keepersListTable_ = new HashMap<Sequence, KeepersListSD>();
	/**
	 * Guards keepersListTable_, which maps each sequence to its list of snake keepers: every read
	 * or write of that table in this class happens between lock and unlock, including from the
	 * worker threads started below. Being a ReentrantLock, it may be taken again by a thread that
	 * already holds it.
	 */
	private final Lock keepersListLock_ = new ReentrantLock();
	
	// ========================
	// Nuclei & Initialization
	// ========================
	private int nSnakes_ = 0;
	/**
	 * The detector keeps the nuclei positions and the detection state that gate GlobalSnake
	 * creation and seed the subsnakes. The same instance is reused across runs, and each run first
	 * overwrites its settings from the detection pane. nSnakes_ just above counts the snakes
	 * created so far and supplies their IDs.
	 */
	private NucleiDetector nucleiDetector_ = new NucleiDetector(true);
	/**
	 * Stays null until getInitCoefsFromInterface first runs. The Jaccard measure reads its ordered
	 * seeds, so a GlobalSnake must have been created or updated before measuring.
	 */
	private GlobalSnakeInitializer initializer_ = null;
	
	// ========================
	// Images related variables
	// ========================
	private final HashMap< Sequence, ImageLUTContainerSD > imageLUTs_ = new HashMap< Sequence, ImageLUTContainerSD >();
	/**
	 * Records the viewers that already have this plugin as a key listener. Entries are only ever
	 * added, so addKeyListenerToViewer registers with a given viewer at most once over the
	 * plugin's life.
	 */
	private final HashMap<Viewer, Boolean> hasKeyListenerTable_ = new HashMap<Viewer, Boolean>();
	
	// ========================
	// GUI
	// ========================
	private final PlugInFrameSD plugInMainFrame_ = new PlugInFrameSD(this);
	
	/**
	 * Each settings pane is wrapped in a bordered panel that uses a one-card CardLayout. The panes
	 * themselves are created only in runStandalone, so they stay null when the plugin is driven as
	 * a block.
	 */
	private ImageSettingsPaneSD imageSettingsPane_ = null;
	private final JPanel imageSettingsPanel_ = new BorderedPanel();
	
	private InitializationSettingsPaneSD initializationSettingsPane_ = null;
	private final JPanel initializationSettingsPanel_ = new BorderedPanel();
	
	private NucleiDetectionSettingsPaneSD nucleiDetectionSettingsPane_ = null;
	private final JPanel nucleiDetectionSettingsPanel_ = new BorderedPanel();
	
	private GlobalSnakeSettingsPaneSD globalSnakeSettingsPane_ = null;
	private final JPanel globalSnakeSettingsPanel_ = new BorderedPanel();
	
	/**
	 * Starts with tip message 0; clicking the label replaces the text with whatever the
	 * no-argument getToolTipMessage returns.
	 */
	private final JLabel toolTipMessagesLabel_ = new JLabel(ToolTipsMessagesSD.getToolTipMessage(0), JLabel.CENTER);
	/**
	 * The move, resize and rotate buttons act as a radio group. setEditingMode marks exactly one
	 * of them selected, and getEditingMode reads those flags back to pick the mode given to new
	 * keepers.
	 */
	private final JButton moveSnakeButton_ = new JButton("");
	private final JButton resizeSnakeButton_ = new JButton("");
	private final JButton rotateSnakeButton_ = new JButton("");
	/**
	 * Create and decompose start disabled and are enabled from the detection result, so no
	 * GlobalSnake can be requested before nuclei exist.
	 */
	private final JButton createGlobalSnakeButton_ = new JButton("");
	private final JButton decomposeGlobalSnakeButton_ = new JButton("");
	private final JButton runNucleiDetectionButton_ = new JButton("");
	private final JButton optimizeSnakeButton_ = new JButton("");
	private final JButton optimizeAllSnakesButton_ = new JButton("");
	private final JButton deleteSnakeButton_ = new JButton("");
	
	/** Snake controls images size in pixels. */
	private static int ICONSIZE = 20;
	
	// ========================
	// Measures & utils
	// ========================
	
	private ROIMeasures roiMeasures_ = null;
	
	// ========================
	// Snake edit mode
	// ========================
	
	/** Actual ROI mode for 2D snakes. */
	private SnakeEditModeSD editingMode_ = null;
	
	// ========================
	// Copy and paste
	// ========================
	
	private final Snake2DClipboardSD clipboard_ = new Snake2DClipboardSD();
	
	// ========================
	//  Threads
	// ========================
	
	private final List<Thread> threadList_ = Collections.synchronizedList(new ArrayList<Thread>());
	
	// ========================
	// Blocks variables
	// ========================
	
	private final VarSequence inputSequenceBlock_ = new VarSequence("Input", null);
	/**
	 * Default values of the block inputs; declareInput decides which of them are exposed to the
	 * block framework.
	 */
	private final VarDouble sigmaBlock_ = new VarDouble("Smoothing", 10.0);  
	private final VarEnum< ESnakeTargetTypeSD > targetBrightnessBlock_ = new VarEnum< ESnakeTargetTypeSD >("Target brightness", ESnakeTargetTypeSD.DARK);
	private final VarInteger MBlock_ = new VarInteger("Control points", 3);
	private final VarInteger MLevelBlock_ = new VarInteger("Number of subdivision", 2);
	private final VarInteger MmScalingBlock_ = new VarInteger("m scaling factor", 2);
	private final VarEnum< ESnakeEnergyTypeSD > energyTypeBlock_ = new VarEnum< ESnakeEnergyTypeSD >("Energy type", ESnakeEnergyTypeSD.REGION);
	private final VarDouble alphaBlock_ = new VarDouble("Alpha", 0.0);
	private final VarEnum< ESnakePriorShapeTypeSD > priorShapeTypeBlock_ = new VarEnum< ESnakePriorShapeTypeSD >("Prior shape", ESnakePriorShapeTypeSD.NONE);
	private final VarEnum< ShapeSpaceTypeSD > shapeSpaceTypeBlock_ = new VarEnum< ShapeSpaceTypeSD >("Shape space", ShapeSpaceTypeSD.SIMILARITY);
	private final VarEnum< MultiresolutionTypeSD > multiresolutionTypeBlock_ = new VarEnum< MultiresolutionTypeSD >("Multiresolution", MultiresolutionTypeSD.MANUAL);
	private final VarEnum< BSplineBasis.BSplineBasisType > basisFunctionTypeBlock_ = new VarEnum< BSplineBasis.BSplineBasisType >("Basis function", BSplineBasis.BSplineBasisType.ESPLINE3);
	private final VarDouble betaBlock_ = new VarDouble("Beta", 0.0);
	private final VarInteger maxIterationsBlock_ = new VarInteger("Max iterations", 100);
	private final VarBoolean isImmortalBlock_ = new VarBoolean("Immortal", false);
	
	// ========================
	// Blocks I/O variables
	// ========================
	
	/* Blocks input parameters */
	private final VarEnum<InputFormatSD> inputFormatROI_ = new VarEnum<InputFormatSD>("Input snake format", InputFormatSD.ROI_Array);
	/**
	 * Snake sources for the block, declared as inputs together with the format selector above.
	 */
	private final VarWorkbook inputSnakeWorkbook_ = new VarWorkbook("Snake input workbook", (Workbook)null);
	private final Var<ROI[]> roiArray_ = new Var<ROI[]>("Array of ROIs", ROI[].class);
	
	/* Blocks output parameters */
	private final VarWorkbook outputSnakeWorkbook_ = new VarWorkbook("Snake output workbook", "outputSnakeWorkbook_");

	/**
	 * Because Block extends Runnable here, the block framework may call run too; the check below
	 * tells its call apart from a normal plugin launch.
	 */
	@Override
	public void run()
	{
		// Element 0 of the stack trace is getStackTrace itself and element 1 is this run method,
		// so element 2 is the caller. When that caller is BlockDescriptor, the block framework is
		// running the plugin, and the method returns without building any GUI.
		if(Thread.currentThread().getStackTrace()[2].getClassName().equals(BlockDescriptor.class.getName()))
		{
			// Invoked by the block GUI
			return;
		}
		else
		{
			// Every other caller gets the full interactive frame.
			runStandalone();
		}
				
	}
	
	/**
	 * Called when running as a standalone plugin.
	 */
	private void runStandalone()
	{
		// Anonymous listeners and the settings panes refer to the plugin through mainPlugin_. It
		// must be set before the panes below are constructed, or they would receive null.
		mainPlugin_ = this;
		
		// create settings panes
		nucleiDetectionSettingsPane_ = new NucleiDetectionSettingsPaneSD("Nuclei detection", nucleiDetector_);
		// The image pane receives the same imageLUTs_ map that this class reads, so both work on
		// one set of LUT containers keyed by sequence.
		imageSettingsPane_ = new ImageSettingsPaneSD("Image", imageLUTs_);
		initializationSettingsPane_ = new InitializationSettingsPaneSD("Initialization", mainPlugin_);
		globalSnakeSettingsPane_ = new GlobalSnakeSettingsPaneSD("GlobalSnake", mainPlugin_);
				
		// Add key listener for supporting some key based actions on the main viewer
		Viewer existedViewer = getActiveViewer();
		// Viewers activated later get the listener through viewerActivated; this call covers the
		// viewer already active when the plugin starts.
		if( existedViewer != null ) {
			addKeyListenerToViewer( existedViewer );
		}
		
		// Manage layout
		Container mainPane = plugInMainFrame_.getContentPane();

		// PAGE_AXIS stacks the sections top to bottom in the order they are added: detection,
		// initialization, image and GlobalSnake settings, then edit buttons, action buttons and
		// the tip label.
		mainPane.setLayout( new BoxLayout(mainPane, BoxLayout.PAGE_AXIS) );

		// Add nuclei detection panel
		nucleiDetectionSettingsPanel_.setLayout(new CardLayout() );
		// Each CardLayout panel holds a single card, so the card names only need to be distinct
		// keys.
		nucleiDetectionSettingsPanel_.add("pane0", nucleiDetectionSettingsPane_);
		mainPane.add(nucleiDetectionSettingsPanel_);
		
		// Add initialization panel
		initializationSettingsPanel_.setLayout(new CardLayout() );
		initializationSettingsPanel_.add("pane1", initializationSettingsPane_);
		mainPane.add(initializationSettingsPanel_);
		
		// Add image settings panel
		imageSettingsPanel_.setLayout(new CardLayout() );
		imageSettingsPanel_.add("pane2", imageSettingsPane_);
		mainPane.add(imageSettingsPanel_);
		
		// Add global snake settings panel
		globalSnakeSettingsPanel_.setLayout(new CardLayout() );
		globalSnakeSettingsPanel_.add("pane3", globalSnakeSettingsPane_);
		mainPane.add(globalSnakeSettingsPanel_);
		
		// Add a label for snake control panel
		JPanel interactionPanelHeader = new JPanel();
		interactionPanelHeader.setLayout(new BoxLayout(interactionPanelHeader, BoxLayout.LINE_AXIS));
		JLabel snakeEditLabel = new JLabel("Snake editing");
		interactionPanelHeader.add( snakeEditLabel );
		mainPane.add(interactionPanelHeader);
		
		// ====================================
		// Add buttons for snake editing
		// ====================================
		
		JPanel interactionPanel = new JPanel();

		// Nuclei detection
		Icon nucleiDetectionIcon = ResourceUtil.getAlphaIcon("target.png", ICONSIZE);
		runNucleiDetectionButton_.setIcon( nucleiDetectionIcon );
		runNucleiDetectionButton_.setToolTipText("Launch nuclei detection");
		
		// Add 2D global snakes
		Icon newGlobalSnakeIcon = ResourceUtil.getAlphaIcon("round_plus.png", ICONSIZE);
		createGlobalSnakeButton_.setIcon( newGlobalSnakeIcon );
		createGlobalSnakeButton_.setToolTipText("Add GlobalSnake");
		// Enabled only after runNucleiDetection reports a successful detection.
		createGlobalSnakeButton_.setEnabled(false);
		
		// Create subsnakes from a GlobalSnake (decompose)
		Icon decomposeGlobalSnakeIcon = ResourceUtil.getAlphaIcon("clipboard_cut.png", ICONSIZE-2);
		decomposeGlobalSnakeButton_.setIcon(decomposeGlobalSnakeIcon);
		decomposeGlobalSnakeButton_.setToolTipText("Decompose into Subsnakes");
		decomposeGlobalSnakeButton_.setEnabled(false);
		
		// Move active snake
		Icon imgiconMoveSnake = ResourceUtil.getAlphaIcon("cursor_arrow.png", ICONSIZE);
		moveSnakeButton_.setIcon(imgiconMoveSnake);
		moveSnakeButton_.setToolTipText("Move snake");
		// The three edit-mode buttons have their own listeners rather than actionPerformed.
		// setEditingMode updates the button flags and pushes the mode to every keepers list.
		moveSnakeButton_.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setEditingMode( SnakeEditModeSD.MOVE_SNAKE );
			}
		});
		
		// Dilate active snake
		Icon imgiconDilateSnake = ResourceUtil.getAlphaIcon("expand.png", ICONSIZE);
		resizeSnakeButton_.setIcon(imgiconDilateSnake);
		resizeSnakeButton_.setToolTipText("Dilate snake");
		resizeSnakeButton_.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setEditingMode( SnakeEditModeSD.DILATE_SNAKE );
			}
		});
		
		// Rotate active snake
		Icon imgiconRotateSnake = ResourceUtil.getAlphaIcon("rot_unclock.png", ICONSIZE);
		rotateSnakeButton_.setIcon(imgiconRotateSnake);
		rotateSnakeButton_.setToolTipText("Rotate snake");
		rotateSnakeButton_.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setEditingMode( SnakeEditModeSD.ROTATE_SNAKE );
			}
		});
		
		// MOVE_SNAKE becomes the starting mode. Since editingMode_ starts null, this call also
		// records it, and keepers created later read it back through getEditingMode.
		setEditingMode(SnakeEditModeSD.MOVE_SNAKE);
				
		// A GridLayout with a non-zero row count ignores the column count, so the six buttons end
		// up in one row of six cells.
		interactionPanel.setLayout(new GridLayout(1, 4));
		interactionPanel.add(runNucleiDetectionButton_);
		interactionPanel.add(createGlobalSnakeButton_);
		interactionPanel.add(decomposeGlobalSnakeButton_);
		interactionPanel.add(moveSnakeButton_);	
		interactionPanel.add(resizeSnakeButton_);	
		interactionPanel.add(rotateSnakeButton_);
		
		mainPane.add(interactionPanel);
		
		// Add a label for snake action panel
		JPanel actionPanelHeader = new JPanel();
		actionPanelHeader.setLayout(new BoxLayout(actionPanelHeader, BoxLayout.LINE_AXIS));
		JLabel actionLabel = new JLabel("Snake actions");
		actionPanelHeader.add( actionLabel );
		mainPane.add(actionPanelHeader);
		
		// Add buttons for snake actions
		JPanel actionPane = new JPanel();
		// One row of three cells for optimize, optimize all and delete.
		actionPane.setLayout(new GridLayout(1, 3));
		
		// Optimize active snake
		Icon optimizeActiveSnakeIcon = ResourceUtil.getAlphaIcon("playback_play.png", ICONSIZE);
		optimizeSnakeButton_.setIcon(optimizeActiveSnakeIcon);
		optimizeSnakeButton_.setToolTipText("Optimize active snake");
		
		// Optimize all snakes button
		Icon optimizeAllSnakesIcon = ResourceUtil.getAlphaIcon("playback_ff.png", ICONSIZE);
		optimizeAllSnakesButton_.setIcon(optimizeAllSnakesIcon);
		optimizeAllSnakesButton_.setToolTipText("Optimize all snakes");
		
		// Remove active snake
		Icon deleteSnakeIcon = ResourceUtil.getAlphaIcon("trash.png", ICONSIZE);
		deleteSnakeButton_.setIcon(deleteSnakeIcon);
		deleteSnakeButton_.setToolTipText("Remove active snake");
		
		actionPane.add(optimizeSnakeButton_);
		actionPane.add(optimizeAllSnakesButton_);
		actionPane.add(deleteSnakeButton_);
		
		// These six buttons share actionPerformed, which dispatches on the event source.
		decomposeGlobalSnakeButton_.addActionListener(this);
		runNucleiDetectionButton_.addActionListener(this);
		createGlobalSnakeButton_.addActionListener(this);
		optimizeSnakeButton_.addActionListener(this);
		optimizeAllSnakesButton_.addActionListener(this);
		deleteSnakeButton_.addActionListener(this);
		
		// Delete active snake with the Delete key
		deleteSnakeButton_.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "doDeleteAction");
		// WHEN_IN_FOCUSED_WINDOW lets the key work whenever the window holding the plugin frame
		// has focus, not just the button. The action simply clicks the delete button, which
		// reaches removeActiveSnake through actionPerformed.
		deleteSnakeButton_.getActionMap().put("doDeleteAction", new AbstractAction() {
			private static final long serialVersionUID = -4139948974574644979L;
				@Override
				public void actionPerformed(ActionEvent e) {
				deleteSnakeButton_.doClick();
			}
		});
		
		// Delete active snake with the Backspace key
		deleteSnakeButton_.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "doDeleteAction");
		// Backspace is mapped to the same action name, so this put replaces the action stored
		// above; both keys end up triggering a click on the delete button.
		deleteSnakeButton_.getActionMap().put("doDeleteAction", new AbstractAction() {
			private static final long serialVersionUID = 1720306735845428242L;
				@Override
				public void actionPerformed(ActionEvent e) {
				deleteSnakeButton_.doClick();
			}
		});
		
		mainPane.add(actionPane);
		
		JPanel sequencePane = new JPanel();
		sequencePane.add( toolTipMessagesLabel_ );
		toolTipMessagesLabel_.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The tip changes on each click of the label.
				toolTipMessagesLabel_.setText(ToolTipsMessagesSD.getToolTipMessage());
			}
		});
		
		mainPane.add(sequencePane);
		
		// Listen to sequence and viewer events, and stop listening when the frame is closed
		Icy.getMainInterface().addActiveSequenceListener( this );
		Icy.getMainInterface().addActiveViewerListener( this );
		Icy.getMainInterface().addGlobalSequenceListener( this );
		Icy.getMainInterface().addGlobalViewerListener( this );
		plugInMainFrame_.addFrameListener(new IcyFrameAdapter()
		{
			@Override
			public void icyFrameClosed(IcyFrameEvent e)
			{
				Icy.getMainInterface().removeActiveSequenceListener( mainPlugin_ );
				Icy.getMainInterface().removeActiveViewerListener( mainPlugin_ );
				Icy.getMainInterface().removeGlobalSequenceListener( mainPlugin_ );
				Icy.getMainInterface().removeGlobalViewerListener( mainPlugin_ );
			}
		});
		// Packing after every component is added sizes the frame to its content. The handlers
		// repack when the frame moves between internal and external display, so it fits its new
		// container.
		plugInMainFrame_.pack();
		plugInMainFrame_.addFrameListener(new IcyFrameAdapter()
		{
			@Override
			public void icyFrameInternalized(IcyFrameEvent e)
			{
				plugInMainFrame_.pack();
			}
			@Override
			public void icyFrameExternalized(IcyFrameEvent e)
			{
				plugInMainFrame_.pack();
			}
		});
		addIcyFrame(plugInMainFrame_);
		
		// Centered before being shown, so it does not appear first at a default position.
		plugInMainFrame_.center();
		plugInMainFrame_.setVisible(true);
		
	}
	
	@Override
	public void terminatePlugin() 
	{
		// Closes the measures window, turns every snake into ROIs and clears the table, then
		// detaches the key listeners. removeAllKeyListeners only reaches viewers of the sequences
		// that getSequences still returns.
		closeROIMeasures();
		convertAllSnakesToROIs();
		removeAllKeyListeners();
	}
	
	/**
	 * Tests whether a given snake keeper is active.
	 * @return true if the keeper is the active one of the focused sequence
	 */
	public boolean isActiveSnake(SnakeKeeperSD keeper)
	{
		// Only the focused sequence's list is consulted. A keeper that belongs to another sequence
		// therefore reports false, as do cases with no focused sequence or no list.
		Sequence focusedSequence = getActiveSequence();
		if( focusedSequence == null )
			return false;
		
		keepersListLock_.lock();
		try {
			if( keepersListTable_.containsKey(focusedSequence) )
			{
				KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
				if( keepersList == null )
					return false;
				
				return keepersList.isActiveSnakeKeeper(keeper);
			}
		}
		finally {
			keepersListLock_.unlock();
		}
		return false;
	}
	
	/**
	 * Activate a given keeper.
	 * @param keeper
	 */
	public void activateSnake(SnakeKeeperSD keeper) 
	{
		// As in isActiveSnake, only the focused sequence's list is searched, so a keeper from
		// another sequence is not found.
		Sequence focusedSequence = getActiveSequence();
		if( focusedSequence == null )
			return;
		
		keepersListLock_.lock();
		try {
			if( keepersListTable_.containsKey(focusedSequence) )
			{
				KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
				if( keepersList == null )
					return;
				
				boolean success = keepersList.activateSnakeKeeper(keeper);
				
				// show the parameters of an activated GlobalSnake in the settings pane
				if( keeper.snake_ instanceof GlobalSnakeSD )
				{
					// The pane is loaded from the keeper's parameters whether or not activation
					// succeeded. The cast assumes a GlobalSnakeSD keeper carries
					// GlobalSnakeParametersSD.
					globalSnakeSettingsPane_.setSnakeParameters( (GlobalSnakeParametersSD) keeper.getESnakeParameters() );
				}
				
				if( !success )
				{
					System.err.println( "activateSnake: The SnakeKeeper could not be activated." );
				}
			}
		}
		finally {
			keepersListLock_.unlock();
		}
	}
	
	
	/** 
	 * Runs the nuclei detector on the active image.
	 */
	private void runNucleiDetection()
	{
		// Detection runs on its own thread so the Swing event thread is not blocked. The caller
		// adds the thread to threadList_ before starting it, and the thread removes itself in
		// finally on every exit path, including the early return.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// get active image
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
					
					// Run detection with updated parameters
					nucleiDetector_.setManualMode(nucleiDetectionSettingsPane_.isManualMode());
					if( nucleiDetector_.isManualMode() )
					{
						// In manual mode the detector works on the focused sequence. Otherwise it
						// uses the sequence, LoG sigma and threshold chosen in the detection pane,
						// which may be a different image from the focused one.
						nucleiDetector_.setSequence(getActiveSequence());
					}
					else
					{
						nucleiDetector_.setSequence(nucleiDetectionSettingsPane_.getSequenceWithNuclei());
						nucleiDetector_.setSigmaLoG(nucleiDetectionSettingsPane_.getSigmaLoG());
						nucleiDetector_.setThreshold(nucleiDetectionSettingsPane_.getThreshold());
					}
					nucleiDetector_.run();
					
					// (re)initialize buttons
					createGlobalSnakeButton_.setEnabled(nucleiDetector_.isDetectionOk());
					decomposeGlobalSnakeButton_.setEnabled(nucleiDetector_.isDetectionOk());
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}
	
	/**
	 * Returns the initial shapes of all subsnakes, computed from the detected nuclei and the GUI parameters,
	 * or null if fewer than two nuclei are available.
	 * {@link SubsnakeInitialShape}
	 */
	private List<SubsnakeInitialShape> getInitCoefsFromInterface() 
	{
		// Check we have enough nodes
		if( nucleiDetector_.getNucleiPositions().size() <= 1 )
		{
			// Callers treat null as failure and abort. With 0 or 1 nucleus the method returns
			// here; with exactly 2, TWO_CELLS is forced whatever the pane says; with 3 or more,
			// the pane's initialization type is used.
			System.err.println("More than 1 nuclei should be detected or provided, please launch detector again"); 
			return null;
		}
		
		GlobalSnakeInitialization initType;
		
		// special case where we just have 2 nuclei
		if( nucleiDetector_.getNucleiPositions().size() == 2)
			initType = GlobalSnakeInitialization.TWO_CELLS;
		else
			initType = initializationSettingsPane_.getInitializationType();
		
		// create the initializer of the initial shapes
		GlobalSnakeSortingType sortingType = initializationSettingsPane_.getSortingType();
		// The initializer is kept in a field, replacing any earlier one, because
		// measureJaccardOverSubsnakes later needs its ordered seeds.
		initializer_ = new GlobalSnakeInitializer(initType, sortingType);
		
		// for Voronoi diagram, the nuclei are used as the sites of the Voronoi diagram
		if( initType == GlobalSnakeInitialization.BOUNDED_VORONOI) 
		{
			// Each nucleus becomes a site of a Voronoi diagram sized to the detector's image, with
			// the pane's convex hull dilation coefficient. For example, 5 detected nuclei give 5
			// sites and so 5 cells to start from.
			VoronoiDiagram voronoi = new VoronoiDiagram( nucleiDetector_.getWidth(), 
					 									 nucleiDetector_.getHeight(), 
					 									 nucleiDetector_.getNucleiPositionsAsArray(), 
					 									 initializationSettingsPane_.getConvexHullDilationCoef() );
			
			
			initializer_.setVoronoiDiagram( voronoi );
		}
		else if(initType == GlobalSnakeInitialization.TWO_CELLS ){
			// TWO_CELLS receives the two nucleus positions directly as seeds; other types get
			// nothing extra here.
			initializer_.setSpecificSeeds(nucleiDetector_.getNucleiPositions());
		}
				
		// One initial shape per subsnake, built by the initializer configured above.
		return initializer_.getInitialShapes();
	}
	
	
	/**
	 * Adds a new SnakeKeeper to the current list (initializing a new GlobalSnake).
	 * @see SnakeKeeperSD
	 */
	private void addAndActivateGlobalSnake() 
	{
		// Builds the GlobalSnake off the event thread; the thread registers in threadList_ the
		// same way as the other workers.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// involves GUI parameters
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
	
					// Every snake needs the LUT container of its sequence. The container is
					// rebuilt only when isLUTUpToDate reports it stale, and a failed build shows
					// the exception message and aborts before any snake is made.
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							return;
						}
					}
					
					// the nuclei detection must have been run first
					if( !nucleiDetector_.isDetectionOk() )
					{
						// Without a successful detection there are no nuclei to seed the
						// subsnakes, so nothing is created.
						System.err.println( "First, start nuclei detection !" ); 
						return;
					}
					
					ProgressFrame progressFrame1 = new ProgressFrame("Initializing GlobalSnake");
					List<SubsnakeInitialShape> allInitSubsnakeCoefs = getInitCoefsFromInterface();
					// Closed before the null check, so the progress frame does not stay open when
					// initialization fails.
					progressFrame1.close();
					
					if( allInitSubsnakeCoefs == null ){
						System.out.println("Error occured during initialization");
						return;
					}
					
					ProgressFrame progressFrame2 = new ProgressFrame("Creating a new GlobakSnake");
					// The parameters are a snapshot of the GlobalSnake pane at this moment,
					// combined with the initial subsnake shapes just computed.
					GlobalSnakeParametersSD parameters = new GlobalSnakeParametersSD(
														allInitSubsnakeCoefs,
														globalSnakeSettingsPane_.getSubdivLevel(),
														globalSnakeSettingsPane_.getTargetBrightness(),
														globalSnakeSettingsPane_.getBasisFunctionType(),
														globalSnakeSettingsPane_.getEnergyType(),
														globalSnakeSettingsPane_.getGlobalEnergyType(),
														globalSnakeSettingsPane_.getMaxIterations(),
														globalSnakeSettingsPane_.isImmortal(),
														globalSnakeSettingsPane_.showCommonEdges(),
														globalSnakeSettingsPane_.getIntermediateSubdiv());
					GlobalSnakeSD globalSnake = new GlobalSnakeSD(imageLUTContainer, parameters);
					SnakeKeeperSD keeper = new SnakeKeeperSD(imageLUTContainer.getOriginalSequence(), globalSnake, mainPlugin_);
					// nSnakes_ is raised by every snake created here, in decomposeGlobalSnake and
					// in pasteSnake, and is never lowered in this class. IDs therefore keep
					// rising: after three snakes the next keeper is "4", even if earlier ones were
					// removed.
					nSnakes_++;
					keeper.setID( String.valueOf(nSnakes_) );
					// The new keeper takes the currently selected edit mode, so it responds to the
					// mode buttons like the existing ones.
					keeper.setSnakeEditMode(getEditingMode());
					
					keepersListLock_.lock();
					try {
						// A sequence gets its KeepersListSD lazily with its first snake. Either
						// branch adds the keeper and makes it the active one.
						if( keepersListTable_.containsKey(focusedSequence) )
						{
							KeepersListSD list = keepersListTable_.get( focusedSequence );
							list.addAndActivateKeeper(keeper);
						}
						else
						{
							KeepersListSD list = new KeepersListSD();
							list.addAndActivateKeeper(keeper);
							keepersListTable_.put(focusedSequence, list);
						}
					}
					finally {
						keepersListLock_.unlock();
					}

					progressFrame2.close();
					
					// In manual mode the nuclei ROI is removed from the image once the GlobalSnake
					// exists.
					if( nucleiDetector_.isManualMode() ){
						nucleiDetector_.removeNucleiROI();
					}
					
					createGlobalSnakeButton_.setEnabled(nucleiDetector_.isDetectionOk());
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}
	
	/**
	 * Decompose an active globalSnake in subsnakes.
	 */
	private void decomposeGlobalSnake()
	{
		// Replaces the active GlobalSnake of the focused sequence by one independent keeper per
		// subsnake.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// get the current clicked Sequence
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
					
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							return;
						}
					}

					SnakeKeeperSD activeKeeper = null;
					
					keepersListLock_.lock();
					try {
						// A missing list only shows a notice. A list without an active keeper
						// leaves activeKeeper null, so the method ends without further action.
						if( keepersListTable_.get(focusedSequence) != null ){
							KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
							if( keepersList != null ){
								if( keepersList.getActiveSnakeKeeper() != null ){
									activeKeeper = keepersList.getActiveSnakeKeeper();
								} 
							}
						} else {
							new AnnounceFrame("No snakes detected. Add a snake first.");
						}
					}
					finally {
						keepersListLock_.unlock();
					}
					
					// if activeKeeper is a globalSnake
					if( activeKeeper != null && activeKeeper.snake_ instanceof GlobalSnakeSD ){
						ProgressFrame progressFrame = new ProgressFrame("Creating Subsnakes");

						// The GlobalSnake reference is taken before removeActiveSnake drops its
						// keeper, so its subsnakes can still be read afterwards. removeActiveSnake
						// takes the lock itself, which is why it is called outside the locked
						// block.
						GlobalSnakeSD activeGlobalSnake =  (GlobalSnakeSD) activeKeeper.snake_;
						// remove active GlobalSnake
						removeActiveSnake();
						// Each subsnake gets its own keeper, added and activated in turn, so the
						// last subsnake ends up active. A GlobalSnake with 4 subsnakes and
						// nSnakes_ at 1 yields keepers "2" to "5".
						for( int i = 0 ; i < activeGlobalSnake.getNumSubsnakes() ; i++ ){
							SubsnakeSD subsnake = activeGlobalSnake.getSubsnake(i);
							SnakeKeeperSD keeper = new SnakeKeeperSD(imageLUTContainer.getOriginalSequence(), subsnake, mainPlugin_);
							nSnakes_++;
							keeper.setID( String.valueOf(nSnakes_) );
							keeper.setSnakeEditMode(getEditingMode());
							
							keepersListLock_.lock();
							try {
								if( keepersListTable_.containsKey(focusedSequence) )
								{
									KeepersListSD list = keepersListTable_.get( focusedSequence );
									list.addAndActivateKeeper(keeper);
								}
								else
								{
									KeepersListSD list = new KeepersListSD();
									list.addAndActivateKeeper(keeper);
									keepersListTable_.put(focusedSequence, list);
								}
							}
							finally {
								keepersListLock_.unlock();
							}
						}
						progressFrame.close();
						decomposeGlobalSnakeButton_.setEnabled(nucleiDetector_.isDetectionOk());
						// Jaccard measures become available once subsnakes exist;
						// removeActiveSnake disables them again when a list empties.
						plugInMainFrame_.enableJaccardMenuItems();
					}
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}
	
	/**
	 * Converts the snakes of all sequences to ROIs and clears the keepers table.
	 */
	private void convertAllSnakesToROIs()
	{
		keepersListLock_.lock();
		try {
			for( Map.Entry< Sequence, KeepersListSD > entry : keepersListTable_.entrySet() )
			{
				// Null and empty lists are skipped because they have no snakes to convert.
				KeepersListSD keepersList = entry.getValue();
				if( keepersList == null || keepersList.isEmpty() )
					continue;
				
				keepersList.convertAllSnakesToROIs();
			}
			// The table is cleared for every sequence, including skipped ones, so no keeper
			// remains after the call.
			keepersListTable_.clear();
		}
		finally {
			keepersListLock_.unlock();
		}

	}
	
	/**
	 * Deactivates a given keeper.
	 * @param keeper
	 */
	public void deactivateSnake(SnakeKeeperSD keeper) 
	{
		// Mirrors activateSnake: only the focused sequence's list is searched, and a failed
		// deactivation is only reported on stderr.
		Sequence focusedSequence = getActiveSequence();
		if( focusedSequence == null )
			return;
		
		keepersListLock_.lock();
		try {
			if( keepersListTable_.containsKey(focusedSequence) )
			{
				KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
				if( keepersList == null )
					return;
				
				boolean success = keepersList.deactivateSnakeKeeper(keeper);
				
				if( !success )
				{
					System.err.println( "activateSnake: The ESnakeKeeper could not be activated." );
				}
			}
		}
		finally 
		{
			keepersListLock_.unlock();
		}
		
	}
	

	/** 
	 * Removes the active keeper from the current list.
	 */
	private void removeActiveSnake()
	{
		// Runs on the caller's thread, the Swing thread for the button and keys or a worker thread
		// from decomposeGlobalSnake, and takes the lock itself.
		Sequence focusedSequence = getActiveSequence();
		if( focusedSequence == null )
		{
			@SuppressWarnings("unused")
			AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
			return;
		}
		
		keepersListLock_.lock();
		try {
			if( keepersListTable_.containsKey(focusedSequence) )
			{
				KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
				if( keepersList != null ){
					keepersList.removeActiveSnakeKeeper();
					
					// disable the Jaccard menu items when no snake is left
					if( keepersList.getNumKeepers() < 1 ){
						// Fewer than one keeper means the focused sequence has no snake left to
						// measure.
						plugInMainFrame_.disableJaccardMenuItems();
					}
				}
			}
		}
		finally 
		{
			keepersListLock_.unlock();
		}

	}
	
	/**
	 * Update the active snake using parameters found in the interface.
	 */
	public void loadSnakeParametersFromInterface()
	{
		// get the current clicked Sequence
		Sequence focusedSequence = getActiveSequence();
		// Unlike most actions, this one runs on the caller's thread. It holds the lock for the
		// whole update, including the initial-shape computation.
		if( focusedSequence == null )
			return;
		keepersListLock_.lock();
		try {
			if( !keepersListTable_.containsKey(focusedSequence) )
				return;
			
			KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
			if( keepersList == null )
				return;
			
			SnakeKeeperSD activeSnakeKeeper = keepersList.getActiveSnakeKeeper();
			if( activeSnakeKeeper == null )
				return;
			
			// check if the nuclei are detected/manually added before globalSnake computation
			if( !nucleiDetector_.isDetectionOk() )
			{
				System.err.println( "Could not loadSnakeParametersFromInterface (no nuclei detection) !" );
				return;
			}
				
			// update initial shapes 
			ProgressFrame progressFrame = new ProgressFrame("Updating GlobalSnake");
			// The initial shapes are recomputed from the current nuclei and pane settings rather
			// than taken from the active snake, and the call also replaces initializer_.
			List<SubsnakeInitialShape> allInitSubsnakeCoefs = getInitCoefsFromInterface();
			if( allInitSubsnakeCoefs == null ){
				// The progress frame is closed on this failure path as well as after the update,
				// so it never outlives the method.
				progressFrame.close();
				System.out.println("Error occured during control points initialization");
				return;
			}
			
			// Create an ESnakeParameters with the parameters of the interface
			ESnakeParametersSD snakeParameters = new GlobalSnakeParametersSD(
														allInitSubsnakeCoefs,
														globalSnakeSettingsPane_.getSubdivLevel(),
														globalSnakeSettingsPane_.getTargetBrightness(),
														globalSnakeSettingsPane_.getBasisFunctionType(),
														globalSnakeSettingsPane_.getEnergyType(),
														globalSnakeSettingsPane_.getGlobalEnergyType(),
														globalSnakeSettingsPane_.getMaxIterations(),
														globalSnakeSettingsPane_.isImmortal(),
														globalSnakeSettingsPane_.showCommonEdges(),
														globalSnakeSettingsPane_.getIntermediateSubdiv());
			
			// Apply the new parameters to the active snake
			activeSnakeKeeper.setSnakeParameters(snakeParameters, null);
			System.out.println(activeSnakeKeeper.snake_);
			
			progressFrame.close();
		}
		finally
		{
			keepersListLock_.unlock();
		}
	}
	
	/** 
	 * Deactivates the active snake and reports that loading snakes from XML is not supported.
	 */
	public void loadSnakesFromXML()
	{
		// Only deactivates the active keeper of the focused sequence and then shows the
		// unsupported notice; no snake is read.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// get the current clicked Sequence
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No sequence loaded. Please open an image first.");
						return;
					}
					
					// Deactivate the active ESnakeKeeper
					keepersListLock_.lock();
					try {
						if( keepersListTable_.containsKey( focusedSequence ) )
						{
							KeepersListSD keepersList = keepersListTable_.get( focusedSequence );
							keepersList.deactivateActiveSnakeKeeper();
						}
					}
					finally {
						keepersListLock_.unlock();
					}
					
					// TO DO handle snakes loading with ROI
					MessageDialog.showDialog("XML I/O not supported.", MessageDialog.WARNING_MESSAGE);
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}

	/**
	 * Reports that saving snakes to XML is not supported.
	 */
	public void saveSnakesToXML()
	{
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// get the current clicked Sequence
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}

					// nSnakes_ counts snakes ever created, so this check passes once any snake has
					// been made, even if all were later removed.
					if( nSnakes_ <= 0 )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No snake curves detected. Please, add one first.");
						return;
					}
				
					// TO DO handle snakes saving with ROI
					MessageDialog.showDialog("XML I/O not supported", MessageDialog.WARNING_MESSAGE);
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}
	
	/**
	 * Reports that ROI measures are not supported.
	 */
	public void measureSnakes()
	{
		// Only shows a warning; roiMeasures_ is not set here.
		MessageDialog.showDialog("Measure ROI not supported.", MessageDialog.WARNING_MESSAGE);
	}
	
	/**
	 * Measures Jaccard index over subsnakes.
	 * @param withGUI
	 * @param mode Measure Jaccard index on regions or boundaries.
	 */
	public void measureJaccardOverSubsnakes(boolean withGUI, JaccardIndexMode mode)
	{
		// The measure runs on a worker thread; withGUI and mode are passed unchanged to
		// JaccardSubsnakeStatistics.run.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// involves GUI parameters
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
					
					keepersListLock_.lock();
					try {
						if( keepersListTable_.get(focusedSequence) != null ){
							KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
							if( keepersList != null ){
								// The active keeper is set aside, the statistics run over the
								// whole list with the seeds ordered by the last initializer, and
								// the same keeper is activated again, all while holding the lock.
								// initializer_ must be set by an earlier GlobalSnake creation or
								// update.
								SnakeKeeperSD activeKeeperBkp = keepersList.getActiveSnakeKeeper();
								
								// Deactivate the active keeper (if there is one) 
								if(activeKeeperBkp != null){
									keepersList.deactivateActiveSnakeKeeper();
								} 
								
								// begin of jaccard measures
								JaccardSubsnakeStatistics jaccard = new JaccardSubsnakeStatistics( keepersList, initializer_.getOrderedSeeds() );
								jaccard.run(withGUI, mode);
								
								//Reactivate the previously active keeper
								if(activeKeeperBkp != null){
									keepersList.activateSnakeKeeper(activeKeeperBkp);
								} 
							}
						} else {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame("No snakes detected. Add a snake first.");
						}
					}
					finally {
						keepersListLock_.unlock();
					}

				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
		
	}
	
	/** 
	 * Copies the active snake to the clipboard.
	 * @see Snake2DClipboardSD
	 */
	private void copySnake()
	{
		// get the focused sequence
		Sequence focusedSequence = getActiveSequence();
		if( focusedSequence == null )
			return;
		
		keepersListLock_.lock();
		try {
			if( keepersListTable_.containsKey(focusedSequence) )
			{
				// The table is checked with containsKey before the lookup, so a present key is
				// used as is.
				SnakeKeeperSD keeper = keepersListTable_.get(focusedSequence).getActiveSnakeKeeper();
				if(keeper == null)
					return;
				
				boolean supportedSnake ;
				// GlobalSnakes are refused. A subsnake or any other snake stores its type,
				// parameters, copied nodes and custom prior shape, which pasteSnake uses to
				// rebuild it.
				if( keeper.snake_ instanceof GlobalSnakeSD )
				{
					MessageDialog.showDialog("Copy operation not supported for a GlobalSnake", MessageDialog.WARNING_MESSAGE);
					supportedSnake = false;
				}
				else if( keeper.snake_ instanceof SubsnakeSD )
				{
					clipboard_.setSnakeType( SnakeTypeSD.SUBSNAKE );
					supportedSnake = true;
				}
				else
				{
					clipboard_.setSnakeType( SnakeTypeSD.ESNAKE );
					supportedSnake = true;
				}
				
				if( supportedSnake )
				{
					clipboard_.setSnakeParameters( keeper.getESnakeParameters() );
					clipboard_.setSnakeNodes( keeper.getNodesCopy() );
					clipboard_.setCustomPriorShape( keeper.getCustomPriorShape() );
				}
			}
		}
		finally {
			keepersListLock_.unlock();
		}
	}
	
	/**
	 * Pastes a snake from the clipboard in the current image.
	 * @see Snake2DClipboardSD
	 */
	private void pasteSnake()
	{
		// Checked on the caller's thread, so an empty clipboard never starts a worker.
		if( clipboard_.isEmpty() )
		{
			@SuppressWarnings("unused")
			AnnounceFrame frame = new AnnounceFrame("The clipboard is empty. Copy a snake before.");
			return;
		}
		
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("Select an image first.");
						return;
					}
					
					// Every early return after this point closes the progress frame first.
					ProgressFrame progressFrame = new ProgressFrame("Pasting a snake");
					
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						progressFrame.close();
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							progressFrame.close();
							return;
						}
					}
					
					boolean supportedSnake = false;
					ESnakeSD snake = null;
					if( clipboard_.getSnakeType() == SnakeTypeSD.GLOBALSNAKE )
					{
						MessageDialog.showDialog("Paste operation not supported for a GlobalSnake", MessageDialog.WARNING_MESSAGE);
						 
						supportedSnake = false;
					}
					else if( clipboard_.getSnakeType() == SnakeTypeSD.SUBSNAKE )
					{
						// A subsnake is rebuilt with null, null and 0 for its remaining arguments;
						// any other type becomes a plain ESnakeSD that keeps the copied prior
						// shape.
						snake = new SubsnakeSD( imageLUTContainer, clipboard_.getSnakeParameters(), null, null, 0);
						supportedSnake = true;
					}
					else
					{
						snake = new ESnakeSD( imageLUTContainer, clipboard_.getSnakeParameters(), null, clipboard_.getCustomPriorShape());
						supportedSnake = true;
					}
					
					if( supportedSnake )
					{
						Snake2DNode nodes[] = clipboard_.getSnakeNodes();
						// Every node is shifted by 20 pixels in x and y before it is set on the
						// snake. For example, a node at (100, 50) is pasted at (120, 70).
						for( int i = 0 ; i < nodes.length ; i++ )
						{
							// place the snake at a slightly different position to avoid possible overlaps
							nodes[i].x += 20;
							nodes[i].y += 20;
						}
					
						snake.setNodes( nodes );
						
						// The pasted snake gets a fresh ID from nSnakes_ and the current edit
						// mode, like any newly created snake.
						SnakeKeeperSD keeper = new SnakeKeeperSD( imageLUTContainer.getOriginalSequence(), snake, mainPlugin_);
						nSnakes_++;
						keeper.setID( String.valueOf(nSnakes_) );
						keeper.setSnakeEditMode( getEditingMode() );
						
						keepersListLock_.lock();
						try{
							// Same lazy list creation as in addAndActivateGlobalSnake; the pasted
							// keeper becomes the active one.
							if( keepersListTable_.containsKey(focusedSequence) )
							{
								KeepersListSD list = keepersListTable_.get( focusedSequence );
								list.addAndActivateKeeper(keeper);
								
								// update GUI
								if( keeper.snake_ instanceof GlobalSnakeSD )
									globalSnakeSettingsPane_.setSnakeParameters( (GlobalSnakeParametersSD) keeper.getESnakeParameters() );
							}
							else
							{
								KeepersListSD list = new KeepersListSD();
								list.addAndActivateKeeper(keeper);

								// update GUI
								if( keeper.snake_ instanceof GlobalSnakeSD )
									globalSnakeSettingsPane_.setSnakeParameters( (GlobalSnakeParametersSD) keeper.getESnakeParameters() );
								
								keepersListTable_.put(focusedSequence, list);
							}
						}
						finally{
							keepersListLock_.unlock();
						}
					}
					
					progressFrame.close();
				}
				finally
				{
					threadList_.remove(this);
				}
			}
		};
		threadList_.add(thr);
		thr.start();
	}
	
	/**
	 * Optimizes the current snake.
	 */
	private void optimizeActiveSnake()
	{
		// Optimizes only the active keeper of the focused sequence, on its own worker thread.
		Thread thr = new Thread()
		{
			@Override
			public void run()
			{
				try{
					// involves GUI parameters
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
	
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							return;
						}
					}
					
					SnakeKeeperSD activeKeeper = null;
					
					// The lock is held only while finding the active keeper and is released before
					// the optimization starts, so other actions can use the table meanwhile.
					keepersListLock_.lock();
					try {
						if( keepersListTable_.get(focusedSequence) != null){
							KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
							if( keepersList != null ){
								if( keepersList.getActiveSnakeKeeper() != null ){
									activeKeeper = keepersList.getActiveSnakeKeeper();
								} 
							}
						} else {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame("No snakes detected. Add a snake first.");
						}
					}
					finally {
						keepersListLock_.unlock();
					}
					if( activeKeeper != null)
					{
						// The progress frame closes once startOptimization returns.
						ProgressFrame progressFrame = new ProgressFrame("Optimizing snake position");

						try{
							activeKeeper.startOptimization();
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
						finally
						{
							threadList_.remove(this);
						}
						progressFrame.close();
						
						while( activeKeeper.getIsOptimizing() )
						{
						}
					}
				}
				finally{
					threadList_.remove(this);
				}
				System.out.println("end optimization");
			}
		};
		threadList_.add(thr);
		thr.start();
			
	}
	
	/**
	 * Optimize all snakes.
	 */
	private void optimizeAllSnakes()
	{
		// Optimizes every keeper of the focused sequence, one after another, on a single worker
		// thread.
		Thread thr = new Thread()
		{
			@Override
			public void run()
			{
				try{
					// involves GUI parameters
					Sequence focusedSequence = getActiveSequence();
					if( focusedSequence == null )
					{
						@SuppressWarnings("unused")
						AnnounceFrame frame = new AnnounceFrame("No image detected. Please, open an image first.");
						return;
					}
	
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							return;
						}
					}
					
					SnakeKeeperSD activeKeeper = null;
					
					keepersListLock_.lock();
					try {
						if( keepersListTable_.get(focusedSequence) != null){
							KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
							if( keepersList != null ){
								// Each keeper is activated by index, started, and waited on until
								// it no longer reports optimizing before the next one begins. The
								// whole pass holds the lock, so other actions that need the table
								// wait until it ends.
								for(int i = 0; i < keepersList.getNumKeepers(); i++){
									if(keepersList.activateSnakeKeeper(i)){
										activeKeeper = keepersList.getActiveSnakeKeeper();
										if( activeKeeper != null){
											activeKeeper.startOptimization();
										}
									}
									do
									{
										System.out.println("i");
									}
									while( activeKeeper.getIsOptimizing() );
								}
							}
						} else {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame("No snakes detected. Add a snake first.");
						}
					}
					catch(InterruptedException e){
						e.printStackTrace();
					}
					finally {
						keepersListLock_.unlock();
					}
				}
				finally{
					threadList_.remove(this);
				}
				System.out.println("end optimization");
			}
		};
		threadList_.add(thr);
		thr.start();	
	}
	
	/**
	 * Returns the edit mode matching the selected edit mode button, or null if none is selected.
	 */
	private SnakeEditModeSD getEditingMode()
	{
		// Reads the selection flags that setEditingMode sets, checking move first, then resize,
		// then rotate.
		if ( moveSnakeButton_.isSelected() ) {
			return SnakeEditModeSD.MOVE_SNAKE;
		} else if ( resizeSnakeButton_.isSelected() ) {
			return  SnakeEditModeSD.DILATE_SNAKE;
		} else if ( rotateSnakeButton_.isSelected() ) {
			return SnakeEditModeSD.ROTATE_SNAKE;
		} else {
			return null;
		}
	}
	
	/** 
	 * Set the input actual editing mode, by setting the selected buttons state, and the snakekeepers internal state.
	 * @param editingMode
	 */
	private void setEditingMode(SnakeEditModeSD editingMode)
	{
		// set the GUI state depending on the input edit mode
		switch( editingMode )
		{
			// Each case marks its own button and clears the other two, so exactly one stays
			// selected. editingMode must not be null, since a switch on a null enum throws
			// NullPointerException.
			case MOVE_SNAKE:
			{
				moveSnakeButton_.setSelected(true);
				resizeSnakeButton_.setSelected(false);
				rotateSnakeButton_.setSelected(false);
				break;
			}
			case ROTATE_SNAKE:
			{
				rotateSnakeButton_.setSelected(true);
				resizeSnakeButton_.setSelected(false);
				moveSnakeButton_.setSelected(false);
				break;
			}
			case DILATE_SNAKE:
			{
				resizeSnakeButton_.setSelected(true);
				moveSnakeButton_.setSelected(false);
				rotateSnakeButton_.setSelected(false);
				break;
			}
			default : 
			{
				break;
			}
		}
		
		// store the new editing mode
		if( editingMode == editingMode_ )
		{
			// Repeating the current mode stops here, after the buttons are refreshed but before
			// any keepers list is touched.
			return;
		}else
		{
			editingMode_ = editingMode;
		}
		
		// set the input editing mode to all keepers lists
		keepersListLock_.lock();
		try {
			// The mode goes to the lists of every sequence, not just the focused one, so all
			// snakes share one edit mode.
			for( KeepersListSD keeperList : keepersListTable_.values() )
			{
				if( keeperList != null )
				{
					keeperList.setSnakeEditMode(editingMode);
				}
			}
		}
		finally {
			keepersListLock_.unlock();
		}
	}
	
	/**
	 * Close the open frame called by "Measure" button.
	 */
	private void closeROIMeasures(){
		// Nothing to close until roiMeasures_ has been set and has a UI.
		if( roiMeasures_ != null )
		{
			EzGUI ezGUI = roiMeasures_.getUI();
			if( ezGUI != null )
				ezGUI.close();
		}
	}
	
	/**
	 * Move the current active snake to the position given by (oldx + dx, oldy + dy).
	 * @param dx
	 * @param dy
	 */
	private void translateActiveSnake(int dx, int dy)
	{
		// Each arrow key press starts its own thread. When several run at once, the lock
		// serializes their shifts of the active snake.
		Thread thr = new Thread()
		{
			@Override
			public void run() 
			{
				try {
					// involves GUI parameters
					Sequence focusedSequence = getActiveSequence();
					// With no focused sequence the key press is ignored silently, unlike the
					// button actions, which show a notice.
					if( focusedSequence == null )
						return;
	
					ImageLUTContainerSD imageLUTContainer = imageLUTs_.get(focusedSequence);
					if( imageLUTContainer == null )
					{
						System.err.println( "LUT not found" );
						return;
					}
					if( !imageLUTContainer.isLUTUpToDate() )
					{
						try {
							imageLUTContainer.buildLUTs();
						}
						catch (Exception e) {
							@SuppressWarnings("unused")
							AnnounceFrame frame = new AnnounceFrame(e.getMessage());
							e.printStackTrace();
							return;
						}
					}
					
					keepersListLock_.lock();
					try {
						if( keepersListTable_.get(focusedSequence) != null){
							KeepersListSD keepersList = keepersListTable_.get(focusedSequence);
							if( keepersList != null ){
								SnakeKeeperSD activeKeeper = keepersList.getActiveSnakeKeeper();
								// Only the active keeper of the focused sequence is moved, by dx
								// and dy pixels.
								if( activeKeeper != null )
									activeKeeper.shiftSnake(dx, dy);
							} 
						}
					}
					finally {
						keepersListLock_.unlock();
					}
				}
				finally
				{
					threadList_.remove(this);
				}
			} 
		}; 
		threadList_.add(thr);
		thr.start();
	}

	/**
	 * Add a key listener to a viewer.
	 * @param viewer
	 */
	private void addKeyListenerToViewer( Viewer viewer )
	{
		// The table check keeps a viewer from getting this listener twice, which would make each
		// key press act twice.
		if( !hasKeyListenerTable_.containsKey(viewer) )
		{
			hasKeyListenerTable_.put(viewer, true);
			viewer.addKeyListener( this );
		}
	}
	
	/**
	 * Remove a key listener from a viewer.
	 * @param viewer
	 */
	private void removeKeyListenerFromViewer( Viewer viewer )
	{
		// The viewer's entry in hasKeyListenerTable_ is kept.
		viewer.removeKeyListener( this );
	}
	
	/**
	 * Remove all key listeners from all viewers.
	 */
	private void removeAllKeyListeners()
	{
		// Walks every viewer of every sequence returned by getSequences, whether or not it ever
		// received the listener.
		ArrayList< Sequence > sequences = getSequences();
		for( Sequence sequence : sequences )
		{
			ArrayList<Viewer> viewers = sequence.getViewers();
			for( Viewer viewer : viewers )
			{
				removeKeyListenerFromViewer(viewer);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the source button; each branch either starts a worker thread or, for
		// delete, acts directly on the event thread.
		Object source = e.getSource();
		if( source == decomposeGlobalSnakeButton_ )
		{
			decomposeGlobalSnake();
		}
		else if( source == runNucleiDetectionButton_ )
		{
			runNucleiDetection();
		}
		else if( source == createGlobalSnakeButton_ )
		{
			addAndActivateGlobalSnake();
		}
		else if( source == optimizeSnakeButton_ )
		{
			optimizeActiveSnake();
		}
		else if( source == optimizeAllSnakesButton_ )
		{
			optimizeAllSnakes();
		}
		else if( source == deleteSnakeButton_ )
		{
			removeActiveSnake();
		}		
	}

	// ============================
	// Active Image / Viewer events 
	// ============================

	@Override
	public void activeSequenceChanged(SequenceEvent event)
	{
		// do nothing...
	}
	
	@Override
	public void sequenceActivated(Sequence sequence)
	{
		// Lets both panes follow the newly focused image; the snake table itself is untouched.
		if( sequence != null )
		{
			nucleiDetectionSettingsPane_.sequenceFocused(sequence);
			imageSettingsPane_.sequenceFocused(sequence);

		}
	}
	
	@Override
	public void sequenceDeactivated(Sequence sequence)
	{
		// do nothing...
	}
	
	@Override
	public void activeViewerChanged(ViewerEvent event)
	{
		// do nothing...
	}
	
	@Override
	public void viewerActivated(Viewer viewer)
	{
		// Covers viewers created or focused after the plugin started.
		if( viewer != null )
		{
			addKeyListenerToViewer(viewer);
		}
	}
	
	@Override
	public void viewerDeactivated(Viewer viewer)
	{
		// do nothing...
	}
	
	// ============================
	// Global image / viewer events 
	// ============================
	
	@Override
	public void sequenceOpened(Sequence sequence)
	{
		if( sequence != null )
		{
			// Only the detection pane tracks newly opened sequences.
			nucleiDetectionSettingsPane_.sequenceOpened(sequence);
		}
	}
	
	@Override
	public void sequenceClosed(Sequence sequence)
	{
		if( sequence != null )
		{
			// Both panes drop the closed sequence; its entry in keepersListTable_ is left in
			// place.
			nucleiDetectionSettingsPane_.sequenceClosed(sequence);
			imageSettingsPane_.sequenceClosed(sequence);

		}
	}
	
	@Override
	public void viewerOpened(Viewer viewer)
	{
		// do nothing...
	}
	
	@Override
	public void viewerClosed(Viewer viewer)
	{
		if( viewer != null )
		{
			// Detaches this plugin from a closing viewer.
			removeKeyListenerFromViewer(viewer);
		}
	}

	// ============================
	// Key 
	// ============================
	
	@Override
	public void keyPressed(KeyEvent e) 
	{
		int key = e.getKeyCode();
		int keymod = e.getModifiers();
		// The menu shortcut mask is the platform's shortcut modifier, Control on most systems and
		// Command on macOS. For example, Ctrl+C on such a system sets that bit in keymod, the AND
		// is non-zero and the snake is copied; a plain C gives 0 and is ignored.
		int defmod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// Handles Delete and Backspace when a viewer has focus; the key binding on the delete
		// button covers the plugin's own window.
		if( key == KeyEvent.VK_DELETE || key == KeyEvent.VK_BACK_SPACE ) // delete active snake
		{
			removeActiveSnake();
		}
		else if( key == KeyEvent.VK_C && ( keymod & defmod ) != 0 ) // copy active snake
		{
			copySnake();
		}
		else if( key == KeyEvent.VK_V && ( keymod & defmod ) != 0 ) // paste active snake
		{
			pasteSnake();
		}
		else if( key == KeyEvent.VK_LEFT )
		{
			// Arrow keys shift the active snake by one pixel. Image rows grow downward, so Up uses
			// dy -1 and Down uses dy +1.
			translateActiveSnake(-1, 0);
		}
		else if( key == KeyEvent.VK_RIGHT )
		{
			translateActiveSnake(+1, 0);
		}
		else if( key == KeyEvent.VK_UP )
		{
			translateActiveSnake(0, -1);
		}
		else if( key == KeyEvent.VK_DOWN )
		{
			translateActiveSnake(0, +1);
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) 
	{
		// do nothing...
	}
	
	@Override
	public void keyTyped(KeyEvent e) 
	{
		// do nothing...
	}
	
	// ==========================================
	// Block support
	// ==========================================

	@Override
	public void declareInput(VarList inputMap) 
	{
		// Registers these variables as block inputs in the order they appear in the block.
		inputMap.add(inputSequenceBlock_);
		inputMap.add(sigmaBlock_);
		inputMap.add(targetBrightnessBlock_);
		inputMap.add(MBlock_);
		inputMap.add(MLevelBlock_);
		inputMap.add(energyTypeBlock_);
		inputMap.add(alphaBlock_);
		inputMap.add(priorShapeTypeBlock_);
		inputMap.add(betaBlock_);
		inputMap.add(maxIterationsBlock_);
		inputMap.add(inputFormatROI_);
		inputMap.add(inputSnakeWorkbook_);
		inputMap.add( roiArray_ );
	}
	
	@Override
	public void declareOutput(VarList outputMap) 
	{
		// The snake workbook is the block's only output.
		outputMap.add(outputSnakeWorkbook_);
	}
}
