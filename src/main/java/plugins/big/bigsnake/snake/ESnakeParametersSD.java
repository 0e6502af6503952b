package plugins.big.bigsnake.snake;

import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

/**
 * ESnakeParametersSD Class: descriptive copy of the parameters of an {@link ESnakeSD}.
 */
public class ESnakeParametersSD
{
	/** Brightness of the target. */
	protected ESnakeTargetTypeSD detectType_ = ESnakeTargetTypeSD.BRIGHT;
	/** Number of control nodes. */
	protected int M_ = 3;
	/** Subdivision level. */
	protected int Level_ = 1;
	/** Basis function of the curve. */
	protected BSplineBasis.BSplineBasisType basisFunctionType_ = BSplineBasis.BSplineBasisType.DESLAURIERSDUBUC;
	/** Factor by which each subdivision multiplies the number of points. */
	protected int mScaling_ = 2;
	/** Energy followed by the snake. */
	protected ESnakeEnergyTypeSD energyType_ = ESnakeEnergyTypeSD.RIDGE;
	/** Weight of the ridge term in a MIXTURE energy. */
	protected double alpha_ = 0;
	/** Shape of a new snake. */
	protected ESnakePriorShapeTypeSD priorShapeType_ = ESnakePriorShapeTypeSD.NONE;
	/** Number of energy evaluations the snake lives for. */
	protected int maxLife_ = 100;
	/** An immortal snake runs until no move lowers its energy. */
	protected boolean immortal_ = false;
	/** How the subdivision level is chosen. */
	protected MultiresolutionTypeSD multiresolutionType_ = MultiresolutionTypeSD.MANUAL;

	public ESnakeParametersSD(ESnakeTargetTypeSD detectType, int M, int level,
			BSplineBasis.BSplineBasisType basisFunctionType, int mScaling, ESnakeEnergyTypeSD energyType,
			double alpha, ESnakePriorShapeTypeSD priorShapeType, int maxLife, boolean immortal,
			MultiresolutionTypeSD multiresolutionType)
	{
		detectType_ = detectType;
		M_ = M;
		Level_ = level;
		basisFunctionType_ = basisFunctionType;
		mScaling_ = mScaling;
		energyType_ = energyType;
		alpha_ = alpha;
		priorShapeType_ = priorShapeType;
		maxLife_ = maxLife;
		immortal_ = immortal;
		multiresolutionType_ = multiresolutionType;
	}

	public ESnakeTargetTypeSD getDetectType() { return detectType_; }

	public int getM() { return M_; }

	public int getSubdivisionLevel() { return Level_; }

	public void setLevel(int level) { Level_ = level; }

	public BSplineBasis.BSplineBasisType getBasisFunctionType() { return basisFunctionType_; }

	public int getMScalingFactor() { return mScaling_; }

	public ESnakeEnergyTypeSD getEnergyType() { return energyType_; }

	public double getAlpha() { return alpha_; }

	public ESnakePriorShapeTypeSD getPriorShapeType() { return priorShapeType_; }

	public int getMaxLife() { return maxLife_; }

	public boolean isImmortal() { return immortal_; }

	public MultiresolutionTypeSD getMultiresolutionType() { return multiresolutionType_; }
}
