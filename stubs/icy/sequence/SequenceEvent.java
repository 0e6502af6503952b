// Stand-in for the host platform (icy.*), written from this project's callers: an event about a sequence.
package icy.sequence;

/**
 * An event about a sequence.
 */
public class SequenceEvent
{
	private final Sequence sequence_;

	public SequenceEvent(Sequence sequence)
	{
		sequence_ = sequence;
	}

	/** Returns the sequence the event is about. */
	public Sequence getSequence()
	{
		return sequence_;
	}
}
