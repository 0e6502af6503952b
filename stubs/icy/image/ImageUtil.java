// Stand-in for the host platform (icy.*), written from this project's callers: image reading.
package icy.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Image utilities.
 */
public class ImageUtil
{
	/**
	 * Reads an image from a stream with ImageIO; returns null when the stream cannot be read or
	 * holds no image ImageIO knows.
	 */
	public static BufferedImage load(InputStream input)
	{
		try
		{
			return ImageIO.read(input);
		}
		catch (IOException e)
		{
			System.err.println("Cannot read the image: " + e.getMessage());
			return null;
		}
	}
}
