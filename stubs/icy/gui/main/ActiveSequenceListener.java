// Stand-in for the host platform (icy.*), written from this project's callers: listener of the active sequence.
package icy.gui.main;

import icy.sequence.Sequence;
import icy.sequence.SequenceEvent;

/**
 * Told when a sequence becomes, or stops being, the active one.
 */
public interface ActiveSequenceListener
{
	public void sequenceActivated(Sequence sequence);

	public void sequenceDeactivated(Sequence sequence);

	public void activeSequenceChanged(SequenceEvent event);
}
