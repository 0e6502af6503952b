// Stand-in for the Blocks workflow plug-in (plugins.adufour.blocks), written from this project's callers: a block of a workflow.
package plugins.adufour.blocks.lang;

import plugins.adufour.blocks.util.VarList;

/**
 * A step of a workflow: it declares its input and output variables, and run() computes the
 * outputs from the inputs.
 */
public interface Block extends Runnable
{
	/** Adds the block's input variables to inputMap. */
	public void declareInput(VarList inputMap);

	/** Adds the block's output variables to outputMap. */
	public void declareOutput(VarList outputMap);
}
