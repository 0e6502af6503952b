// Stand-in for the host platform (icy.*), written from this project's callers: loading image files.
package icy.file;

import icy.common.exception.UnsupportedFormatException;
import icy.image.IcyBufferedImage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads image files.
 */
public class Loader
{
	/**
	 * Returns an importer for the file. The stand-in has one importer, reading through ImageJ, so
	 * it is the one returned whatever useAllImporters says; whether it reads the file is told
	 * when it opens it.
	 */
	public static SequenceFileImporter getSequenceFileImporter(String path, boolean useAllImporters)
	{
		return new SequenceFileImporter();
	}

	/**
	 * Loads the first image of a file, with all its channels.
	 */
	public static IcyBufferedImage loadImage(String path) throws UnsupportedFormatException, IOException
	{
		SequenceFileImporter importer = getSequenceFileImporter(path, true);
		if (!importer.open(path, 0))
		{
			throw new FileNotFoundException(path);
		}
		try
		{
			return importer.getImage(0, 0);
		}
		finally
		{
			importer.close();
		}
	}
}
