// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a named variable of a block.
package plugins.adufour.vars.lang;

/**
 * A named variable holding a value of type T.
 */
public class Var<T>
{
	private final String name_;
	private T value_;

	/** Creates a variable of type T (given by type) with no value. */
	public Var(String name, Class<T> type)
	{
		name_ = name;
		value_ = null;
	}

	/** Creates a variable holding defaultValue. */
	public Var(String name, T defaultValue)
	{
		name_ = name;
		value_ = defaultValue;
	}

	public String getName()
	{
		return name_;
	}

	public T getValue()
	{
		return value_;
	}

	public void setValue(T value)
	{
		value_ = value;
	}
}
