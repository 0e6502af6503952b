// Stand-in for the outside snake utilities library (plugins.big.bigsnakeutils), written from this
// project's callers: the detail levels of a CollapsiblePanel.
package plugins.big.bigsnakeutils.icy.gui;

/**
 * Detail level of a {@link CollapsiblePanel}: BASICS components are always shown, ADVANCED ones
 * only in ADVANCED mode.
 */
public enum DetailPanelMode
{
	BASICS, ADVANCED
}
