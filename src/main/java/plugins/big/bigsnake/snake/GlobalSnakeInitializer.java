package plugins.big.bigsnake.snake;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kn.uni.voronoitreemap.j2d.PolygonSimple;

import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnake.voronoi.VoronoiDiagram;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * GlobalSnakeInitializer Class: class used to compute the initial shape of
 * the coefficients generating the subsnakes.
 * 
 * Subsnakes starting shapes can be automatically initialized: 
 * - If there are only 2 cells: either horizontally or vertically aligned 
 *   (otherwise an error is reported).
 * - Using bounded Voronoi.
 * 
 * With 2 cells, the seeds are supplied manually.
 *  
 * Voronoi shapes can be ordered along an axis or by area.
 * 
 * Multiple parameters exist and are mapped to the different static enums defined
 * in {@link Enums}.
 */
public class GlobalSnakeInitializer 
{
	/**
	 * =================================================================================================
	 * Fields related to the bounded Voronoi method
	 * =================================================================================================
	 */
	/**
	 * Object representing the diagram obtained by the bounded Voronoi method for the current snake 
	 * (see {link VoronoiDiagram})
	 */
	private VoronoiDiagram voronoi_ = null;
	
	/**
	 * =================================================================================================
	 * General Fields
	 * =================================================================================================
	 */
	/**
	 * Computed (or input) list of seeds locations:
	 * - if seeds are computed using the Voronoi method, they are the sites of the diagram ;
	 * - if seeds are supplied manually (2 cells), they are used as such.
	 */
	private List<Point2D.Double> seeds_ = null;
	
	/**
	 * Computed list of 2D coefficients vectors forming the subsnakes initial shapes.
	 */
	private List<SubsnakeInitialShape> shapes_ = null;
	

	/**
	 * =================================================================================================
	 * Initialization
	 * =================================================================================================
	 */
	/**
	 * Initialization method: bounded Voronoi or 2 cells.
	 */
	private GlobalSnakeInitialization initType_ = null;
	
	/**
	 * =================================================================================================
	 * Sorting
	 * =================================================================================================
	 */
	/**
	 * Sorting type/axis applied to the shapes and, through them, to the seeds.
	 */
	private GlobalSnakeSortingType sortingType_ = null;
	
	/**
	 * =================================================================================================
	 * Displaying/debugging
	 * =================================================================================================
	 */
	/**
	 * Debug Fields - Boolean to display or not the Voronoi diagram in a frame.
	 * 
	 * Default: False
	 */
	private final boolean showDiagram_ = false;
	
	
	/***********************************************************************************************
	 * Constructors
	 ***********************************************************************************************/
	/**
	 * Snake coupling initializer constructor.
	 *  
	 * @param initType Either {@link GlobalSnakeInitialization#BOUNDED_VORONOI} or 
	 *        {@link GlobalSnakeInitialization#TWO_CELLS}.
	 * @param sortingType Requested sorting order for the shapes.
	 */
	public GlobalSnakeInitializer(GlobalSnakeInitialization initType,
			GlobalSnakeSortingType sortingType)
	{
	
		// Neither argument is checked here. A null init type only fails later, in the switch of
		// getInitialShapes.
		initType_ = initType;
		sortingType_ = sortingType;
	}
	
	
	/**
	 * Snake coupling initializer constructor using a Voronoi diagram.
	 *  
	 * @param initType Either {@link GlobalSnakeInitialization#BOUNDED_VORONOI} or 
	 *        {@link GlobalSnakeInitialization#TWO_CELLS}.
	 * @param sortingType Requested sorting order for the shapes.
	 * @param voronoi Initial Voronoi diagram to use.
	 */
	public GlobalSnakeInitializer(GlobalSnakeInitialization initType,
			GlobalSnakeSortingType sortingType, VoronoiDiagram voronoi)
	{
		this(initType, sortingType);
		
		// This runs after this(...) has set initType_, so the type check sees the requested type.
		// With TWO_CELLS the diagram is dropped and an error is printed.
		setVoronoiDiagram(voronoi);
	}

	
	/***********************************************************************************************
	 * Essential methods
	 ***********************************************************************************************/
	/**
	 * Manual input of specific seeds (only for the 2-cells initialization).
	 * 
	 * @param points Set of seeds locations
	 */
	public void setSpecificSeeds(List<Point2D.Double> points)
	{
		if(initType_ != GlobalSnakeInitialization.TWO_CELLS)
		{
			// The seeds are left as they were, which is null if they were never set.
			System.err.println("Manual supply of seeds only work for 2 seeds");
			return;
		}
		
		// The list is stored as given. Only its first two entries are read, and getInitialShapes
		// requires at least two.
		seeds_ = points;
	}
	
	
	/**
	 * In case you want to provide a pre-computed Voronoi diagram. 
	 * 
	 * @param voronoi Voronoi diagram to use.
	 */
	public void setVoronoiDiagram(VoronoiDiagram voronoi)
	{
		if(initType_ != GlobalSnakeInitialization.BOUNDED_VORONOI)
		{
			System.err.println(String.format("Can't set Voronoi diagram with init type %s", initType_));
			return;
		}
		
		voronoi_ = voronoi;
	}
	
	
	/**
	 * Obtain the list of subsnake initial shapes-coefficients, computed using
	 * the currently defined initialisation method.
	 * 
	 * @return List of shape 2D coefficients vectors for subsnakes.
	 */
	public List<SubsnakeInitialShape> getInitialShapes()
	{		
		// shapes_ is rebuilt on every call. In two-cell mode seeds_ is kept when already set, so
		// manually supplied seeds are not lost; the Voronoi mode rebuilds it from the diagram.
		shapes_ = new ArrayList<>();
		if(seeds_ == null)
			seeds_ = new ArrayList<>();
		
		switch(initType_)
		{
		case BOUNDED_VORONOI:
			computeShapesFromVoronoi();
			break;
		
		case TWO_CELLS:
			// Needs two seeds from setSpecificSeeds. With an empty list, seeds_.get(0) throws
			// IndexOutOfBoundsException.
			computeShapesFromTwoSeeds();
			break;
		
		default: ;
		}
		
		// Empty when the two-cell seeds are rejected.
		return shapes_;
	}
	
	
	/**
	 * Return the seeds; unless no sorting is requested, they are taken
	 * from the starting points of the shapes, in the shapes' order.
	 * 
	 * @return List of 2D seeds locations 
	 */
	public List<Point2D.Double> getOrderedSeeds()
	{
		// Must follow getInitialShapes when sorting is requested, because updateSeeds iterates
		// shapes_. With NONE the seeds keep site order or input order.
		if(sortingType_ != GlobalSnakeSortingType.NONE)
			updateSeeds();
		
		return seeds_;
	}
	
	/***********************************************************************************************
	 * Shapes coefficients computations:
	 * - Bounded Voronoi 
	 * - 2 seeds
	 ***********************************************************************************************/
	/**
	 * Compute subsnakes shapes using bounded Voronoi.
	 */
	private void computeShapesFromVoronoi()
	{
		// Compute the diagram if not done yet
		if(!voronoi_.isComputed())
			voronoi_.runComputation(false);
		
		// Get the diagram seeds and polygons to build the corresponding subsnakes
		buildVoronoiShapes();
		
		// Sorting runs only in Voronoi mode. Two-cell shapes keep the seed order, and voronoi_
		// must be non-null before this method runs.
		sortShapes();
	}
	
	
	/**
	 * Sort the subsnakes shapes according to the 
	 * given ordering.
	 */
	private void sortShapes()
	{
		// Stays null only for NONE, and the guard below then skips the sort.
		Comparator<SubsnakeInitialShape> comparator = null;
		
		// Either by centroids or seed locations
		switch(sortingType_)
		{
		case SUBSNAKE_CENTROID_X:
			// The secondary key breaks ties on equal X, so shapes sharing a column are still
			// ordered by Y.
			comparator = Comparator.comparing(SubsnakeInitialShape::getCentroidX)
					.thenComparing(SubsnakeInitialShape::getCentroidY);
			break;
		case SUBSNAKE_CENTROID_Y:
			comparator = Comparator.comparing(SubsnakeInitialShape::getCentroidY)
					.thenComparing(SubsnakeInitialShape::getCentroidX);
			break;
		case NUCLEI_CENTROID_X:
			// The NUCLEI_* orders use each shape's starting point (its seed), not the mean of its
			// nodes.
			comparator = Comparator.comparing(SubsnakeInitialShape::getStartingPointX)
					.thenComparing(SubsnakeInitialShape::getStartingPointY);
			break;
		case NUCLEI_CENTROID_Y:
			comparator = Comparator.comparing(SubsnakeInitialShape::getStartingPointY)
					.thenComparing(SubsnakeInitialShape::getStartingPointX);
			break;
		// Or by area
		case SUBSNAKE_AREA_INC:
			// List.sort is stable, so shapes of equal area keep their Voronoi order.
			comparator = Comparator.comparing(SubsnakeInitialShape::getArea);
			break;
		case SUBSNAKE_AREA_DEC:
			comparator = Comparator.comparing(SubsnakeInitialShape::getArea).reversed();
			break;
		// Falls through to the empty default on purpose; the guard below skips sorting.
		case NONE:
			comparator = null;
		default: ;
		}
		
		// Finally sort the list
		if(sortingType_ != GlobalSnakeSortingType.NONE)
			shapes_.sort(comparator);
	}
	

	/**
	 * Compute subsnakes shapes using the exact location of the 2 seeds,
	 * which must be horizontally or vertically aligned.
	 */
	private void computeShapesFromTwoSeeds()
	{
		// Get the 2 specified seeds
		double x1 = seeds_.get(0).x;
		double y1 = seeds_.get(0).y;
		double x2 = seeds_.get(1).x;
		double y2 = seeds_.get(1).y;
		
		// Compute their relative position
		double diffX = Math.abs(x1-x2);
		double diffY = Math.abs(y1-y2);
		// Alignment uses exact double equality. Seeds (10,20) and (40,20.0001) count as neither
		// horizontal nor vertical.
		boolean horizontal = (diffY == 0);
		boolean vertical = (diffX == 0);
		
		// Check coordinates
		if(vertical && horizontal)
		{
			// Identical seeds give no shapes, and shapes_ stays empty.
			System.err.println("Seeds can't have same coordinates");
			return;
		}
		// Horizontally aligned
		else if(horizontal)
			shapes_ = horizontallyAlignedSeeds(x1, x2, y1, y2);
		// Vertically aligned
		else if(vertical)
			shapes_ = verticallyAlignedSeeds(x1, x2, y1, y2);
		else
		{
			// shapes_ stays the empty list created by getInitialShapes.
			System.err.println("2-cells initilization not supported, except "
					+ "if seeds are (perfectly) horizontally or vertically aligned");
			return;
		}
	}	
	
	
	/**
	 * Create the initial shapes of two subsnakes for vertically aligned seeds,
	 * sharing their central nodes.
	 * 
	 * @param x1 X-coordinate of the first seed.
	 * @param x2 X-coordinate of the second seed.
	 * @param y1 Y-coordinate of the first seed.
	 * @param y2 Y-coordinate of the second seed.
	 * @return List of the two initial subsnake shapes.
	 */
	private List<SubsnakeInitialShape> verticallyAlignedSeeds(double x1, double x2, double y1, double y2)
	{		
		double diffY = Math.abs(y1-y2);
		List<SubsnakeInitialShape> allCoefs = new ArrayList<>();
		
		// Create the different nodes; the central ones are shared by both seeds
		// For first seed
		Snake2DNode upperMostNode = new Snake2DNode(Math.round(x1), Math.round(y1-(y2-y1)/3));
		// Example: seeds (50,10) and (50,40) give diffY=30, upper (50,0), left (35,25), right
		// (65,25) and lower (50,50). The central nodes sit halfway between the seeds; with the
		// lower seed first, the outer nodes and the windings are mirrored.
		Snake2DNode centralLeftNode = new Snake2DNode(Math.round(x1-diffY/2), Math.round((y1+y2)/2));
		Snake2DNode centralRightNode = new Snake2DNode(Math.round(x1+diffY/2), Math.round((y1+y2)/2));
		// For second seed
		Snake2DNode lowerMostNode = new Snake2DNode(Math.round(x2), Math.round(y2+(y2-y1)/3));
		
		
		// Create subsnakes and add them to the list
		// For first seed
		Point2D.Double startPt1 = new Point2D.Double(x1, y1);
		SubsnakeInitialShape subsnake1Coef = new SubsnakeInitialShape(startPt1);
		subsnake1Coef.add(upperMostNode);
		subsnake1Coef.add(centralLeftNode);
		// Both shapes hold these same two node objects, which form their common edge.
		subsnake1Coef.add(centralRightNode);
		allCoefs.add(subsnake1Coef);
		
		// For second seed
		Point2D.Double startPt2 = new Point2D.Double(x2, y2);
		SubsnakeInitialShape subsnake2Coef = new SubsnakeInitialShape(startPt2);
		subsnake2Coef.add(lowerMostNode);
		// The reversed order keeps both triangles wound the same way. In the example, both cross
		// products of the edges leaving the first node are -750.
		subsnake2Coef.add(centralRightNode);
		subsnake2Coef.add(centralLeftNode);
		allCoefs.add(subsnake2Coef);
		
		return allCoefs;
	}		

	
	/**
	 * Create the initial shapes of two subsnakes for horizontally aligned seeds,
	 * sharing their central nodes.
	 * 
	 * @param x1 X-coordinate of the first seed.
	 * @param x2 X-coordinate of the second seed.
	 * @param y1 Y-coordinate of the first seed.
	 * @param y2 Y-coordinate of the second seed.
	 * @return List of the two initial subsnake shapes.
	 */
	private List<SubsnakeInitialShape> horizontallyAlignedSeeds(double x1, double x2, double y1, double y2)
	{
		double diffX = Math.abs(x1-x2);
		List<SubsnakeInitialShape> allCoefs = new ArrayList<>();
		
		// Create the different nodes; the central ones are shared by both seeds
		// For first seed
		Snake2DNode leftMostNode = new Snake2DNode(Math.round(x1-(x2-x1)/3), Math.round(y1));
		// Example: seeds (10,30) and (40,30) give diffX=30, left (0,30), upper (25,15), lower
		// (25,45) and right (50,30). With the right seed first, the outer nodes and the windings are
		// mirrored.
		Snake2DNode centralUpperNode = new Snake2DNode(Math.round((x1+x2)/2), Math.round(y1-diffX/2));
		Snake2DNode centralLowerNode = new Snake2DNode(Math.round((x1+x2)/2), Math.round(y1+diffX/2));
		// For second seed
		Snake2DNode rightMostNode = new Snake2DNode(Math.round(x2+(x2-x1)/3), Math.round(y2));
		
		// Create subsnakes and add them to the list
		// For first seed
		SubsnakeInitialShape subsnake1Coef = new SubsnakeInitialShape(new Point2D.Double(x1, y1));
		subsnake1Coef.add(leftMostNode);
		subsnake1Coef.add(centralUpperNode);
		subsnake1Coef.add(centralLowerNode);
		allCoefs.add(subsnake1Coef);
		
		// For second seed
		SubsnakeInitialShape subsnake2Coef = new SubsnakeInitialShape(new Point2D.Double(x2, y2));
		subsnake2Coef.add(rightMostNode);
		// The reversed order keeps the same winding as the first shape. In the example, both cross
		// products are +750.
		subsnake2Coef.add(centralLowerNode);
		subsnake2Coef.add(centralUpperNode);
		allCoefs.add(subsnake2Coef);
		
		return allCoefs;
	}
	
	
	
	/***********************************************************************************************
	 * Apply Voronoi region (over the Subsnakes) for the
	 * Bounded Voronoi initialization mode
	 ***********************************************************************************************/
	/** 
	 * Get polygons and corresponding points X,Y arrays
	 * from the Voronoi diagram and store them as subsnakes 
	 * 
	 * Also create the corresponding list of seeds.
	 */
	private void buildVoronoiShapes()
	{
		// Polygons and sites are paired by index, so the sites array must be at least as long as
		// the polygons array.
		PolygonSimple [] diagramPolygons = voronoi_.getPolygons();
		Point2D.Double [] diagramSeeds = voronoi_.getSitesAsPoints();
		// The seeds are rebuilt with the shapes, so a second call does not append them again.
		seeds_ = new ArrayList<>();
				
		for(int i=0; i<diagramPolygons.length; i++)
		{
			Point2D.Double seedPoint = diagramSeeds[i];
			PolygonSimple polygon = diagramPolygons[i];
			
			//Create it and populate with coordinates
			int numCoefs = polygon.getNumPoints();
			SubsnakeInitialShape subsnakeCoef = new SubsnakeInitialShape(seedPoint);
			double [] coefX = polygon.getXPoints();
			double [] coefY = polygon.getYPoints();
			
			for (int j=0; j<numCoefs; j++) 
			{
				// Vertices are rounded to whole pixels.
				Snake2DNode node = new Snake2DNode(
						Math.round( coefX[j] ), 
						Math.round( coefY[j] ));
				subsnakeCoef.add(node);
			}
			
			Comparator<Snake2DNode> comparator = Comparator.comparing(Snake2DNode::getX).
					thenComparing(Snake2DNode::getY);
			// Rotates so that the node with the smallest X (then Y) comes first, without changing
			// the cyclic vertex order.
			subsnakeCoef.sortAndPreserveShape(comparator);
			

			// Add it to the global list
			shapes_.add(subsnakeCoef);
			// seeds_ grows in step with shapes_, so index i of both refers to the same cell.
			seeds_.add(seedPoint);
		}
	}
	
	
	/**
	 * Retrieve the seed location for all subsnake shapes.
	 */
	private void updateSeeds()
	{
		// A new list is built, so a list passed to setSpecificSeeds is not modified.
		seeds_ = new ArrayList<>();
		for(SubsnakeInitialShape shape : shapes_)
			seeds_.add(shape.getStartingPoint());		
	}
}
