package plugins.big.bigsnake.utils;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils {

	// Default extensions for filename filter
	private static final String[] DEFAULT_EXTENSIONS = new String[] {"png", "jpg"};
	
	/**
	 * Get all the filenames contained in the specified folder path which match the 
	 * filename filter by extension.
	 * 
	 * @param directory
	 * @param extensions
	 * @return
	 */
	public static String[] getAllFilenamesInDirectory(String directory, String [] extensions) {

		// Get directory entries in an array of strings
		File[] foundFiles = new File(directory).listFiles(
				getFilenameFilter(extensions));

		// listFiles gives null when the path is not a readable directory. Callers get that null
		// back, not an empty array.
		if(foundFiles == null)
			return null;
		
		String retTable[] = new String[foundFiles.length];

		for(int i =0; i<foundFiles.length; i++) {
			retTable[i] = foundFiles[i].getName();
		}

		return retTable;

	}

	/**
	 * Returns the Filename Filter corresponding to the given extensions
	 * (the default extensions if {@code null}).
	 * 
	 * @param allowedExtensions
	 * @return
	 */
	private static FilenameFilter getFilenameFilter(String [] allowedExtensions) {

		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {

				// A null list falls back to the defaults each time a name is tested.
				String [] extensions = (allowedExtensions == null) ? DEFAULT_EXTENSIONS : allowedExtensions;
				
				for(String ext : extensions) {
					// This is a plain case-sensitive suffix test with no dot. "a.PNG" is rejected
					// and "xpng" is accepted.
					if (name.endsWith(ext)) {
						return true;
					}
				}

				return false;

			}
		};

		return filter;

	}
	
	/**
	 * Remove and return the extension from a string filename with or without
	 * absolute path.
	 * 
	 * @param filePath
	 * @return {@code String[]} containing : <br>
	 * 			String path without extension ("file.ext" -> "file") and <br>
	 * 			String extension ("file.ext" -> ".ext") <br>
	 */
	public static String [] removeAndGetExtension(String filePath) {
		
		File f = new File(filePath);
		
		if(f.isDirectory()) {
			String [] newNameAndExt = {filePath, ""};
			return newNameAndExt;
		}
			
		String name = f.getName(); // filename without path
	    int lastPeriodPos = name.lastIndexOf('.');
	    
	    // A period at index 0, as in ".config", counts as part of the name, not as an extension.
	    if (lastPeriodPos <= 0)
	    {
	        // No period after first character - return name as it was passed in
	    	String [] newNameAndExt = {filePath, ""};
	        return newNameAndExt;
	    }
	    else
	    {
	        // Remove the last period and everything after it
	    	File renamed = new File(f.getParent(), name.substring(0, lastPeriodPos));
	    	String extension = name.substring(lastPeriodPos, name.length());
	    	
	    	String [] newNameAndExt = {renamed.getPath(), extension};
	        return newNameAndExt;
	    }
		
	}
	
}
