// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding a double.
package plugins.adufour.vars.lang;

/**
 * A variable holding a double.
 */
public class VarDouble extends Var<Double>
{
	public VarDouble(String name, double defaultValue)
	{
		super(name, (Double) defaultValue);
	}
}
