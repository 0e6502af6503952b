package plugins.big.bigsnake.gui;

import icy.gui.frame.IcyFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.jaccard.JaccardIndexMode;
import plugins.big.bigsnake.rsc.ResourceUtilSD;
import plugins.big.bigsnake.rsc.icon.SnakeIconsSD;

/**
 * PlugInFrameSD Class: the main frame of the plug-in, with its File, Analyze and Help menus. The
 * plug-in fills its content pane with the settings panes and the buttons.
 */
public class PlugInFrameSD extends IcyFrame implements ActionListener
{
	private final JMenuItem loadSnakesMenuItem_ = new JMenuItem("Load snakes from XML");
	private final JMenuItem saveSnakesMenuItem_ = new JMenuItem("Save snakes to XML");
	private final JMenuItem measureSnakesMenuItem_ = new JMenuItem("Measure");
	private final JMenuItem jaccardManualMenuItem_ = new JMenuItem("Jaccard index (manual)");
	private final JMenuItem jaccardSemiAutomaticMenuItem_ = new JMenuItem("Jaccard index (semi-automatic)");
	private final JMenuItem jaccardAutomaticMenuItem_ = new JMenuItem("Jaccard index (automatic)");
	private final JMenuItem aboutMenuItem_ = new JMenuItem("About");
	
	/** Text shown under the banner of the about window. */
	private static final String ABOUT_TEXT = "SubdivSnakeGS: segmentation of several nuclei at once with a GlobalSnake of coupled subdivision snakes.";
	
	// Plug-in that runs the menu actions
	private SubdivSnakeGS plugin_ = null;
	
	/**
	 * Builds the frame and its menus. The plug-in creates this frame while it is being constructed,
	 * so the plug-in is only stored here, and called when a menu item is chosen.
	 * 
	 * @param plugin Plug-in that runs the menu actions
	 */
	public PlugInFrameSD(SubdivSnakeGS plugin)
	{
		super("SubdivSnakeGS", true, true, false, true);
		plugin_ = plugin;
		
		setIconImage(ResourceUtilSD.getInstance().getIcon(SnakeIconsSD.OUROBOROS16));
		
		JMenuBar menuBar = new JMenuBar();
		
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(loadSnakesMenuItem_);
		fileMenu.add(saveSnakesMenuItem_);
		menuBar.add(fileMenu);
		
		JMenu analyzeMenu = new JMenu("Analyze");
		analyzeMenu.add(measureSnakesMenuItem_);
		analyzeMenu.addSeparator();
		analyzeMenu.add(jaccardManualMenuItem_);
		analyzeMenu.add(jaccardSemiAutomaticMenuItem_);
		analyzeMenu.add(jaccardAutomaticMenuItem_);
		menuBar.add(analyzeMenu);
		
		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(aboutMenuItem_);
		menuBar.add(helpMenu);
		
		setJMenuBar(menuBar);
		
		// The Jaccard index is measured over subsnakes, which exist only after a Decompose.
		disableJaccardMenuItems();
		
		loadSnakesMenuItem_.addActionListener(this);
		saveSnakesMenuItem_.addActionListener(this);
		measureSnakesMenuItem_.addActionListener(this);
		jaccardManualMenuItem_.addActionListener(this);
		jaccardSemiAutomaticMenuItem_.addActionListener(this);
		jaccardAutomaticMenuItem_.addActionListener(this);
		aboutMenuItem_.addActionListener(this);
	}
	
	/**
	 * Enables the three Jaccard index menu items.
	 */
	public void enableJaccardMenuItems()
	{
		setJaccardMenuItemsEnabled(true);
	}
	
	/**
	 * Disables the three Jaccard index menu items.
	 */
	public void disableJaccardMenuItems()
	{
		setJaccardMenuItemsEnabled(false);
	}
	
	private void setJaccardMenuItemsEnabled(boolean enabled)
	{
		jaccardManualMenuItem_.setEnabled(enabled);
		jaccardSemiAutomaticMenuItem_.setEnabled(enabled);
		jaccardAutomaticMenuItem_.setEnabled(enabled);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if(source == loadSnakesMenuItem_)
		{
			plugin_.loadSnakesFromXML();
		}
		else if(source == saveSnakesMenuItem_)
		{
			plugin_.saveSnakesToXML();
		}
		else if(source == measureSnakesMenuItem_)
		{
			plugin_.measureSnakes();
		}
		else if(source == jaccardManualMenuItem_)
		{
			plugin_.measureJaccardOverSubsnakes(true, JaccardIndexMode.MANUAL);
		}
		else if(source == jaccardSemiAutomaticMenuItem_)
		{
			plugin_.measureJaccardOverSubsnakes(true, JaccardIndexMode.SEMI_AUTOMATIC);
		}
		else if(source == jaccardAutomaticMenuItem_)
		{
			plugin_.measureJaccardOverSubsnakes(true, JaccardIndexMode.AUTOMATIC);
		}
		else if(source == aboutMenuItem_)
		{
			showAbout();
		}
	}
	
	/**
	 * Shows the about window: the banner and a line about the plug-in.
	 */
	private void showAbout()
	{
		JOptionPane.showMessageDialog(getFrame(), ABOUT_TEXT, "About", JOptionPane.PLAIN_MESSAGE,
				new ImageIcon(ResourceUtilSD.getInstance().getAboutBanner()));
	}
}
