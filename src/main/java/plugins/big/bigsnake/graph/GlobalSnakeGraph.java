package plugins.big.bigsnake.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plugins.big.bigsnake.snake.GlobalSnakeSD;
import plugins.big.bigsnake.snake.SubsnakeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * Edges and vertex pairs are kept in parallel lists. Entry i of edgeList_ goes with entry i of
 * vertexPairList_, and the two kept lists pair up the same way. Every lookup by index depends on
 * this.
 */
public class GlobalSnakeGraph 
{
	/**
	 * A Global Snake Graph is a data structure associated to a Global Snake that introduces adjacency relations between 
	 * the subsnakes of this Global Snake. 
	 * This is done in two steps:
	 * 1- For each subsnake, build one edge per control node, made of the subdivision points lying between this control
	 * node and the next one. The pair of vertices of an edge is given by the indices of both control nodes in the
	 * node list (coef) of the global snake, ordered such that index_in_coef(n0) < index_in_coef(n1).
	 * 2- Remove duplicated edges (this allows to keep only one representative of the subdivision nodes that link any
	 * pair of adjacent subsnakes).
	 */
	
	/* GLOBAL-SNAKE-GRAPH-SPECIFIC---------------------*/
	private GlobalSnakeSD globalSnake_ = null; 		//Global snake described by this graph
	
	private int numEdges_ = 0; 						//Number of edges in the initial geometric graph
	private int numEdgesKept_ = 0; 					//Number of edges remaining in the geometric graph after duplicates deleting
	private List<Edge> edgeList_ = new ArrayList<Edge>(); 								  	//The list of all the  edges composing the initial geometric graph
	private List<VertexPair> vertexPairList_ = new ArrayList<VertexPair>();				//Pairs of vertices ids corresponding to the vertices pairs to join
	private List<Edge> edgeListKept_ = new ArrayList<Edge>(); 							//The list of the remaining edges
	private List<VertexPair> vertexPairListKept_ = new ArrayList<VertexPair>();			//Remaining VertexPairs without redundancy
	private NodeList removedNodes_ = null; 	//To know if a node belongs to a clean edge or not
	/*-------------------------------------------------*/
	
	/* UNITARY-SUBSNAKE-GRAPH-SPECIFIC-----------------*/
	private int scalingFactor_ = 2; 				// Scaling factor of the subdivision, diadic: 2
	private int subdivLevel_ = 1; 					// Subdivision level of the global snake
	/*-------------------------------------------------*/
	
	/* SUBSNAKE-SUBDIVISION-MAPPING--------------------*/
	private List<int[][]> subsnakeSubdivisionMap_ = null;  
	/*-------------------------------------------------*/
	
	public GlobalSnakeGraph(GlobalSnakeSD globalSnake)
	{
		this.globalSnake_ = globalSnake;
		this.scalingFactor_ = this.globalSnake_.getScalingFactor();
		this.subdivLevel_ = this.globalSnake_.getGlobalLevel();
		
		// removeDuplicatedEdges reads numEdges_ and the lists filled here, so it must run second.
		// The subdivision mapping is not built here. buildSubsnakeSubdivisionMapping must run
		// before getSubdivisionMappingForSubsnake, which otherwise reads a null list.
		buildGraph();
		removeDuplicatedEdges();
	}
	
	public String toString()
	{
		String eol = System.getProperty("line.separator");
		String numText = "Number of edges = "+numEdges_;
		String numKeptText = "Number of kept edges = "+numEdgesKept_;
		return numText+eol+vertexPairList_+eol+numKeptText+eol+vertexPairListKept_; 
	}
	
	/* ACCESSORS */
	
	public List<VertexPair> getVertexPairList(boolean noDuplicatedEdge)
	{
		// Both accessors hand out the internal lists, not copies.
		if(noDuplicatedEdge == true) 	return vertexPairListKept_;
		else 							return vertexPairList_;
	}
	
	public List<Edge> getEdgeList(boolean noDuplicatedEdge)
	{
		if(noDuplicatedEdge == true) 	return edgeListKept_;
		else 							return edgeList_;
	}
	
	public NodeList getRemovedNodes()
	{
		return this.removedNodes_;
	}
	
	public int[][] getSubdivisionMappingForSubsnake(int subsnakeId)
	{
		return this.subsnakeSubdivisionMap_.get(subsnakeId);
	}
		
	public boolean belongToCleanEdge(Snake2DNode node)
	{
		  // Only nodes of discarded duplicate edges are in removedNodes_. Matching goes through
		  // List.contains, so Snake2DNode's equals decides.
		  return !this.removedNodes_.contains(node);
	}
	
	public Subsnake2DNode getMirrorNode(Snake2DNode inputNode, int subsnakeId)
	{
		Subsnake2DNode mirrorNode = null;
		boolean notRemovedNode = !this.removedNodes_.contains(inputNode);
		// A node that was not removed is returned as is, tagged with the caller's subsnake id.
		if(notRemovedNode)
		{
			mirrorNode = new Subsnake2DNode(inputNode, subsnakeId);
		}
		else
		{
			// Browse all the edges to find the vertices pair whose edge contains the inputNode
			VertexPair pair = null; 
			// The removed edge and the kept edge with the same vertex pair both run from the lower
			// to the higher coef index, because buildGraph reverses edges as needed. So position k
			// in one matches position k in the other.
			Edge removedEdge = null;
			// Every removed node was added from some edge of edgeList_, so this loop always sets
			// pair and removedEdge.
			for(int i=0; i<this.numEdges_; i++)
			{
				if(edgeList_.get(i).contains(inputNode))
				{
					pair = this.vertexPairList_.get(i);
					removedEdge = this.edgeList_.get(i);
					break;
				}
			}
			// Retrieve the kept edge sharing the same vertices pair
			Edge keptEdge = this.edgeListKept_.get(this.vertexPairListKept_.indexOf(pair));
			// Get the index of the inputNode in its removed edge
			int nodeIndexInRemovedEdge = removedEdge.indexOf(inputNode);
			// Locate the node in the keptEdge at this index in keptEdge
			Snake2DNode keptNode = keptEdge.get(nodeIndexInRemovedEdge);
			
			// Gather the subsnake parent id of the kept edge
			int id = keptEdge.getParentSnakeId();
			// Build the mirror node with all the information it contains
			mirrorNode = new Subsnake2DNode(keptNode, id);
		}
		// The result is a new node each call, carrying the id of the subsnake that owns the kept
		// edge.
		return mirrorNode;
	}
	
	public void buildSubsnakeSubdivisionMapping()
	{
		// Row j of a subsnake's map holds {owning subsnake id, index in that subsnake's
		// subdivision points} for its j-th subdivision point. The map is rebuilt from scratch on
		// each call.
		this.subsnakeSubdivisionMap_ = new ArrayList<int[][]>();
			
		for(int id=0; id<this.globalSnake_.getNumSubsnakes(); id++)
		{
			SubsnakeSD subsnake = this.globalSnake_.getSubsnake(id);
			List<Snake2DNode> subdivNodesList = subsnake.getInitSubdivisionPoints();
			int numSubdivNodes = subdivNodesList.size();
			int[][] oneMap = new int[numSubdivNodes][2];
			
			//------------------------------------------------------------------------------------------
			
			for(int j=0; j<numSubdivNodes; j++)
			{
				// 1 - Get the jth subdivision node and its mirror node
				Snake2DNode node = subdivNodesList.get(j);
				Subsnake2DNode correctNode = getMirrorNode(node, id);
				
				// 2 - Get the id of the subsnake in which it is registered
				int correctId = correctNode.getSubsnakeId();
				
				// 3 - Locate this node in the list of subdivision points of that subsnake
				List<Snake2DNode> correctSubdivNodesList = this.globalSnake_.getSubsnake(correctId).getInitSubdivisionPoints();
				// indexOf gives -1 when that list holds no equal node.
				int indexInCorrectSubsnake = correctSubdivNodesList.indexOf(correctNode);
				
				oneMap[j][0] = correctId;
				oneMap[j][1] = indexInCorrectSubsnake;
			}
			//------------------------------------------------------------------------------------------
			subsnakeSubdivisionMap_.add(oneMap);
		}
	}
	
	/* MAIN-ROUTINES */

	/** 
	 * Builds one edge per control node of each subsnake. An edge is composed of the subdivision points lying
	 * strictly between two consecutive control nodes, and its vertices pair is given by the indices of these
	 * control nodes in the node list (coef) of the global snake.
	 */
	private void buildGraph() 
	{ 
		this.edgeList_ = new ArrayList<Edge>(); 					// Will contain the list of all the edges list
		this.vertexPairList_ = new ArrayList<VertexPair>(); 		// Will contain the list Snake2DNode id (in coef) of the vertices to be joined
		
		// This is the number of subdivision points per control-node interval; scaling factor 2 at
		// level 3 gives 8. The subdivision list is expected to hold numControlNodes times this
		// many points, with control nodes at multiples of it.
		int twoPowerL = (int) Math.pow(scalingFactor_,subdivLevel_);
		
		// Get the list of the global snake nodes
		List<Snake2DNode> coefAsList = Arrays.asList(this.globalSnake_.getNodes());
		//-----------------------------------------------------------------------------------------------------------------------------------------
		// Process the subsnakes one by one
		for(int i=0; i<this.globalSnake_.getNumSubsnakes(); i++)
		{
			SubsnakeSD subsnake = this.globalSnake_.getSubsnake(i);		
			// Get the control nodes and the subdivision points
			List<Snake2DNode> controlNodesList = subsnake.getInitNodes();
			List<Snake2DNode> subdivNodesList = subsnake.getInitSubdivisionPoints();
			
			int numControlNodes = controlNodesList.size();
			int numSubdivNodes = subdivNodesList.size();
			
			//----------------------------------------------------------------------------------------------------------------------------------
			for(int j=0; j<numControlNodes; j++)
			{
				// Indices
				int startIdx = j*twoPowerL;
				// With 8 points per interval, j = 1 spans indices 8 to 16. The edge takes 9 to 15,
				// leaving out both control nodes.
				int endIdx = (j+1)*twoPowerL;
				
				// Get the subtended pt list between these subdivision points.
				// (Both subdiv are intra to the subsnake)
				// All the 2^L subdiv pts except the first one link two vertices belonging to the same subsnake
				Edge edge = new Edge(subdivNodesList.subList(startIdx+1, endIdx), i);
				
				// Get a correct configuration for the endpoints, i.e. s.t. coefstartIdx < coefEndIdx
				int startCNIdx = controlNodesList.indexOf(subdivNodesList.get(startIdx));
				// The modulo wraps the last interval back to point 0, closing the curve. 4 control
				// nodes at level 3 give 32 points, and j = 3 ends at 32 % 32 = 0.
				int endCNIdx =  controlNodesList.indexOf(subdivNodesList.get(endIdx%numSubdivNodes));
				Snake2DNode startCN = new Snake2DNode(controlNodesList.get(startCNIdx));
				Snake2DNode endCN = new Snake2DNode(controlNodesList.get(endCNIdx));
				
				// startCN and endCN are fresh copies, so these lookups can only match through
				// equals, never by identity.
				int coefStartIdx = coefAsList.indexOf(startCN);
				int coefEndIdx = coefAsList.indexOf(endCN);
				
				// Ordering the pair, and reversing the edge with it, makes the interval shared by
				// two neighbouring subsnakes yield the same pair and the same node order.
				// Duplicate removal and getMirrorNode rely on both.
				if(coefStartIdx > coefEndIdx)
				{
					int coefEndIdxBckp = coefEndIdx;
					coefEndIdx = coefStartIdx;
					coefStartIdx = coefEndIdxBckp;
					edge.reverse(); // Implicitly, isReversed = true
				}
				
				// Fill the pair (the vertices ids)
				VertexPair pair = new VertexPair(coefStartIdx, coefEndIdx);
				
				// Attach the pair and the edge
				edgeList_.add(edge);
				vertexPairList_.add(pair);
			}
			//-----------------------------------------------------------------------------------------------------------------------------------			
		}
		//--------------------------------------------------------------------------------------------------------------------------------------
		this.numEdges_ = this.edgeList_.size();
	}
	
	// Edges sharing a same pair of nodes are added only one time (avoid duplication of subdivision node corresponding to a same 
	// passage in coef)
	private void removeDuplicatedEdges()
	{	
		this.edgeListKept_ = new ArrayList<Edge>();
		this.vertexPairListKept_ = new ArrayList<VertexPair>();
		
		this.removedNodes_ = new NodeList();
		//--------------------------------------------------------------------------------------------------------------------------------------
		for ( int i=0; i<this.numEdges_; i++ )
		{
			VertexPair pair = this.vertexPairList_.get(i);
			Edge edge = this.edgeList_.get(i);
			
			// The first edge seen for a pair wins. Since buildGraph goes through subsnakes in
			// order, the lower subsnake index keeps the shared nodes, and the nodes of later
			// copies go to removedNodes_.
			boolean notAlreadySeen = !this.vertexPairListKept_.contains(pair);
			
			if(notAlreadySeen) 
			{
				this.vertexPairListKept_.add(pair);
				this.edgeListKept_.add(edge);
			}
			else
			{
				// Add each node of this edge to the removedNodes_ list
				this.removedNodes_.addAll(edge);
			}
		}
		//--------------------------------------------------------------------------------------------------------------------------------------
		this.numEdgesKept_ = this.edgeListKept_.size();
	}
}
