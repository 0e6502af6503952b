package plugins.big.bigsnake.keeper;

import icy.canvas.IcyCanvas;
import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.point.Point5D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import plugins.big.bigsnake.SubdivSnakeGS;
import plugins.big.bigsnake.roi.SnakeEditModeSD;
import plugins.big.bigsnake.snake.ESnakeParametersSD;
import plugins.big.bigsnake.snake.ESnakeSD;
import plugins.big.bigsnake.snake.GlobalSnakeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;
import plugins.kernel.roi.roi2d.ROI2DPolygon;

/**
 * Holds one snake on one sequence: draws it on the sequence's viewers through an overlay, lets the
 * user activate and edit it with the mouse, optimizes it in a thread of its own, and turns it into
 * polygon ROIs. The snake is guarded by a lock of the keeper, never by the plug-in's keepers lock,
 * because the plug-in waits for the optimization while holding that one.
 */
public class SnakeKeeperSD
{
	/** Distance in pixels within which a click counts as on the contour. */
	private static final double CONTOUR_TOLERANCE = 3.0;
	/** Distance in pixels within which a press grabs a control node. */
	private static final double NODE_TOLERANCE = 4.0;
	/** Side in pixels of the squares drawn on the control nodes. */
	private static final double NODE_SIZE = 4.0;
	/** First displacement in pixels the optimizer tries for a node; halved when no move helps. */
	private static final double INITIAL_STEP = 2.0;
	/** The optimizer stops when no move of this size lowers the energy. */
	private static final double MIN_STEP = 0.25;
	/** Colour of a snake that is not active. */
	private static final Color INACTIVE_COLOR = new Color(160, 160, 160);

	/** The snake held by this keeper. */
	public ESnakeSD snake_ = null;
	private Sequence sequence_ = null;
	private SubdivSnakeGS plugin_ = null;
	private String id_ = null;
	/** Null when no edit button is selected: then dragging the snake does nothing. */
	private SnakeEditModeSD editMode_ = null;
	private volatile boolean isActive_ = false;
	/** Set before startOptimization returns, cleared by the optimization thread when it ends. */
	private volatile boolean isOptimizing_ = false;
	/** Guards the snake between the optimization thread, painting and editing. */
	private final Object snakeLock_ = new Object();
	private final SnakeOverlay overlay_ = new SnakeOverlay();

	// Mouse drag state, used on the event thread only.
	/** Index of the dragged control node, or -1. */
	private int draggedNode_ = -1;
	private boolean draggingSnake_ = false;
	private Point2D.Double lastPoint_ = null;
	private Point2D.Double dragCenter_ = null;

	/**
	 * Creates the keeper and shows the snake on the viewers of the sequence.
	 * @param sequence
	 * @param snake
	 * @param plugin activates the keeper on a click
	 */
	public SnakeKeeperSD(Sequence sequence, ESnakeSD snake, SubdivSnakeGS plugin)
	{
		sequence_ = sequence;
		snake_ = snake;
		plugin_ = plugin;
		sequence_.addOverlay(overlay_);
	}

	public void setID(String id) { id_ = id; }

	public String getID() { return id_; }

	public void setSnakeEditMode(SnakeEditModeSD editMode) { editMode_ = editMode; }

	public ESnakeParametersSD getESnakeParameters()
	{
		synchronized(snakeLock_)
		{
			return snake_.getSnakeParameters();
		}
	}

	public Snake2DNode[] getCustomPriorShape()
	{
		synchronized(snakeLock_)
		{
			return snake_.getCustomPriorShape();
		}
	}

	/** Returns new nodes with the coordinates and flags of the snake's control nodes. */
	public Snake2DNode[] getNodesCopy()
	{
		synchronized(snakeLock_)
		{
			return ESnakeSD.copyNodes(snake_.getNodes());
		}
	}

	/**
	 * Applies new parameters to the snake and redraws it. The snake keeps the custom prior shape it
	 * was created with (the plug-in passes null).
	 * @param parameters
	 * @param customPriorShape
	 */
	public void setSnakeParameters(ESnakeParametersSD parameters, Snake2DNode[] customPriorShape)
	{
		synchronized(snakeLock_)
		{
			snake_.setSnakeParameters(parameters);
		}
		overlay_.painterChanged();
	}

	/**
	 * Starts optimizing the snake in a new thread and returns at once; getIsOptimizing() is true
	 * until the optimization ends.
	 */
	public void startOptimization() throws InterruptedException
	{
		isOptimizing_ = true;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				optimize();
			}
		});
		thread.start();
	}

	public boolean getIsOptimizing() { return isOptimizing_; }

	/**
	 * Translates every node of the snake.
	 * @param dx
	 * @param dy
	 */
	public void shiftSnake(int dx, int dy)
	{
		synchronized(snakeLock_)
		{
			Snake2DNode[] nodes = snake_.getNodes();
			double[] x = new double[nodes.length];
			double[] y = new double[nodes.length];
			for( int k = 0 ; k < nodes.length ; k++ )
			{
				x[k] = nodes[k].x + dx;
				y[k] = nodes[k].y + dy;
			}
			setCoordinates(x, y);
		}
		overlay_.painterChanged();
	}

	/** Marks the snake active; it is drawn in its own colour and can be edited. */
	public void activateSnake()
	{
		isActive_ = true;
		overlay_.painterChanged();
	}

	/** Marks the snake inactive and ends any drag of it. */
	public void deactivateSnake()
	{
		isActive_ = false;
		draggedNode_ = -1;
		draggingSnake_ = false;
		overlay_.painterChanged();
	}

	/** Removes the snake from the viewers of the sequence. */
	public void removeFromSequence()
	{
		sequence_.removeOverlay(overlay_);
	}

	/**
	 * Adds the contour of the snake to the sequence as a polygon ROI (one per subsnake for a
	 * GlobalSnake), and removes the snake from the viewers.
	 */
	public void convertSnakeToROIs()
	{
		List<Snake2DScale> contours;
		synchronized(snakeLock_)
		{
			contours = getContours();
		}
		for( Snake2DScale contour : contours )
		{
			List<Point2D> points = new ArrayList<Point2D>();
			for( int i = 0 ; i < contour.npoints ; i++ )
			{
				points.add(new Point2D.Double(contour.xpoints[i], contour.ypoints[i]));
			}
			sequence_.addROI(new ROI2DPolygon(points));
		}
		removeFromSequence();
	}

	// ============================
	// Optimization
	// ============================

	/**
	 * Moves each free control node by +/- step in x and in y, keeping a move when it lowers the
	 * energy. The step is halved after a pass without improvement. Stops when the snake's life is
	 * spent, or when a pass at the smallest step finds no improvement.
	 */
	private void optimize()
	{
		try
		{
			double[] x;
			double[] y;
			boolean[] movable;
			double bestEnergy;
			synchronized(snakeLock_)
			{
				snake_.reviveSnake();
				Snake2DNode[] nodes = snake_.getNodes();
				x = new double[nodes.length];
				y = new double[nodes.length];
				movable = new boolean[nodes.length];
				for( int k = 0 ; k < nodes.length ; k++ )
				{
					x[k] = nodes[k].x;
					y[k] = nodes[k].y;
					movable[k] = !nodes[k].isFrozen() && !nodes[k].isHidden();
				}
				bestEnergy = snake_.energy();
			}
			double step = INITIAL_STEP;
			boolean running = true;
			while( running )
			{
				boolean improved = false;
				for( int k = 0 ; k < x.length && running ; k++ )
				{
					if( !movable[k] )
						continue;
					// each axis: try +step, and -step only when +step did not help
					for( int axis = 0 ; axis < 2 && running ; axis++ )
					{
						double[] coordinates = (axis == 0) ? x : y;
						for( int sign = 1 ; sign >= -1 ; sign -= 2 )
						{
							if( !snake_.isAlive() )
							{
								running = false;
								break;
							}
							coordinates[k] += sign * step;
							double energy;
							synchronized(snakeLock_)
							{
								setCoordinates(x, y);
								energy = snake_.energy();
							}
							if( energy < bestEnergy )
							{
								bestEnergy = energy;
								improved = true;
								break;
							}
							coordinates[k] -= sign * step;
						}
					}
				}
				// the snake may still hold a rejected trial: set the kept coordinates
				synchronized(snakeLock_)
				{
					setCoordinates(x, y);
				}
				overlay_.painterChanged();
				if( !improved )
				{
					if( step <= MIN_STEP )
						running = false;
					else
						step /= 2;
				}
			}
		}
		finally
		{
			isOptimizing_ = false;
			overlay_.painterChanged();
		}
	}

	// ============================
	// Geometry (call holding snakeLock_)
	// ============================

	/**
	 * Sets the snake's control nodes to the given coordinates, ordered like getNodes(), keeping
	 * each node's hidden and frozen flags.
	 */
	private void setCoordinates(double[] x, double[] y)
	{
		Snake2DNode[] nodes = snake_.getNodes();
		Snake2DNode[] newNodes = new Snake2DNode[nodes.length];
		for( int k = 0 ; k < nodes.length ; k++ )
		{
			newNodes[k] = new Snake2DNode(nodes[k]);
			newNodes[k].x = x[k];
			newNodes[k].y = y[k];
		}
		snake_.setNodes(newNodes);
	}

	/** Returns the closed contour of the snake as a path. */
	private Path2D.Double getContourPath()
	{
		Path2D.Double path = new Path2D.Double();
		for( Snake2DScale contour : getContours() )
		{
			for( int i = 0 ; i < contour.npoints ; i++ )
			{
				if( i == 0 )
					path.moveTo(contour.xpoints[i], contour.ypoints[i]);
				else
					path.lineTo(contour.xpoints[i], contour.ypoints[i]);
			}
			if( contour.npoints > 0 )
				path.closePath();
		}
		return path;
	}

	/**
	 * Returns the closed contours of the snake: the first scale of each subsnake for a GlobalSnake
	 * (its own first scale joins the subsnakes' points in one line), else the snake's first scale.
	 */
	private List<Snake2DScale> getContours()
	{
		List<Snake2DScale> contours = new ArrayList<Snake2DScale>();
		if( snake_ instanceof GlobalSnakeSD )
		{
			GlobalSnakeSD globalSnake = (GlobalSnakeSD) snake_;
			for( int i = 0 ; i < globalSnake.getNumSubsnakes() ; i++ )
			{
				contours.add(globalSnake.getSubsnake(i).getScales()[0]);
			}
		}
		else
		{
			contours.add(snake_.getScales()[0]);
		}
		return contours;
	}

	/** Tells whether a point is inside the contour or within CONTOUR_TOLERANCE of it. */
	private boolean isOnSnake(double px, double py)
	{
		for( Snake2DScale contour : getContours() )
		{
			int n = contour.npoints;
			for( int i = 0 ; i < n ; i++ )
			{
				int j = (i + 1) % n;
				double distance = Line2D.ptSegDist(contour.xpoints[i], contour.ypoints[i], contour.xpoints[j], contour.ypoints[j], px, py);
				if( distance <= CONTOUR_TOLERANCE )
					return true;
			}
		}
		return getContourPath().contains(px, py);
	}

	/** Returns the index of the nearest visible, non-frozen node within NODE_TOLERANCE, or -1. */
	private int findNode(double px, double py)
	{
		Snake2DNode[] nodes = snake_.getNodes();
		int found = -1;
		double bestDistance = NODE_TOLERANCE;
		for( int k = 0 ; k < nodes.length ; k++ )
		{
			if( nodes[k].isHidden() || nodes[k].isFrozen() )
				continue;
			double distance = Math.hypot(nodes[k].x - px, nodes[k].y - py);
			if( distance <= bestDistance )
			{
				bestDistance = distance;
				found = k;
			}
		}
		return found;
	}

	/**
	 * One step of a whole-snake drag from lastPoint_ to (px, py), following the edit mode:
	 * translation by the mouse displacement, scaling about dragCenter_ by the ratio of the mouse
	 * distances to it, or rotation about it by the change of the mouse angle around it.
	 */
	private void transformSnake(double px, double py)
	{
		Snake2DNode[] nodes = snake_.getNodes();
		double cx = dragCenter_.x;
		double cy = dragCenter_.y;
		double[] x = new double[nodes.length];
		double[] y = new double[nodes.length];
		switch( editMode_ )
		{
			case MOVE_SNAKE:
			{
				for( int k = 0 ; k < nodes.length ; k++ )
				{
					x[k] = nodes[k].x + px - lastPoint_.x;
					y[k] = nodes[k].y + py - lastPoint_.y;
				}
				break;
			}
			case DILATE_SNAKE:
			{
				double previousDistance = Math.hypot(lastPoint_.x - cx, lastPoint_.y - cy);
				// no ratio from the centre itself
				if( previousDistance == 0 )
					return;
				double ratio = Math.hypot(px - cx, py - cy) / previousDistance;
				for( int k = 0 ; k < nodes.length ; k++ )
				{
					x[k] = cx + ratio * (nodes[k].x - cx);
					y[k] = cy + ratio * (nodes[k].y - cy);
				}
				break;
			}
			case ROTATE_SNAKE:
			{
				double angle = Math.atan2(py - cy, px - cx) - Math.atan2(lastPoint_.y - cy, lastPoint_.x - cx);
				double cos = Math.cos(angle);
				double sin = Math.sin(angle);
				for( int k = 0 ; k < nodes.length ; k++ )
				{
					double dx = nodes[k].x - cx;
					double dy = nodes[k].y - cy;
					x[k] = cx + cos * dx - sin * dy;
					y[k] = cy + sin * dx + cos * dy;
				}
				break;
			}
		}
		setCoordinates(x, y);
	}

	/**
	 * Draws the closed contour and the visible control nodes, in the contour's colour when the
	 * snake is active and in grey otherwise.
	 */
	private void paintSnake(Graphics2D g)
	{
		Path2D.Double contourPath;
		Color color;
		List<Rectangle2D.Double> nodeSquares = new ArrayList<Rectangle2D.Double>();
		synchronized(snakeLock_)
		{
			contourPath = getContourPath();
			color = isActive_ ? snake_.getScales()[0].color : INACTIVE_COLOR;
			for( Snake2DNode node : snake_.getNodes() )
			{
				if( !node.isHidden() )
					nodeSquares.add(new Rectangle2D.Double(node.x - NODE_SIZE / 2, node.y - NODE_SIZE / 2, NODE_SIZE, NODE_SIZE));
			}
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(color);
		g2.setStroke(new BasicStroke(1f));
		g2.draw(contourPath);
		for( Rectangle2D.Double square : nodeSquares )
		{
			g2.draw(square);
		}
		g2.dispose();
	}

	/**
	 * Draws the snake and turns the mouse, in image coordinates, into edits of it.
	 */
	private class SnakeOverlay extends Overlay
	{
		public SnakeOverlay()
		{
			super("Snake");
		}

		@Override
		public void paint(Graphics2D g, Sequence sequence, IcyCanvas canvas)
		{
			paintSnake(g);
		}

		/** A click inside or on an inactive snake activates it through the plug-in. */
		@Override
		public void mouseClick(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
		{
			if( e.isConsumed() || isActive_ )
				return;
			boolean hit;
			synchronized(snakeLock_)
			{
				hit = isOnSnake(imagePoint.x, imagePoint.y);
			}
			// outside the snake lock: the plug-in takes its keepers lock
			if( hit )
			{
				plugin_.activateSnake(SnakeKeeperSD.this);
				e.consume();
			}
		}

		/**
		 * On the active snake, a press near a control node starts dragging that node; elsewhere
		 * inside or on the snake, it starts dragging the whole snake in the edit mode.
		 */
		@Override
		public void mousePressed(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
		{
			if( e.isConsumed() || !isActive_ )
				return;
			synchronized(snakeLock_)
			{
				draggedNode_ = findNode(imagePoint.x, imagePoint.y);
				draggingSnake_ = draggedNode_ < 0 && editMode_ != null && isOnSnake(imagePoint.x, imagePoint.y);
				if( draggingSnake_ )
					dragCenter_ = snake_.getCentroid();
			}
			if( draggedNode_ >= 0 || draggingSnake_ )
			{
				lastPoint_ = new Point2D.Double(imagePoint.x, imagePoint.y);
				e.consume();
			}
		}

		@Override
		public void mouseDrag(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
		{
			if( draggedNode_ < 0 && !draggingSnake_ )
				return;
			synchronized(snakeLock_)
			{
				if( draggedNode_ >= 0 )
				{
					Snake2DNode[] nodes = snake_.getNodes();
					double[] x = new double[nodes.length];
					double[] y = new double[nodes.length];
					for( int k = 0 ; k < nodes.length ; k++ )
					{
						x[k] = nodes[k].x;
						y[k] = nodes[k].y;
					}
					x[draggedNode_] += imagePoint.x - lastPoint_.x;
					y[draggedNode_] += imagePoint.y - lastPoint_.y;
					setCoordinates(x, y);
				}
				else
				{
					transformSnake(imagePoint.x, imagePoint.y);
				}
			}
			lastPoint_ = new Point2D.Double(imagePoint.x, imagePoint.y);
			overlay_.painterChanged();
			e.consume();
		}

		@Override
		public void mouseReleased(MouseEvent e, Point5D.Double imagePoint, IcyCanvas canvas)
		{
			if( draggedNode_ < 0 && !draggingSnake_ )
				return;
			draggedNode_ = -1;
			draggingSnake_ = false;
			e.consume();
		}
	}
}
