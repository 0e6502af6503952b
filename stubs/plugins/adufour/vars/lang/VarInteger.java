// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding an integer.
package plugins.adufour.vars.lang;

/**
 * A variable holding an integer.
 */
public class VarInteger extends Var<Integer>
{
	public VarInteger(String name, int defaultValue)
	{
		super(name, (Integer) defaultValue);
	}
}
