package plugins.big.bigsnake.snake;

/**
 * The enumerations shared by the snakes, their parameters and the GUI.
 */
public class Enums
{
	/** Image feature that the snake energy follows. */
	public enum ESnakeEnergyTypeSD
	{
		/** Intensity along the contour (ridges and lines). */
		RIDGE,
		/** Contrast between the inside of the snake and a shell around it. */
		REGION,
		/** Weighted sum of RIDGE (weight alpha) and REGION (weight 1 - alpha). */
		MIXTURE
	}

	/** Brightness of the target with respect to its surroundings. */
	public enum ESnakeTargetTypeSD
	{
		DARK, BRIGHT
	}

	/** Shape used to place the nodes of a new snake. */
	public enum ESnakePriorShapeTypeSD
	{
		NONE, CIRCLE
	}

	/** Transformations allowed in the shape space. */
	public enum ShapeSpaceTypeSD
	{
		SIMILARITY
	}

	/** How the subdivision level is chosen. */
	public enum MultiresolutionTypeSD
	{
		MANUAL
	}

	/** Kinds of snakes handled by the plug-in and its clipboard. */
	public enum SnakeTypeSD
	{
		ESNAKE, SUBSNAKE, GLOBALSNAKE
	}

	/** How the energy of a GlobalSnake is computed. */
	public enum GlobalSnakeEnergyTypeSD
	{
		/** Sum of the energies of the subsnakes. */
		SUM,
		/** Energy of the whole global contour, common edges counted once. */
		REAL
	}

	/** What a GlobalSnake does with the control nodes of the edges shared by two subsnakes. */
	public enum GlobalSnakeEdgeHandlingType
	{
		FIX_TO_CORRECT_EDGE, HIDE_AND_FREEZE, FREEZE, NONE
	}

	/** How the initial shapes of the subsnakes are computed. */
	public enum GlobalSnakeInitialization
	{
		BOUNDED_VORONOI, TWO_CELLS
	}

	/** Order of the subsnakes of a GlobalSnake. */
	public enum GlobalSnakeSortingType
	{
		NONE, SUBSNAKE_CENTROID_X, SUBSNAKE_CENTROID_Y, NUCLEI_CENTROID_X, NUCLEI_CENTROID_Y, SUBSNAKE_AREA_INC, SUBSNAKE_AREA_DEC
	}
}
