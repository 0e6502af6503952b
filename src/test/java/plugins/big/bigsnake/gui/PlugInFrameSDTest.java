/*
 * Starts one counting subclass of the plug-in for the whole class on a blank 32x32 image and
 * inspects the frame it opens: panes, buttons, tip label, menus and the image-settings sigma.
 * Components are found by a depth-first walk of the Swing tree, menu items by their text and the
 * tip label by its HTML text. All tests share the same plug-in, frame and sequence, so counts such
 * as reloads are compared against their value at the start of a test. The Blocks test builds a
 * separate plug-in that is never started through run.
 */
package plugins.big.bigsnake.gui;

import static org.junit.Assert.*;

import icy.gui.frame.IcyFrame;
import icy.main.Icy;
import icy.sequence.Sequence;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import plugins.adufour.blocks.lang.BlockDescriptor;
import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.GlobalSnakeParametersSD;
import plugins.big.bigsnake.snake.SubsnakeInitialShape;
import plugins.big.bigsnakeutils.icy.gui.CollapsiblePanel;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis.BSplineBasisType;

/**
 * The plug-in started as a user starts it, on an image already open (jobs 1, 2, 6, 13, 14), and
 * run by Blocks (job 16).
 */
public class PlugInFrameSDTest
{
	/** The plug-in, counting the reloads that its panes ask for. */
	static class CountingPlugin extends SubdivSnakeGS
	{
		/**
		 * Shared by all tests, so a test compares its change rather than an absolute count.
		 */
		int reloads_ = 0;

		@Override
		public void loadSnakeParametersFromInterface()
		{
			reloads_++;
			// The real reload still runs, so the panes behave as in the plug-in.
			super.loadSnakeParametersFromInterface();
		}
	}

	private static CountingPlugin plugin_;
	private static IcyFrame frame_;
	private static Sequence sequence_;

	@BeforeClass
	public static void start() throws Exception
	{
		// A blank image is enough, since no snake is optimized here.
		sequence_ = new Sequence("cells", new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY));
		Icy.getMainInterface().addSequence(sequence_);
		plugin_ = new CountingPlugin();
		Thread starter = new Thread(() -> plugin_.run());
		starter.start();
		// join makes run finish, and its writes visible to this thread, before the frame field is
		// read.
		starter.join();
		frame_ = field(plugin_, "plugInMainFrame_");
	}

	@AfterClass
	public static void close()
	{
		frame_.close();
		Icy.getMainInterface().closeSequence(sequence_);
	}

	@Test
	public void startOpensTheFrameWithPanesButtonsTipAndMenus()
	{
		JFrame frame = frame_.getFrame();
		assertTrue(frame.isVisible());
		Container content = frame.getContentPane();
		assertEquals(1, find(content, NucleiDetectionSettingsPaneSD.class).size());
		assertEquals(1, find(content, InitializationSettingsPaneSD.class).size());
		assertEquals(1, find(content, ImageSettingsPaneSD.class).size());
		assertEquals(1, find(content, GlobalSnakeSettingsPaneSD.class).size());
		int buttons = 0;
		for(JButton button : find(content, JButton.class))
		{
			// Buttons inside collapsible panels are skipped; only the frame's own buttons count
			// toward nine.
			if(SwingUtilities.getAncestorOfClass(CollapsiblePanel.class, button) == null)
				buttons++;
		}
		assertEquals(9, buttons);
		assertNotNull(tipLabel());
		assertEquals(3, frame.getJMenuBar().getMenuCount());
		assertTrue(menuItem("Save snakes to XML").isEnabled());
		// The automatic Jaccard item stays disabled while no snake has been decomposed.
		assertFalse(menuItem("Jaccard index (automatic)").isEnabled());
	}

	@Test
	public void tipLabelShowsAnotherTipOnEachClick()
	{
		JLabel tip = tipLabel();
		String first = tip.getText();
		// dispatchEvent delivers a click at (1, 1) to the label's listeners on this thread; only
		// consecutive tips must differ, not all three.
		tip.dispatchEvent(new MouseEvent(tip, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		String second = tip.getText();
		tip.dispatchEvent(new MouseEvent(tip, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		assertNotEquals(first, second);
		assertNotEquals(second, tip.getText());
	}

	@Test
	public void fileAndAnalyzeMenusShowTheirWarnings() throws Exception
	{
		// The menu actions act on the active viewer, which addSequence created for this sequence.
		Icy.getMainInterface().setActiveViewer(sequence_.getViewers().get(0));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		String[] expected = {"XML I/O not supported.", "No snake curves detected. Please, add one first.", "Measure ROI not supported."};
		try
		{
			menuItem("Load snakes from XML").doClick();
			menuItem("Save snakes to XML").doClick();
			menuItem("Measure").doClick();
			// Polls for up to 5 s (100 times 50 ms) until all three messages have been printed.
			for(int i = 0; i < 100 && !containsAll(printed.toString(), expected); i++)
				Thread.sleep(50);
		}
		finally
		{
			System.setOut(out);
			// Disposes on the event thread any dialogs the menu actions opened, even when a click
			// throws.
			SwingUtilities.invokeAndWait(() -> {
				for(Window window : Window.getWindows())
					if(window instanceof JDialog)
						window.dispose();
			});
		}
		assertTrue(printed.toString(), containsAll(printed.toString(), expected));
	}

	@Test
	public void imagePaneFollowsTheFocusedSequence() throws Exception
	{
		HashMap<Sequence, ImageLUTContainerSD> imageLUTs = field(plugin_, "imageLUTs_");
		// Index 1 is the sigma spinner, as the depth-first order of find lists the pane's
		// spinners.
		JSpinner sigma = find(find(frame_.getContentPane(), ImageSettingsPaneSD.class).get(0), JSpinner.class).get(1);
		// the image open at start has its container, with the pane's smoothing
		ImageLUTContainerSD container = imageLUTs.get(sequence_);
		// The container of the image open at start uses the pane's default smoothing of 5.
		assertEquals(5.0, container.getSigma(), 0.0);
		container.buildLUTs();
		sigma.setValue(7.0);
		assertEquals(7.0, container.getSigma(), 0.0);
		// Changing sigma through the pane marks the built lookup tables as out of date.
		assertFalse(container.isLUTUpToDate());
		container.buildLUTs();

		// focus changes as the host reports them: another image gets its own container
		Sequence other = new Sequence("other", new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY));
		// The plug-in is told of the focus change directly, as the host would tell it.
		plugin_.sequenceActivated(other);
		sigma.setValue(3.0);
		assertEquals(3.0, imageLUTs.get(other).getSigma(), 0.0);
		// back to the first image: the pane shows its values and does not mark it again
		plugin_.sequenceActivated(sequence_);
		assertEquals(7.0, ((Number) sigma.getValue()).doubleValue(), 0.0);
		// Showing the first image's stored sigma of 7 again leaves its tables, built after the
		// change to 7, up to date.
		assertTrue(container.isLUTUpToDate());
		plugin_.sequenceClosed(other);
		// Closing a sequence drops its container from the map.
		assertFalse(imageLUTs.containsKey(other));
	}

	@Test
	public void globalSnakePaneReloadsOnChangesButNotWhenShowingASnake()
	{
		GlobalSnakeSettingsPaneSD pane = find(frame_.getContentPane(), GlobalSnakeSettingsPaneSD.class).get(0);
		int before = plugin_.reloads_;
		find(pane, JSpinner.class).get(0).setValue(4);
		find(pane, JComboBox.class).get(2).setSelectedItem(ESnakeEnergyTypeSD.REGION);
		find(pane, JCheckBox.class).get(0).doClick();
		// Each of the three edits, a spinner, a combo box and a check box, asks for one reload.
		assertEquals(before + 3, plugin_.reloads_);

		// The arguments map to the getters checked below: level 3, DARK, RIDGE, SUM, 500
		// iterations, not immortal, common edges shown and intermediate level 2.
		pane.setSnakeParameters(new GlobalSnakeParametersSD(new ArrayList<SubsnakeInitialShape>(), 3, ESnakeTargetTypeSD.DARK,
				BSplineBasisType.DESLAURIERSDUBUC, ESnakeEnergyTypeSD.RIDGE, GlobalSnakeEnergyTypeSD.SUM, 500, false, true, 2));
		// Showing a snake's parameters fills the pane without asking for a reload.
		assertEquals(before + 3, plugin_.reloads_);
		assertEquals(3, pane.getSubdivLevel());
		assertEquals(ESnakeTargetTypeSD.DARK, pane.getTargetBrightness());
		assertEquals(ESnakeEnergyTypeSD.RIDGE, pane.getEnergyType());
		assertEquals(GlobalSnakeEnergyTypeSD.SUM, pane.getGlobalEnergyType());
		assertEquals(500, pane.getMaxIterations());
		assertFalse(pane.isImmortal());
		assertTrue(pane.showCommonEdges());
		assertEquals(2, pane.getIntermediateSubdiv());
	}

	@Test
	public void blocksRunDeclaresTheVariablesAndOpensNoWindow() throws Exception
	{
		SubdivSnakeGS block = new SubdivSnakeGS();
		BlockDescriptor descriptor = new BlockDescriptor(block);
		// Running through the block descriptor declares the block's inputs and outputs instead of
		// using the frame.
		descriptor.run();
		assertEquals(13, descriptor.getInputs().size());
		assertEquals(1, descriptor.getOutputs().size());
		// The frame exists but is never made visible.
		assertFalse(((IcyFrame) field(block, "plugInMainFrame_")).isVisible());
	}

	private static JLabel tipLabel()
	{
		for(JLabel label : find(frame_.getContentPane(), JLabel.class))
			if(label.getText() != null && label.getText().startsWith("<html>"))
				return label;
		return null;
	}

	private static JMenuItem menuItem(String text)
	{
		for(int m = 0; m < frame_.getFrame().getJMenuBar().getMenuCount(); m++)
		{
			JMenu menu = frame_.getFrame().getJMenuBar().getMenu(m);
			for(int i = 0; i < menu.getItemCount(); i++)
				if(menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		}
		return null;
	}

	private static boolean containsAll(String text, String[] parts)
	{
		for(String part : parts)
			if(!text.contains(part))
				return false;
		return true;
	}

	private static <T> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Pre-order and depth-first, so a container is listed before its children and indices such
		// as get(1) follow the layout order.
		for(Component component : root.getComponents())
		{
			if(type.isInstance(component))
				found.add(type.cast(component));
			if(component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object plugin, String name) throws Exception
	{
		// Looking on SubdivSnakeGS rather than the runtime class finds the fields for the counting
		// subclass too; the unchecked cast fails at the caller's assignment on a wrong type.
		Field field = SubdivSnakeGS.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(plugin);
	}
}
