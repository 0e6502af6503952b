// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding a boolean.
package plugins.adufour.vars.lang;

/**
 * A variable holding a boolean.
 */
public class VarBoolean extends Var<Boolean>
{
	public VarBoolean(String name, boolean defaultValue)
	{
		super(name, (Boolean) defaultValue);
	}
}
