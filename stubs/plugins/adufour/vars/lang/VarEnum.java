// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding a constant of an enum.
package plugins.adufour.vars.lang;

/**
 * A variable holding a constant of the enum T.
 */
public class VarEnum<T extends Enum<T>> extends Var<T>
{
	public VarEnum(String name, T defaultValue)
	{
		super(name, defaultValue);
	}
}
