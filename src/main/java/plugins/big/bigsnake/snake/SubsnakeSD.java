package plugins.big.bigsnake.snake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * SubsnakeSD Class: one cell of a {@link GlobalSnakeSD}.
 * 
 * It keeps copies of its first control nodes and subdivision points, from which the
 * GlobalSnake's graph finds the edges it shares with other subsnakes. Once linked to its
 * GlobalSnake, the subdivision points of a shared edge are taken from the subsnake that owns the
 * edge, so that the edge stays one edge.
 */
public class SubsnakeSD extends ESnakeSD
{
	private int id_ = 0;
	private GlobalSnakeSD globalSnake_ = null;
	private List<Snake2DNode> initNodes_ = null;
	private List<Snake2DNode> initSubdivisionPoints_ = null;
	/** Hidden state of each subdivision point, applied again after every subdivision. */
	private boolean[] hiddenSubdivisionPoints_ = null;
	
	public SubsnakeSD(ImageLUTContainerSD imageLUTs, ESnakeParametersSD parameters, int id)
	{
		this(imageLUTs, parameters, null, null, id);
	}
	
	public SubsnakeSD(ImageLUTContainerSD imageLUTs, ESnakeParametersSD parameters, Snake2DNode[] initialContour, Snake2DNode[] customPriorShape, int id)
	{
		super(imageLUTs, parameters, initialContour, customPriorShape);
		id_ = id;
	}
	
	public int getId() { return id_; }
	
	/**
	 * Links the subsnake to its GlobalSnake and takes its shared edges from their owners at once.
	 */
	public void setGlobalSnake(GlobalSnakeSD globalSnake)
	{
		globalSnake_ = globalSnake;
		updateSnakeSkin();
		updateAreaSubdivision();
	}
	
	/**
	 * @return copies of the control nodes the subsnake was first given
	 */
	public List<Snake2DNode> getInitNodes() { return initNodes_; }
	
	/**
	 * @return copies of the subdivision points of the first given control nodes
	 */
	public List<Snake2DNode> getInitSubdivisionPoints() { return initSubdivisionPoints_; }
	
	@Override
	public void setNodes(Snake2DNode[] nodes)
	{
		super.setNodes(nodes);
		if(initNodes_ == null)
		{
			initNodes_ = new ArrayList<>(Arrays.asList(copyNodes(coef_)));
			initSubdivisionPoints_ = new ArrayList<>(Arrays.asList(copyNodes(subdivCoef_)));
		}
	}
	
	/**
	 * Subdivides, then takes the shared edges from their owners and hides the points that were
	 * hidden before.
	 */
	@Override
	public void subdivisionDeslaurierDubuc()
	{
		super.subdivisionDeslaurierDubuc();
		boolean sameStructure = initSubdivisionPoints_ != null && initSubdivisionPoints_.size() == MSub_;
		if(globalSnake_ != null && sameStructure)
		{
			for(int j = 0; j < MSub_; j++)
			{
				Snake2DNode correctNode = globalSnake_.getCorrectSubdivisionNode(id_, j);
				if(correctNode != null)
				{
					subdivCoef_[j].x = correctNode.x;
					subdivCoef_[j].y = correctNode.y;
				}
			}
			computeDerivativeSubdivPointsDeslaurierDubuc();
		}
		if(hiddenSubdivisionPoints_ != null && hiddenSubdivisionPoints_.length == MSub_)
		{
			for(int j = 0; j < MSub_; j++)
				if(hiddenSubdivisionPoints_[j])
					subdivCoef_[j].hide();
		}
	}
	
	/**
	 * Records which subdivision points are hidden, so that they stay hidden when the curve is
	 * subdivided again.
	 */
	public void saveHiddenStates()
	{
		hiddenSubdivisionPoints_ = new boolean[subdivCoef_.length];
		for(int j = 0; j < subdivCoef_.length; j++)
			hiddenSubdivisionPoints_[j] = subdivCoef_[j].isHidden();
	}
	
	/**
	 * Signed area of the subdivision points as they are (shared edges included), by the shoelace
	 * formula.
	 */
	@Override
	protected void updateAreaSubdivision()
	{
		int n = subdivCoef_.length;
		double area = 0;
		for(int k = 0; k < n; k++)
		{
			Snake2DNode p = subdivCoef_[k];
			Snake2DNode q = subdivCoef_[(k + 1) % n];
			area += p.x * q.y - q.x * p.y;
		}
		area_ = area / 2.0;
	}
}
