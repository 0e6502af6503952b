package plugins.big.bigsnake.graph;

import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

public class Subsnake2DNode extends Snake2DNode 
{
	/**
	 * A Subsnake2DNode is a node tagged with the id of the subsnake it belongs to.
	 */
	
	
	//NODE-SPECIFIC-----------
	private int subsnakeId_ = 0;			//id of the subsnake the node belongs to
	//------------------------
	/* CONSTRUCTORS */
	
	public Subsnake2DNode(Snake2DNode node, int subsnakeId)
	{
		// A new node built from the given one, with the subsnake id kept alongside.
		super(node);
		this.subsnakeId_ = subsnakeId;	
	}
	
	public Subsnake2DNode(Snake2DNode node)
	{
		// The single-argument form tags the node with subsnake 0.
		this(node, 0);
	}
	
	/* ACCESSORS */
	
	public int getSubsnakeId()
	{
		return subsnakeId_;
	}
	
}
