// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding a sequence.
package plugins.adufour.vars.lang;

import icy.sequence.Sequence;

/**
 * A variable holding a sequence.
 */
public class VarSequence extends Var<Sequence>
{
	public VarSequence(String name, Sequence defaultValue)
	{
		super(name, defaultValue);
	}
}
