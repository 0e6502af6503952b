// Stand-in for the Blocks workflow plug-in (plugins.adufour.blocks), written from this project's callers: the workflow's holder of a block.
package plugins.adufour.blocks.lang;

import plugins.adufour.blocks.util.VarList;

/**
 * Holds a block in a workflow: its declared inputs and outputs, and runs it.
 */
public class BlockDescriptor implements Runnable
{
	private final Block block_;
	private final VarList inputs_ = new VarList();
	private final VarList outputs_ = new VarList();

	/** Holds the block and asks it to declare its inputs and outputs. */
	public BlockDescriptor(Block block)
	{
		block_ = block;
		block.declareInput(inputs_);
		block.declareOutput(outputs_);
	}

	public Block getBlock()
	{
		return block_;
	}

	public VarList getInputs()
	{
		return inputs_;
	}

	public VarList getOutputs()
	{
		return outputs_;
	}

	/**
	 * Runs the block. The block's run() is called directly from here, so the frame below it in
	 * the stack is this method.
	 */
	@Override
	public void run()
	{
		block_.run();
	}
}
