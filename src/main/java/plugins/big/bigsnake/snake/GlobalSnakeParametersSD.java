package plugins.big.bigsnake.snake;

import java.util.List;

import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

/**
 * GlobalSnakeParametersSD Class: class used as descriptive copy of the
 * parameters used in the initialization of a Snake coupling implying multiple
 * subsnakes.
 */
public class GlobalSnakeParametersSD extends ESnakeParametersSD
{	
	/**
	 * Number of subsnakes coupled in this instance
	 */
	private int nSubsnakes_ = 1;
	
	/**
	 * Starting global subdivision level to use for BSplines interpolation. 
	 */
	private int globalLevel_ = 3;
	
	/**
	 * List of coefficients for every subsnake
	 */
	private List<SubsnakeInitialShape> allSubsnakeCoefs_ = null;
	
	/**
	 * Array of different internal subsnakes parameters
	 */
	private ESnakeParametersSD [] allSubsnakeParameters_ = null;
	
	/**
	 * Whether to show bordering lines between the different subsnakes
	 */
	private boolean showCommonEdges_ = false;
	
	/**
	 * Energy type to use when merging/coupling the different subsnakes. 
	 */
	private GlobalSnakeEnergyTypeSD globalEnergyType_ = null;
	
	/**
	 * Input intermediate subdivisions levels between every synthesis level
	 */
	private int intermediateSubdiv_ = 0;
	
	/**
	 * Value used to increase the BSplines subdivision.
	 */
	static final int SCALING_FACTOR = 2;
	
	
	/****************************************************************************************
	 * Constructors
	 ****************************************************************************************/
	/**
	 * Global snake parameter constructor.
	 * 
	 * @param allSubsnakeCoefs List of coefficients for every subsnake.
	 * @param subdivLevel Initial global subdivisions level
	 * @param targetType Target type to use {@link ESnakeTargetTypeSD}
	 * @param basisFunctionType BSplines type to use {@link BSplineBasis.BSplineBasisType}
	 * @param energyType Energy type to use {@link ESnakeEnergyTypeSD}
	 * @param globalEnergyType Global coupling energy {@link GlobalSnakeEnergyTypeSD}
	 * @param maxLife Number of time step the snake should go for (irrelevant if run is 
	 *                limited by convergence {@link immortal_})
	 * @param immortal Whether snake may run till convergence irrespective of its lifes 
	 *                 {@link maxLife_}  
	 * @param showCommonEdges Whether to show bordering lines between the different subsnakes
	 * @param intermediateSubdiv Intermediate subdivisions levels between every synthesis level
	 */
	public GlobalSnakeParametersSD(List<SubsnakeInitialShape> allSubsnakeCoefs, int subdivLevel,
			ESnakeTargetTypeSD targetType, BSplineBasis.BSplineBasisType basisFunctionType, 
			ESnakeEnergyTypeSD energyType, GlobalSnakeEnergyTypeSD globalEnergyType, int maxLife, 
			boolean immortal, boolean showCommonEdges, int intermediateSubdiv)
	{		
		// Call super constructor for generic parameters
		super(targetType, 3, subdivLevel, basisFunctionType, SCALING_FACTOR, 
				energyType, 0, ESnakePriorShapeTypeSD.NONE, maxLife, immortal, 
				MultiresolutionTypeSD.MANUAL);
		
		// Now set fields specific to this coupling snake mode
		nSubsnakes_ = allSubsnakeCoefs.size();
		// nSubsnakes_ was taken from the list size just above. Nodes added to the list later get
		// no parameters from buildSubsnakeCurveParameters.
		allSubsnakeCoefs_ = allSubsnakeCoefs;
		// The same subdivLevel was also passed to the super constructor.
		globalLevel_ = subdivLevel;
		intermediateSubdiv_ = intermediateSubdiv;
		showCommonEdges_ = showCommonEdges;
		// Must happen before buildSubsnakeCurveParameters, so the subsnakes receive RIDGE too. The
		// super constructor has already seen the original type.
		if(energyType == ESnakeEnergyTypeSD.REGION || energyType == ESnakeEnergyTypeSD.MIXTURE)
		{
			System.err.println("Region or mixture energies not supported --> Ridge by default.");
			energyType_ = ESnakeEnergyTypeSD.RIDGE;
		}
		globalEnergyType_ = globalEnergyType;
		//Create default subsnake parameters for all the subsnakes
		buildSubsnakeCurveParameters();
	}
	
	
	/****************************************************************************************
	 * Methods
	 ****************************************************************************************/
	/**
	 * @return The number of initial subsnakes defined by this object.
	 */
	public int getNSubsnakes()
	{
		return nSubsnakes_;
	}
	
	
	/**
	 * @return Starting global subdivision level.
	 */
	public int getGlobalLevel()
	{
		return globalLevel_;
	}
	
	
	/** 
	 * Set the starting global subdivision level. 
	 * @param globalLevel Input global subdivision level.
	 */
	public void setGlobalLevel(int globalLevel)
	{
		// Does not rebuild allSubsnakeParameters_, which were created at construction.
		globalLevel_ = globalLevel;
	}
	
	
	/**
	 * @return List of initial coefficients for every subsnake.
	 */
	public List<SubsnakeInitialShape> getAllSubsnakeCoefs()
	{
		return allSubsnakeCoefs_;
	}
	
	/***
	 * Retrieve the coefficient vector for the specified index.
	 * @param index Index of desired coefficients vector
	 * @return 2D points coordinates, or null if no coefficients are set
	 */
	public SubsnakeInitialShape getSubsnakeCoefs(int index)
	{
		if(allSubsnakeCoefs_ == null)
			return null;
		
		// An index outside 0..getNSubsnakes()-1 throws IndexOutOfBoundsException.
		return allSubsnakeCoefs_.get(index);
	}
	
	
	/**
	 * The list of simple {@link ESnakeParametersSD} associated to each subsnake.
	 * 
	 * @return Internal parameters of subsnakes.
	 */
	public ESnakeParametersSD [] getAllSubsnakeParameters()
	{
		// Holds one entry per subsnake, in the same order as getAllSubsnakeCoefs.
		return allSubsnakeParameters_;
	}
	
	
	/**
	 * @return Whether to show bordering lines between the different subsnakes.
	 */
	public boolean showCommonEdges()
	{
		return showCommonEdges_;
	}
	
	
	/**
	 * Retrieve the energy type selected for merging subsnakes.
	 * @return Global/coupling energy type.
	 */
	public GlobalSnakeEnergyTypeSD getGlobalEnergyType()
	{
		return globalEnergyType_;
	}
	
	
	/**
	 * Set the energy type to use for merging subsnakes.
	 * 
	 * @param globalEnergyType Global/coupling energy type to set.
	 */
	public void setGlobalEnergyType(GlobalSnakeEnergyTypeSD globalEnergyType)
	{
		globalEnergyType_ = globalEnergyType;
	}
	
	
	/**
	 * @return Intermediate subdiv asked to run whenever a new level is achieve.
	 */
	public int getIntermediateSubdiv()
	{
		return intermediateSubdiv_;
	}
	
	
	/**
	 * @param intermediateSubdiv Intermediate asked to run whenever a new level is achieve.
	 */
	public void setIntermediateSubdiv(int intermediateSubdiv)
	{
		intermediateSubdiv_ = intermediateSubdiv;
	}
	
	
	/************************************************************
	 * Other methods
	 ************************************************************/
	/**
	 * Re-create a set of subsnake parameters using the given
	 * coefficients list.
	 */
	private void buildSubsnakeCurveParameters()
	{
		allSubsnakeParameters_ = new ESnakeParametersSD [nSubsnakes_];
		// Create them one by one
		for(int i=0; i<nSubsnakes_; i++)
		{	
			// Number of coefficients of this subsnake
			int M = allSubsnakeCoefs_.get(i).size();
			// All subsnakes share the inherited level, scaling, basis and life settings; only M
			// differs.
			// Every subsnake gets BRIGHT and CIRCLE whatever target type the constructor received.
			// Its energy type is the one in force after the RIDGE substitution.
			allSubsnakeParameters_[i] = new ESnakeParametersSD(ESnakeTargetTypeSD.BRIGHT, 
					M, Level_, basisFunctionType_, mScaling_, energyType_, 0, 
					ESnakePriorShapeTypeSD.CIRCLE, maxLife_, immortal_, 
					MultiresolutionTypeSD.MANUAL);
		}
	}
}
