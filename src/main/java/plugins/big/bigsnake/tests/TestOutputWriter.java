/*
 * Writes one CSV row of Jaccard statistics per call to outputJaccardStatistics, into a file opened
 * when the writer is built, with a header line before the first row. The header's per-subsnake
 * columns come from the key order of the map passed on the first call, so later rows line up under
 * it only when their maps have the same number of entries in the same order. Rows are flushed at
 * once when forceFlush is set, otherwise at finish, which closes the file and must be the last
 * call.
 */
package plugins.big.bigsnake.tests;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plugins.big.bigsnake.tests.output.CSVUtils;

public class TestOutputWriter {
		
	private static final char CSV_SEPARATOR = ',';
	
	private FileWriter writer_ = null;
	private boolean headerWritten_ = false;
	private String outputPath_ = "/Users";
	private boolean forceFlush_ = true;
	
	/**
	 * A FileWriter on a path replaces any existing file there. If opening fails, the exception is
	 * only printed and writer_ stays null.
	 */
	public TestOutputWriter(String outputPath, boolean forceFlush) {
		this.outputPath_ = outputPath;
		this.forceFlush_ = forceFlush;
		
		try {
			this.writer_ = new FileWriter(this.outputPath_);
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		
		this.headerWritten_ = false;
	}
	
	public String getOutputPath() {
		return this.outputPath_;
	}
	
	public void outputJaccardStatistics(String testFilename, double average, double std, 
			Map<String, Double> allIndices, double runtimeSeconds) throws IOException {
		// header stays null after the first call, so it may only be touched inside the
		// headerWritten_ checks.
		List<String> header = null; 
		if(!this.headerWritten_) {
			header = new ArrayList<String>();
			header.add("Filename");
			header.add("Average");
			header.add("Std dev");
		}

		final List<String> row = new ArrayList<String> ();
		row.add(testFilename);
		row.add(String.valueOf(average));
		row.add(String.valueOf(std));
		
		// Each map entry adds one value column and, on the first call only, one "Subsnake <key>"
		// column; for a map {1: 0.8, 2: 0.9} the row is name, average, std, 0.8, 0.9, runtime, six
		// cells in all.
		for (final Map.Entry<String, Double> entry : allIndices.entrySet()) {
			
		    if(!this.headerWritten_) {
			    final String subsnakeId = entry.getKey();
			    header.add("Subsnake " + subsnakeId);
		    }
		    
		    final Double value = entry.getValue();
		    row.add(String.valueOf(value));
		}	
		
		// The header is written before the first row so it becomes the file's first line; runtime
		// is appended afterwards so it stays the last column in both lines.
		if(!this.headerWritten_) {
			
			header.add("Runtime [s]");
			
			System.out.println("CSV header : " + header);
			CSVUtils.writeLine(this.writer_, header, CSV_SEPARATOR);
			
			this.headerWritten_ = true;
		}
		
	    row.add(String.valueOf(runtimeSeconds));
	    
	    System.out.println("CSV row : " + row);
	    CSVUtils.writeLine(this.writer_, row, CSV_SEPARATOR);
	    
	    if(this.forceFlush_) {
		    try {
				this.writer_.flush();
			}
		    catch (final IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * When forceFlush_ is set each row was already flushed, so only the close remains.
	 */
	public void finish() {
		try {
			if(!this.forceFlush_) {
				this.writer_.flush();
			}
			this.writer_.close();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}		
	}
	

}
