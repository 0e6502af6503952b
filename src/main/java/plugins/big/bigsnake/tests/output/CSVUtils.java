package plugins.big.bigsnake.tests.output;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes lines of comma-separated values (RFC 4180 quoting).
 */
public class CSVUtils
{
	/**
	 * Writes the values as one line ended by "\n". A value holding the separator, a double quote
	 * or a line break is written between double quotes, its quotes doubled.
	 * 
	 * @param w Destination.
	 * @param values Values of the line, in column order.
	 * @param separator Column separator.
	 * @throws IOException If the writer fails.
	 */
	public static void writeLine(Writer w, List<String> values, char separator) throws IOException
	{
		final StringBuilder line = new StringBuilder();
		boolean first = true;
		for(String value : values)
		{
			if(!first)
			{
				line.append(separator);
			}
			first = false;
			if(value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
					|| value.indexOf('\r') >= 0)
			{
				line.append('"').append(value.replace("\"", "\"\"")).append('"');
			}
			else
			{
				line.append(value);
			}
		}
		line.append('\n');
		w.append(line.toString());
	}
}
