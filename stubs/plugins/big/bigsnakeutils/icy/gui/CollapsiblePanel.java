// Stand-in for the outside snake utilities library (plugins.big.bigsnakeutils), written from this
// project's callers: a titled settings panel whose components are shown by detail mode.
package plugins.big.bigsnakeutils.icy.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel with a titled border. Each component is added with a {@link DetailPanelMode}: BASICS
 * components are always visible, ADVANCED ones only while the panel is in ADVANCED mode.
 */
public class CollapsiblePanel extends JPanel
{
	private static final long serialVersionUID = 2793358546224434451L;

	/**
	 * Detail mode of the panel. ADVANCED, so that every setting of the panes (such as the subsnakes
	 * sorting of the initialization pane) can be chosen by the user.
	 */
	protected DetailPanelMode activeMode_ = DetailPanelMode.ADVANCED;

	/** Detail mode of each component added through {@link #add(Component, Object, DetailPanelMode)}. */
	private final Map<Component, DetailPanelMode> componentModes_ = new HashMap<Component, DetailPanelMode>();

	public CollapsiblePanel(String title)
	{
		setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * Adds a component with its layout constraints, shown according to the given detail mode.
	 */
	public void add(Component c, Object constraints, DetailPanelMode mode)
	{
		add(c, constraints);
		componentModes_.put(c, mode);
		c.setVisible(isShown(mode, activeMode_));
	}

	/**
	 * Sets the detail mode of the panel and shows or hides its components accordingly.
	 */
	public void setVisibility(DetailPanelMode mode)
	{
		activeMode_ = mode;
		for(Map.Entry<Component, DetailPanelMode> entry : componentModes_.entrySet())
		{
			entry.getKey().setVisible(isShown(entry.getValue(), mode));
		}
		revalidate();
		repaint();
	}

	/** A component of the given mode is shown in the panel mode if it is BASICS or the panel is ADVANCED. */
	private static boolean isShown(DetailPanelMode componentMode, DetailPanelMode panelMode)
	{
		return componentMode == DetailPanelMode.BASICS || panelMode == DetailPanelMode.ADVANCED;
	}
}
