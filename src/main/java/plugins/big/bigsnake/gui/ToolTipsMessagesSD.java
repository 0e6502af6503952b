package plugins.big.bigsnake.gui;

/**
 * ToolTipsMessagesSD Class: the tips about using the plug-in, shown one at a time in the label at
 * the bottom of the plug-in frame.
 */
public class ToolTipsMessagesSD
{
	/**
	 * The tips, in the order they are shown.
	 */
	private static final String[] MESSAGES_ = {
		"Tips about the plug-in: click here to read the next one.",
		"Open an image, then press the target button to detect the nuclei.",
		"Automatic detection finds bright nuclei with the LoG sigma and threshold of the pane.",
		"Manual mode: shift-click on each nucleus of the image, then press the target button.",
		"Add GlobalSnake builds one subsnake per nucleus from the detected nuclei.",
		"Decompose turns the active GlobalSnake into independent subsnakes.",
		"Click on a snake to activate it, then drag it to move, dilate or rotate it.",
		"Drag a control point of the active snake to move that point alone.",
		"The arrow keys shift the active snake by one pixel.",
		"Delete or Backspace removes the active snake.",
		"Ctrl+C and Ctrl+V in the viewer copy and paste the active subsnake.",
		"After Decompose, the Analyze menu measures the Jaccard index of the subsnakes."
	};

	/**
	 * Tips are shown wrapped to this width in pixels, about the width of the plug-in frame, in at
	 * most two lines.
	 */
	private static final int WIDTH_ = 260;

	/**
	 * Index of the tip returned by the last call of {@link #getToolTipMessage()}.
	 */
	private static int currentMessage_ = 0;

	/**
	 * Returns the tip of the given index.
	 * 
	 * @param i Index of the tip, from 0 to the number of tips minus one.
	 * @return Tip message
	 */
	public static String getToolTipMessage(int i)
	{
		return "<html><div style='width:" + WIDTH_ + "px;text-align:center'>" + MESSAGES_[i] + "</div></html>";
	}

	/**
	 * Returns the tip that follows the one returned by the previous call, going back to the first
	 * tip after the last one.
	 * 
	 * @return Tip message
	 */
	public static synchronized String getToolTipMessage()
	{
		currentMessage_ = (currentMessage_ + 1) % MESSAGES_.length;
		return getToolTipMessage(currentMessage_);
	}
}
