// Stand-in for the Blocks workflow plug-in (plugins.adufour.blocks), written from this project's callers: the list of a block's variables.
package plugins.adufour.blocks.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import plugins.adufour.vars.lang.Var;

/**
 * The variables that a block declares, in the order declared.
 */
public class VarList implements Iterable<Var<?>>
{
	private final List<Var<?>> vars_ = new ArrayList<Var<?>>();

	public void add(Var<?> var)
	{
		vars_.add(var);
	}

	public int size()
	{
		return vars_.size();
	}

	@Override
	public Iterator<Var<?>> iterator()
	{
		return vars_.iterator();
	}
}
