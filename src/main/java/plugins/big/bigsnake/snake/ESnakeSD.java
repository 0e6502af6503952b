package plugins.big.bigsnake.snake;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakePriorShapeTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.MultiresolutionTypeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

/**
 * ESnakeSD Class: a closed snake defined by M control nodes and refined by subdivision.
 * 
 * With the Deslauriers-Dubuc basis (an interpolating 4-point scheme), each subdivision level
 * doubles the points and keeps the old ones, so subdivision point j * 2^level is control node j.
 * The energy is read from the {@link ImageLUTContainerSD} of the snake's image, and every
 * evaluation ages the snake by one life.
 * 
 * The constructor calls {@link #initialize(boolean)} and no other overridable method.
 */
public class ESnakeSD
{
	/** Shell of the region energy: the contour scaled about its centroid by this factor. */
	private static final double SHELL_FACTOR = Math.sqrt(2.0);
	
	// ========================
	// Image
	// ========================
	protected ImageLUTContainerSD imageLUTs_ = null;
	
	// ========================
	// Parameters
	// ========================
	protected ESnakeTargetTypeSD detectType_ = ESnakeTargetTypeSD.BRIGHT;
	/** Number of control nodes. */
	protected int M_ = 0;
	/** Number of subdivision points. */
	protected int MSub_ = 0;
	/** Subdivision level. */
	protected int Level_ = 1;
	protected int mScaling_ = 2;
	protected BSplineBasis.BSplineBasisType basisFunctionType_ = BSplineBasis.BSplineBasisType.DESLAURIERSDUBUC;
	/** Basis that the subdivision dispatches on. */
	protected BSplineBasis.BSplineBasisType BASIS_FUNCTION = BSplineBasis.BSplineBasisType.DESLAURIERSDUBUC;
	protected ESnakeEnergyTypeSD energyType_ = ESnakeEnergyTypeSD.RIDGE;
	protected double alpha_ = 0;
	protected ESnakePriorShapeTypeSD priorShapeType_ = ESnakePriorShapeTypeSD.NONE;
	protected MultiresolutionTypeSD multiresolutionType_ = MultiresolutionTypeSD.MANUAL;
	protected int maxLife_ = 100;
	protected boolean immortal_ = false;
	
	// ========================
	// State
	// ========================
	protected int life_ = 0;
	protected boolean alive_ = true;
	protected Snake2DNode[] coef_ = null;
	protected Snake2DNode[] subdivCoef_ = null;
	protected Snake2DNode[] customPriorShape_ = null;
	protected double area_ = 0;
	
	// ========================
	// Display and LUTs
	// ========================
	protected Color SNAKE_CONTOUR_COLOR = new Color(255, 0, 0, 255);
	protected Color CONTROL_POLYGON_COLOR = new Color(255, 255, 0, 128);
	/** Samples of the quadratic B-spline support used to sample the contour. */
	protected int NR_ = 0;
	/** Samples of the whole contour. */
	protected int MR_ = 0;
	protected double PIM_ = 0;
	protected double PI2M_ = 0;
	protected double[] xSnakeContour_ = null;
	protected double[] ySnakeContour_ = null;
	protected double[] xSnakeTangentVector_ = null;
	protected double[] ySnakeTangentVector_ = null;
	protected double[] xSnakeContourSubdivision_ = null;
	protected double[] ySnakeContourSubdivision_ = null;
	protected double[] xSnakeTangentVectorSubdivision_ = null;
	protected double[] ySnakeTangentVectorSubdivision_ = null;
	/** Area quadratic form: the signed area of the subdivision points is sum x_i qLUT_[i][j] y_j. */
	protected double[][] qLUT_ = null;
	protected Rectangle snakeContourBoundingBox_ = null;
	protected Rectangle snakeShellBoundingBox_ = null;
	
	/**
	 * @param imageLUTs images the energy is read from
	 * @param parameters parameters of the snake
	 * @param initialContour control nodes to start from, or null for the prior shape
	 * @param customPriorShape control nodes of a custom prior shape, or null for a circle
	 */
	public ESnakeSD(ImageLUTContainerSD imageLUTs, ESnakeParametersSD parameters, Snake2DNode[] initialContour, Snake2DNode[] customPriorShape)
	{
		imageLUTs_ = imageLUTs;
		readParameters(parameters);
		customPriorShape_ = customPriorShape;
		if(initialContour != null)
		{
			M_ = initialContour.length;
			coef_ = copyNodes(initialContour);
		}
		initialize(initialContour == null);
	}
	
	private void readParameters(ESnakeParametersSD parameters)
	{
		detectType_ = parameters.getDetectType();
		M_ = parameters.getM();
		Level_ = parameters.getSubdivisionLevel();
		mScaling_ = parameters.getMScalingFactor();
		basisFunctionType_ = parameters.getBasisFunctionType();
		BASIS_FUNCTION = basisFunctionType_;
		energyType_ = parameters.getEnergyType();
		alpha_ = parameters.getAlpha();
		priorShapeType_ = parameters.getPriorShapeType();
		multiresolutionType_ = parameters.getMultiresolutionType();
		maxLife_ = parameters.getMaxLife();
		immortal_ = parameters.isImmortal();
	}
	
	/**
	 * Sizes the snake for its M_ and Level_, places the nodes on the prior shape if asked, and
	 * builds the curve.
	 * @param initShape true to place the nodes on the prior shape, false to keep coef_
	 */
	public void initialize(boolean initShape)
	{
		switch(BASIS_FUNCTION)
		{
			case DESLAURIERSDUBUC :
				NR_ = BSplineBasis.QUADRATICBSPLINESUPPORT * 50;
				MR_ = M_ * 50;
				PIM_ = Math.PI / M_;
				PI2M_ = 2.0 * PIM_;
				MSub_ = M_ << Level_;
				xSnakeContour_ = new double[MR_];
				ySnakeContour_ = new double[MR_];
				xSnakeTangentVector_ = new double[MR_];
				ySnakeTangentVector_ = new double[MR_];
				xSnakeContourSubdivision_ = new double[MSub_];
				ySnakeContourSubdivision_ = new double[MSub_];
				xSnakeTangentVectorSubdivision_ = new double[MSub_];
				ySnakeTangentVectorSubdivision_ = new double[MSub_];
				qLUT_ = new double[M_][M_];
				snakeContourBoundingBox_ = new Rectangle();
				snakeShellBoundingBox_ = new Rectangle();
				if(initShape || coef_ == null)
					coef_ = buildPriorShape();
				life_ = maxLife_;
				alive_ = true;
				buildLUTs();
				updateSnakeSkin();
				updateAreaSubdivision();
				validateSnake();
			break;
			default :
				System.err.println("Basis function type not supported.");
		}
	}
	
	/**
	 * The custom prior shape when it has M_ nodes, else M_ nodes on a circle centred in the image.
	 */
	private Snake2DNode[] buildPriorShape()
	{
		if(customPriorShape_ != null && customPriorShape_.length == M_)
			return copyNodes(customPriorShape_);
		double cx = imageLUTs_.getImageWidth() / 2.0;
		double cy = imageLUTs_.getImageHeight() / 2.0;
		double radius = Math.max(1.0, Math.min(imageLUTs_.getImageWidth(), imageLUTs_.getImageHeight()) / 4.0);
		Snake2DNode[] nodes = new Snake2DNode[M_];
		for(int k = 0; k < M_; k++)
		{
			double angle = PIM_ + k * PI2M_;
			nodes[k] = new Snake2DNode(cx + radius * Math.cos(angle), cy + radius * Math.sin(angle));
		}
		return nodes;
	}
	
	/**
	 * Builds qLUT_, the quadratic form of the signed area of the subdivision points in the control
	 * nodes: with W the (linear) subdivision, the shoelace area x^T (S - S^T) y / 2 of the points
	 * W x, W y is x^T (W^T (S - S^T) W / 2) y.
	 */
	protected void buildLUTs()
	{
		int M = qLUT_.length;
		double[][] columns = new double[M][];
		for(int j = 0; j < M; j++)
		{
			double[] unit = new double[M];
			unit[j] = 1;
			columns[j] = subdivideDeslaurierDubuc(unit, Level_);
		}
		int n = (M == 0) ? 0 : columns[0].length;
		for(int i = 0; i < M; i++)
		{
			for(int j = 0; j < M; j++)
			{
				double q = 0;
				for(int k = 0; k < n; k++)
					q += columns[i][k] * (columns[j][(k + 1) % n] - columns[j][(k + n - 1) % n]);
				qLUT_[i][j] = q / 2.0;
			}
		}
	}
	
	/**
	 * One closed 4-point Deslauriers-Dubuc refinement applied level times: old values are kept at
	 * the even positions, new ones are (-v[i-1] + 9 v[i] + 9 v[i+1] - v[i+2]) / 16.
	 */
	private static double[] subdivideDeslaurierDubuc(double[] values, int level)
	{
		double[] v = values;
		for(int l = 0; l < level; l++)
		{
			int n = v.length;
			double[] w = new double[2 * n];
			for(int i = 0; i < n; i++)
			{
				w[2 * i] = v[i];
				w[2 * i + 1] = (-v[(i + n - 1) % n] + 9 * v[i] + 9 * v[(i + 1) % n] - v[(i + 2) % n]) / 16.0;
			}
			v = w;
		}
		return v;
	}
	
	// ============================
	// Subdivision
	// ============================
	
	/**
	 * Subdivision for a basis that has no scheme of its own.
	 */
	public void subdivision()
	{
		System.err.println("Basis function type not supported.");
	}
	
	/**
	 * Deslauriers-Dubuc subdivision of the control nodes at Level_, then the tangents.
	 */
	public void subdivisionDeslaurierDubuc()
	{
		double[] x = new double[M_];
		double[] y = new double[M_];
		for(int k = 0; k < M_; k++)
		{
			x[k] = coef_[k].x;
			y[k] = coef_[k].y;
		}
		double[] xs = subdivideDeslaurierDubuc(x, Level_);
		double[] ys = subdivideDeslaurierDubuc(y, Level_);
		MSub_ = xs.length;
		subdivCoef_ = new Snake2DNode[MSub_];
		for(int k = 0; k < MSub_; k++)
			subdivCoef_[k] = new Snake2DNode(xs[k], ys[k]);
		computeDerivativeSubdivPointsDeslaurierDubuc();
	}
	
	/**
	 * Non-stationary Deslauriers-Dubuc subdivision: no basis type uses it.
	 */
	public void subdivisionNSDeslaurierDubuc()
	{
		System.err.println("Basis function type not supported.");
	}
	
	/**
	 * Second non-stationary Deslauriers-Dubuc subdivision: no basis type uses it.
	 */
	public void subdivisionNSDeslaurierDubuc2()
	{
		System.err.println("Basis function type not supported.");
	}
	
	/**
	 * Non-stationary subdivision: no basis type uses it.
	 */
	public void nonStationnarySubdivision()
	{
		System.err.println("Basis function type not supported.");
	}
	
	/**
	 * Tangent at each subdivision point by central differences, in units of the curve parameter
	 * (control node k at parameter k).
	 */
	protected void computeDerivativeSubdivPointsDeslaurierDubuc()
	{
		int n = subdivCoef_.length;
		if(xSnakeTangentVectorSubdivision_ == null || xSnakeTangentVectorSubdivision_.length != n)
		{
			xSnakeTangentVectorSubdivision_ = new double[n];
			ySnakeTangentVectorSubdivision_ = new double[n];
		}
		double scale = (M_ > 0) ? n / (2.0 * M_) : 0;
		for(int k = 0; k < n; k++)
		{
			Snake2DNode next = subdivCoef_[(k + 1) % n];
			Snake2DNode previous = subdivCoef_[(k + n - 1) % n];
			xSnakeTangentVectorSubdivision_[k] = (next.x - previous.x) * scale;
			ySnakeTangentVectorSubdivision_[k] = (next.y - previous.y) * scale;
		}
	}
	
	/**
	 * Builds the curve for the basis, then the display arrays: the subdivision points and the
	 * contour sampled MR_ times.
	 */
	protected void updateSnakeSkin()
	{
		switch(BASIS_FUNCTION)
		{
			case DESLAURIERSDUBUC :
				subdivisionDeslaurierDubuc();
			break;
			default :
				subdivision();
				return;
		}
		int n = subdivCoef_.length;
		if(xSnakeContourSubdivision_ == null || xSnakeContourSubdivision_.length != n)
		{
			xSnakeContourSubdivision_ = new double[n];
			ySnakeContourSubdivision_ = new double[n];
		}
		for(int k = 0; k < n; k++)
		{
			xSnakeContourSubdivision_[k] = subdivCoef_[k].x;
			ySnakeContourSubdivision_[k] = subdivCoef_[k].y;
		}
		// contour sampled MR_ times along the subdivision polygon
		for(int i = 0; i < MR_ && n > 0; i++)
		{
			double t = (double) i * n / MR_;
			int k = (int) Math.floor(t);
			double f = t - k;
			Snake2DNode p = subdivCoef_[k % n];
			Snake2DNode q = subdivCoef_[(k + 1) % n];
			xSnakeContour_[i] = (1 - f) * p.x + f * q.x;
			ySnakeContour_[i] = (1 - f) * p.y + f * q.y;
			xSnakeTangentVector_[i] = (q.x - p.x) * n / M_;
			ySnakeTangentVector_[i] = (q.y - p.y) * n / M_;
		}
	}
	
	/**
	 * Signed area of the subdivision points, from the control nodes and qLUT_.
	 */
	protected void updateAreaSubdivision()
	{
		double area = 0;
		for(int i = 0; i < M_; i++)
			for(int j = 0; j < M_; j++)
				area += coef_[i].x * qLUT_[i][j] * coef_[j].y;
		area_ = area;
	}
	
	/**
	 * Updates the bounding boxes of the contour and of its shell.
	 */
	protected void validateSnake()
	{
		if(xSnakeContour_ == null || MR_ == 0)
			return;
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
		double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for(int i = 0; i < MR_; i++)
		{
			xmin = Math.min(xmin, xSnakeContour_[i]);
			xmax = Math.max(xmax, xSnakeContour_[i]);
			ymin = Math.min(ymin, ySnakeContour_[i]);
			ymax = Math.max(ymax, ySnakeContour_[i]);
		}
		snakeContourBoundingBox_ = new Rectangle((int) Math.floor(xmin), (int) Math.floor(ymin),
				(int) Math.ceil(xmax - xmin) + 1, (int) Math.ceil(ymax - ymin) + 1);
		double cx = (xmin + xmax) / 2, cy = (ymin + ymax) / 2;
		double hw = SHELL_FACTOR * (xmax - xmin) / 2, hh = SHELL_FACTOR * (ymax - ymin) / 2;
		snakeShellBoundingBox_ = new Rectangle((int) Math.floor(cx - hw), (int) Math.floor(cy - hh),
				(int) Math.ceil(2 * hw) + 1, (int) Math.ceil(2 * hh) + 1);
	}
	
	// ============================
	// Nodes
	// ============================
	
	public Snake2DNode[] getNodes()
	{
		return coef_;
	}
	
	/**
	 * Takes the coordinates of the given nodes and rebuilds the curve. The snake keeps its own node
	 * objects (and their flags) when the number of nodes does not change.
	 */
	public void setNodes(Snake2DNode[] nodes)
	{
		if(coef_ == null || coef_.length != nodes.length)
		{
			coef_ = copyNodes(nodes);
			M_ = nodes.length;
			initialize(false);
			return;
		}
		for(int k = 0; k < M_; k++)
		{
			coef_[k].x = nodes[k].x;
			coef_[k].y = nodes[k].y;
		}
		updateSnakeSkin();
		updateAreaSubdivision();
		validateSnake();
	}
	
	public int getNumNodes() { return M_; }
	
	public Snake2DNode[] getSubdivisionPoints()
	{
		return subdivCoef_;
	}
	
	public int getNumSubdivisionPoints() { return MSub_; }
	
	/**
	 * Sets the subdivision level; the snake rebuilds at its next initialization.
	 */
	public void setLevelSubdivision(int level)
	{
		Level_ = level;
	}
	
	public int getScalingFactor() { return mScaling_; }
	
	public double getArea() { return area_; }
	
	/**
	 * @return the mean of the control nodes
	 */
	public Point2D.Double getCentroid()
	{
		Snake2DNode[] nodes = getNodes();
		Point2D.Double centroid = new Point2D.Double();
		for(Snake2DNode node : nodes)
		{
			centroid.x += node.x / nodes.length;
			centroid.y += node.y / nodes.length;
		}
		return centroid;
	}
	
	public Snake2DNode[] getCustomPriorShape() { return customPriorShape_; }
	
	// ============================
	// Energy and life
	// ============================
	
	/**
	 * Energy of the snake on its image for its energy type and target brightness, lower when the
	 * snake fits better. Each evaluation costs one life, unless the snake is immortal.
	 */
	public double energy()
	{
		double energy;
		switch(energyType_)
		{
			case REGION :
				energy = computeRegionEnergy();
			break;
			case MIXTURE :
				energy = alpha_ * computeRidgeEnergy() + (1 - alpha_) * computeRegionEnergy();
			break;
			case RIDGE :
			default :
				energy = computeRidgeEnergy();
		}
		if(!immortal_)
		{
			life_--;
			if(life_ <= 0)
				alive_ = false;
		}
		return energy;
	}
	
	/**
	 * Mean image value at the subdivision points, negated for a bright target.
	 */
	private double computeRidgeEnergy()
	{
		double sum = 0;
		for(Snake2DNode point : subdivCoef_)
			sum += imageLUTs_.getImageValue(point.x, point.y);
		double mean = sum / subdivCoef_.length;
		return (detectType_ == ESnakeTargetTypeSD.BRIGHT) ? -mean : mean;
	}
	
	/**
	 * Contrast between the mean image value inside the contour and in the shell around it (the
	 * contour scaled by SHELL_FACTOR about its centroid), negated for a bright target. Region sums
	 * come from the preintegrated image by Green's theorem.
	 */
	private double computeRegionEnergy()
	{
		int n = subdivCoef_.length;
		double cx = 0, cy = 0;
		for(Snake2DNode point : subdivCoef_)
		{
			cx += point.x / n;
			cy += point.y / n;
		}
		double sumIn = 0, areaIn = 0, sumOut = 0, areaOut = 0;
		for(int k = 0; k < n; k++)
		{
			Snake2DNode p = subdivCoef_[k];
			Snake2DNode q = subdivCoef_[(k + 1) % n];
			double dy = q.y - p.y;
			sumIn += 0.5 * (imageLUTs_.getPreintegratedValue(p.x, p.y) + imageLUTs_.getPreintegratedValue(q.x, q.y)) * dy;
			areaIn += 0.5 * (p.x + q.x) * dy;
			double px = cx + SHELL_FACTOR * (p.x - cx), py = cy + SHELL_FACTOR * (p.y - cy);
			double qx = cx + SHELL_FACTOR * (q.x - cx), qy = cy + SHELL_FACTOR * (q.y - cy);
			sumOut += 0.5 * (imageLUTs_.getPreintegratedValue(px, py) + imageLUTs_.getPreintegratedValue(qx, qy)) * (qy - py);
			areaOut += 0.5 * (px + qx) * (qy - py);
		}
		if(Math.abs(areaIn) < 1e-9)
			return Double.MAX_VALUE;
		double meanIn = sumIn / areaIn;
		double meanShell = (sumOut - sumIn) / (areaOut - areaIn);
		double contrast = meanIn - meanShell;
		return (detectType_ == ESnakeTargetTypeSD.BRIGHT) ? -contrast : contrast;
	}
	
	public boolean isAlive() { return alive_; }
	
	public boolean isImmortal() { return immortal_; }
	
	/**
	 * Gives the snake its whole life again.
	 */
	public void reviveSnake()
	{
		life_ = maxLife_;
		alive_ = true;
	}
	
	public void setEnergyType(ESnakeEnergyTypeSD energyType) { energyType_ = energyType; }
	
	public void setMaxLife(int maxLife) { maxLife_ = maxLife; }
	
	public void setImmortal(boolean immortal) { immortal_ = immortal; }
	
	public void setDetectType(ESnakeTargetTypeSD detectType) { detectType_ = detectType; }
	
	public void setBasisFunctionType(BSplineBasis.BSplineBasisType basisFunctionType)
	{
		basisFunctionType_ = basisFunctionType;
		BASIS_FUNCTION = basisFunctionType;
	}
	
	// ============================
	// Parameters
	// ============================
	
	public ESnakeParametersSD getSnakeParameters()
	{
		return new ESnakeParametersSD(detectType_, M_, Level_, basisFunctionType_, mScaling_, energyType_, alpha_, priorShapeType_, maxLife_, immortal_, multiresolutionType_);
	}
	
	/**
	 * Applies the given parameters, keeping the control nodes (their number is the snake's), then
	 * rebuilds the curve, which revives the snake.
	 */
	public void setSnakeParameters(ESnakeParametersSD parameters)
	{
		int numNodes = M_;
		readParameters(parameters);
		M_ = numNodes;
		initialize(false);
	}
	
	// ============================
	// Display
	// ============================
	
	public int getNumScales() { return 2; }
	
	/**
	 * @return the contour through the subdivision points, then the control polygon
	 */
	public Snake2DScale[] getScales()
	{
		Snake2DScale[] skin = new Snake2DScale[getNumScales()];
		double[] xpoints = new double[M_];
		double[] ypoints = new double[M_];
		for(int k = 0; k < M_; k++)
		{
			xpoints[k] = coef_[k].x;
			ypoints[k] = coef_[k].y;
		}
		skin[0] = new Snake2DScale(xSnakeContourSubdivision_, ySnakeContourSubdivision_, xSnakeContourSubdivision_.length, SNAKE_CONTOUR_COLOR, true);
		skin[1] = new Snake2DScale(xpoints, ypoints, M_, CONTROL_POLYGON_COLOR, true);
		return skin;
	}
	
	public ImageLUTContainerSD getImageLUTs() { return imageLUTs_; }
	
	/**
	 * @return new nodes with the coordinates and flags of the given ones (null for null)
	 */
	public static Snake2DNode[] copyNodes(Snake2DNode[] nodes)
	{
		if(nodes == null)
			return null;
		Snake2DNode[] copy = new Snake2DNode[nodes.length];
		for(int k = 0; k < nodes.length; k++)
			copy[k] = new Snake2DNode(nodes[k]);
		return copy;
	}
}
