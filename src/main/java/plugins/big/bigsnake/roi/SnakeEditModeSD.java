package plugins.big.bigsnake.roi;

/**
 * What dragging the active snake with the mouse does to it.
 */
public enum SnakeEditModeSD
{
	/** Dragging translates the snake by the mouse displacement. */
	MOVE_SNAKE,
	/** Dragging scales the snake about the centroid of its nodes. */
	DILATE_SNAKE,
	/** Dragging rotates the snake about the centroid of its nodes. */
	ROTATE_SNAKE
}
