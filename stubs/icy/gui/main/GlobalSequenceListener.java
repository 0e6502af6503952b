// Stand-in for the host platform (icy.*), written from this project's callers: listener of opened and closed sequences.
package icy.gui.main;

import icy.sequence.Sequence;

/**
 * Told when a sequence gets its first viewer (opened) or loses its last one (closed).
 */
public interface GlobalSequenceListener
{
	public void sequenceOpened(Sequence sequence);

	public void sequenceClosed(Sequence sequence);
}
