/*
 * Writes two rows of Jaccard statistics through TestOutputWriter into a temporary CSV and compares
 * the whole file. The file holds one header line, then per row the filename, average, standard
 * deviation, one column per index entry and the runtime.
 */
package plugins.big.bigsnake.tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 18: the Jaccard CSV, header once, values quoted by CSVUtils when needed.
 */
public class TestOutputWriterTest
{
	@Rule
	public TemporaryFolder folder_ = new TemporaryFolder();

	@Test
	public void writesHeaderOnceAndQuotesValues() throws Exception
	{
		File csv = new File(folder_.getRoot(), "out.csv");
		TestOutputWriter writer = new TestOutputWriter(csv.getPath(), false);
		// LinkedHashMap keeps the insertion order, so the columns come out as Subsnake 0 then
		// Subsnake 1.
		Map<String, Double> indices = new LinkedHashMap<String, Double>();
		indices.put("0", 0.5);
		indices.put("1", 0.75);
		// A name with a comma and quotes must be wrapped in quotes, with each inner quote doubled.
		writer.outputJaccardStatistics("a,\"b\".png", 0.625, 0.125, indices, 2.0);
		// A name with a newline is quoted and keeps its newline inside the field.
		writer.outputJaccardStatistics("c\nd.png", 0.5, 0.0, indices, 1.5);
		writer.finish();
		assertEquals("Filename,Average,Std dev,Subsnake 0,Subsnake 1,Runtime [s]\n"
				+ "\"a,\"\"b\"\".png\",0.625,0.125,0.5,0.75,2.0\n"
				+ "\"c\nd.png\",0.5,0.0,0.5,0.75,1.5\n",
				new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
	}
}
