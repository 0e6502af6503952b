package plugins.big.bigsnake.graph;

import java.util.List;

import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * Holds its own list of node references, so reversing an edge never reorders the subsnake list it
 * was cut from.
 */
public class Edge extends NodeList 
{
	/**
	 * An edge corresponds to an elementary connection between two vertices. It is a list of the 
	 * subdivision nodes lying between these two vertices.
	 * 
	 * When the single-argument constructor is used, the index of the subsnake parent is set to zero.
	 */
	
	//EDGE-SPECIFIC------------
	private boolean isReversed_ = false; 				// Set to true once reverse() has been called
	private int snakeParentId_ = 0; // Id of the subsnake the edge comes from
	//-------------------------

	private static final long serialVersionUID = -8531908884356762463L;

	/* CONSTRUCTORS */
	
	public Edge(List<Snake2DNode> nodeList)
	{
		this(nodeList, 0);
	}
	
	public Edge(List<Snake2DNode> nodeList, int id)
	{
		super(nodeList);
		this.snakeParentId_ = id;
	}
	
	public String toString()
	{
		String str = "edge = {";	
		for ( Snake2DNode node : this )  str += ("("+node.x+", "+node.y+"), ");	
		str = str.substring(0, str.length()-2)+"}";
		return str;
	}
	
	/* ACCESSORS */
	
	public List<Snake2DNode> subEdge(int fromIndex, int toIndex)
	{
		// Returns a view backed by this edge, so changes made through it write into the edge.
		return this.subList(fromIndex, toIndex);
	}
	
	public boolean isReversed()
	{
		return isReversed_;
	}
	public int getParentSnakeId()
	{
		return snakeParentId_;
	}
	
	/* MODIFIERS */
	
	// Simply reverse this NodeList
	// And say isReversed_ = true
	public void reverse() // override
	{
		  super.reverse();
		  // Records that reverse() was called, not the current order: reversing twice restores the
		  // order but leaves this true.
		  this.isReversed_ = true;
	}
}
