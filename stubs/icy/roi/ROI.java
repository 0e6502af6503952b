// Stand-in for the host platform (icy.*), written from this project's callers: a region of interest drawn over an image.
package icy.roi;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A named, coloured region of interest of an image.
 */
public abstract class ROI
{
	private String name_ = "";
	private Color color_ = Color.GREEN;

	public String getName()
	{
		return name_;
	}

	public void setName(String name)
	{
		name_ = name;
	}

	public Color getColor()
	{
		return color_;
	}

	public void setColor(Color color)
	{
		color_ = color;
	}

	/**
	 * Draws the ROI; g is in image coordinates.
	 */
	public abstract void paint(Graphics2D g);
}
