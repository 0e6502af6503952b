package plugins.big.bigsnake.utils;

/**
 * An ordered pair of values. Two pairs are equal when both their first and their second values
 * are equal, so pairs can be looked up in lists.
 */
public class Pair<T>
{
	private final T first_;
	private final T second_;

	public Pair(T first, T second)
	{
		first_ = first;
		second_ = second;
	}

	public T getFirst() { return first_; }

	public T getSecond() { return second_; }

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Pair))
			return false;
		Pair<?> pair = (Pair<?>) obj;
		return java.util.Objects.equals(first_, pair.first_) && java.util.Objects.equals(second_, pair.second_);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(first_, second_);
	}

	@Override
	public String toString()
	{
		return "(" + first_ + ", " + second_ + ")";
	}
}
