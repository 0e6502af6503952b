/*
 * A list of Snake2DNode elements that can be filled from another list, printed as coordinate
 * pairs, and reversed in place.
 */
package plugins.big.bigsnake.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

public class NodeList extends ArrayList<Snake2DNode> 
{	
	private static final long serialVersionUID = -3005460963173154210L;

	/* CONSTRUCTORS */
	
	public NodeList()
	{
		super();
	}
	
	public NodeList(List<Snake2DNode> nodeList)
	{
		super();
		// Adds the given list's node objects one by one, so both lists share the same node
		// references.
		for(Snake2DNode node : nodeList)
		{
			this.add(node);
		}
	}
	
	// Simple printer - print the node coordinates only
	public String toString()
	{
		String str = "node list = {";	
		for ( Snake2DNode node : this )  str += ("("+node.x+", "+node.y+"), ");
		
		str = str.substring(0, str.length()-2)+"}";
		return str;
	}
	

	// Simply reverse this NodeList
	public void reverse()
	{
		 Collections.reverse(this);
	}
}
