// Stand-in for the host platform (icy.*), written from this project's callers: the host's icon set.
package icy.resource;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Gives the icons of the host's icon set. The stand-in ships no icon set: every icon is blank.
 */
public class ResourceUtil
{
	/**
	 * Returns a blank, fully transparent icon of size x size pixels, described by the asked name.
	 */
	public static ImageIcon getAlphaIcon(String name, int size)
	{
		ImageIcon icon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
		icon.setDescription(name);
		return icon;
	}
}
