package plugins.big.bigsnake.graph;

import plugins.big.bigsnake.utils.Pair;

public class VertexPair extends Pair<Integer>
{
	/**
	 * A VertexPair consists in a pair of Integers associated to two vertices linked by an edge, 
	 * i.e. a pair of indices of two elements in a coef list.
	 */
	
	/* CONSTRUCTORS */
	public VertexPair(int nodeIdx1, int nodeIdx2)
	{
		// buildGraph passes the smaller coef index first, so the same two vertices reached from
		// either neighbouring subsnake give the same order.
		super(nodeIdx1, nodeIdx2);
	}
}
