package plugins.big.bigsnake.core;

import plugins.big.bigsnake.snake.ESnakeParametersSD;
import plugins.big.bigsnake.snake.ESnakeSD;
import plugins.big.bigsnake.snake.Enums.SnakeTypeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;

/**
 * Holds a copied snake: its type, parameters, nodes and custom prior shape. The nodes and the prior
 * shape are handed out as fresh copies on each call, so two pasted snakes never share a node.
 */
public class Snake2DClipboardSD
{
	private SnakeTypeSD snakeType_ = null;
	private ESnakeParametersSD snakeParameters_ = null;
	/** Stays null until a snake is copied. */
	private Snake2DNode[] snakeNodes_ = null;
	private Snake2DNode[] customPriorShape_ = null;

	/** Returns true as long as no nodes have been copied. */
	public boolean isEmpty() { return snakeNodes_ == null; }

	public void setSnakeType(SnakeTypeSD snakeType) { snakeType_ = snakeType; }

	public SnakeTypeSD getSnakeType() { return snakeType_; }

	public void setSnakeParameters(ESnakeParametersSD snakeParameters) { snakeParameters_ = snakeParameters; }

	public ESnakeParametersSD getSnakeParameters() { return snakeParameters_; }

	public void setSnakeNodes(Snake2DNode[] snakeNodes) { snakeNodes_ = ESnakeSD.copyNodes(snakeNodes); }

	/** Returns a new copy of the copied nodes. */
	public Snake2DNode[] getSnakeNodes() { return ESnakeSD.copyNodes(snakeNodes_); }

	public void setCustomPriorShape(Snake2DNode[] customPriorShape) { customPriorShape_ = ESnakeSD.copyNodes(customPriorShape); }

	/** Returns a new copy of the copied custom prior shape, or null if the snake had none. */
	public Snake2DNode[] getCustomPriorShape() { return ESnakeSD.copyNodes(customPriorShape_); }
}
