// Stand-in for the outside library BIG snake utils (plugins.big.bigsnakeutils), written from this
// project's callers: a 2D control node of a snake.
package plugins.big.bigsnakeutils.icy.snake2D;

/**
 * A node of a snake with public coordinates, and flags telling whether it is hidden (not drawn)
 * and frozen (not moved by the optimizer). Two nodes are equal when their coordinates are, whatever
 * their subclass and flags.
 */
public class Snake2DNode
{
	public double x = 0;
	public double y = 0;
	private boolean hidden_ = false;
	private boolean frozen_ = false;

	public Snake2DNode(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/** Copy of the coordinates and the flags of the given node. */
	public Snake2DNode(Snake2DNode node)
	{
		this(node.x, node.y);
		hidden_ = node.hidden_;
		frozen_ = node.frozen_;
	}

	public double getX() { return x; }

	public double getY() { return y; }

	public void hide() { hidden_ = true; }

	public boolean isHidden() { return hidden_; }

	public void freeze() { frozen_ = true; }

	public boolean isFrozen() { return frozen_; }

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Snake2DNode))
			return false;
		Snake2DNode node = (Snake2DNode) obj;
		return Double.compare(x, node.x) == 0 && Double.compare(y, node.y) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
