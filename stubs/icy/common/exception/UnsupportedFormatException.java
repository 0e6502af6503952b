// Stand-in for the host platform (icy.*), written from this project's callers: the error raised when a file is not an image the loader can read.
package icy.common.exception;

/**
 * Thrown when a file exists but is in no format that the image loader reads.
 */
public class UnsupportedFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String message)
	{
		super(message);
	}
}
