package plugins.big.bigsnake.utils;

import icy.common.exception.UnsupportedFormatException;
import icy.file.Loader;
import icy.file.SequenceFileImporter;
import icy.image.IcyBufferedImage;
import icy.image.IcyBufferedImageUtil;
import icy.sequence.Sequence;
import icy.type.DataType;

import ij.IJ;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * Returns the first channel of the first image of the specified icy {@link Sequence}
	 * as a 1D double array.
	 * 
	 * @param sequence
	 * @return
	 */
	public static double [] extractImageFromSequence(Sequence sequence) {

		IcyBufferedImage inputImage = sequence.getFirstImage();

		// Always convert to DOUBLE as it is our working type
		inputImage = IcyBufferedImageUtil.convertToType(inputImage, DataType.DOUBLE, false);

		// Only channel 0 is returned, in row-major order.
		return inputImage.getDataXYAsDouble(0); 

	}


	/**
	 * Create and returns a Sequence from the specified path image.
	 * 
	 * @param path
	 * @return
	 * 
	 * @deprecated use {@link ImageUtils#getSequenceFromPathWithIJ(String path)} instead.
	 */
	@Deprecated
	public static Sequence getSequenceFromPath(String path) {

		BufferedImage nucleiBuffImg = null;

		try {
			nucleiBuffImg = ImageIO.read(new File(path));
		} catch (IOException e) {
			System.err.println("Cannnot read the nuclei image file.");
			e.printStackTrace();
			return null;
		}

		String name = Paths.get(path).getFileName().toString();

		return new Sequence(name, nucleiBuffImg);

	}
	
	/**
	 * Return the sequence of the image opened with ImageJ IJ.openImage.
	 * @param path
	 * @return
	 */
	public static Sequence getSequenceFromPathWithIJ(String path) {
		
		BufferedImage nucleiBuffImg = IJ.openImage(path).getBufferedImage();
		
		String name = Paths.get(path).getFileName().toString();

		return new Sequence(name, nucleiBuffImg);

	}
	
	/**
	 * Create and returns a {@link Sequence} from the specified path. <br>
	 * This sequence is loaded as it should be done in icy.
	 * @param path
	 * @return
	 * @throws IOException 
	 */
	public static Sequence getSequenceLikeInIcy(String path) throws IOException {
		
		 SequenceFileImporter importer = Loader.getSequenceFileImporter(path, false);

		 Sequence seq = null;
		 
		try {
			
			// If open fails, or the format is unsupported, the method returns null instead of
			// throwing.
			if (importer != null && importer.open(path, 0)) {
			    
			   IcyBufferedImage img = importer.getImage(0, 0);
			   img = IcyBufferedImageUtil.convertToType(img, DataType.DOUBLE, false);
			   
			   importer.close();
			   
				// Always convert to DOUBLE as it is our working type
			   IcyBufferedImage image = 
					   IcyBufferedImageUtil.convertToType(img, DataType.DOUBLE, false);
			   
			   	String name = Paths.get(path).getFileName().toString();
			    seq = new Sequence(name, image);
			    
			} // open image
			
		} catch (UnsupportedFormatException e) {
			e.printStackTrace();
		}

		return seq;
		
	}
	

	/**
	 * Convert 1D image representation into a 2D (x, y) double image.
	 * @param image1DRepr
	 * @param width
	 * @param height
	 * @param enforceBinary
	 * @return
	 */
	public static double [][] convert1DTo2DImage(Object image1DRepr, 
			int width, int height, boolean enforceBinary) {

		// Retrieve the 2D representation of the image
		double [][] image2DRepr = new double [width] [height];

		if(image1DRepr instanceof float []) {

			float [] image1DReprC = (float []) image1DRepr;

			for(int x=0; x<width; x++) {
				for(int y=0; y<height; y++) {

					// Recover bidimensional coordinates
					float pixel = image1DReprC[x + y*width];
					double newPixel = pixel;

					// Only values below 0 or above 1 are changed. Values such as 0.5 pass through,
					// and the message prints once for each such pixel.
					if(enforceBinary && pixel != 0 && pixel != 1) {

						System.out.println("Info : the mask image provided is being clipped to {0, 1}");

						// Clip to 0, 1
						if(pixel < 0)
							newPixel = 0;
						else if(pixel > 1)
							newPixel = 1;

					}
						

					
					image2DRepr[x][y] = newPixel;

				} // y
			} // x
			
			return image2DRepr;


		} else if(image1DRepr instanceof double []) {
			
			double [] image1DReprC = (double []) image1DRepr;

			for(int x=0; x<width; x++) {
				for(int y=0; y<height; y++) {

					// Recover bidimensional coordinates
					double pixel = image1DReprC[x + y*width];
					double newPixel = pixel;
					
					if(enforceBinary && pixel != 0 && pixel != 1) {

						System.out.println("Info : the mask image provided is being clipped to {0, 1}");
						
						// Clip to 0, 1
						if(pixel < 0)
							newPixel = 0;
						else if(pixel > 1)
							newPixel = 1;
						
					}

					image2DRepr[x][y] = newPixel;

				} // y
			} // x
			
			return image2DRepr;
			
		} else if(image1DRepr instanceof byte []) {

			byte [] image1DReprC = (byte []) image1DRepr;

			for(int x=0; x<width; x++) {
				for(int y=0; y<height; y++) {

					// Recover bidimensional coordinates
					int pixel = image1DReprC[x + y*width] & 255;
					int newPixel = pixel;
					
					if(enforceBinary && pixel != 0 && pixel != 1) {

						System.out.println("Info : the mask image provided is being clipped to {0, 1}");
						
						// Clip to 0, 1
						if(pixel < 0)
							newPixel = 0;
						else if(pixel > 1)
							newPixel = 1;
						
					}

					image2DRepr[x][y] = newPixel;

				} // y
			} // x
			
			return image2DRepr;

		} else {		

			System.err.println("1D representation has unspported type");
			return null;

		}

	}


	/**
	 * Convert a {@link BufferedImage} to 2D double type image (0 = black).
	 * @param buffImg
	 * @param enforceBinary
	 * @return
	 */
	public static double [][] convertBufferedImageTo2Ddouble(
			BufferedImage buffImg, boolean enforceBinary) {

		int width = buffImg.getWidth();
		int height = buffImg.getHeight();
		
		// Only byte-backed images are accepted. Any other buffer type makes this cast throw
		// ClassCastException.
		DataBufferByte bufferByte = (DataBufferByte) buffImg.getRaster().getDataBuffer();
		// This indexing assumes one byte per pixel in row-major order with no row padding.
		byte[] image1DRepr = bufferByte.getData(); // mask image in 1D

		// Retrieve the 2D representation of the image
		double [][] image2DRepr = new double [width] [height];

		for(int x=0; x<width; x++) {
			for(int y=0; y<height; y++) {

				// Recover bidimensional coordinates
				int pixel = image1DRepr[x + (y*width)] & 255;

				// Should be either 0 or 1
				if(enforceBinary && pixel != 0 && pixel != 1) {

					System.out.println("Warning : the mask image provided is not binary --> clip pixels to {0, 1}.");

					// Clip to 0, 1
					if(pixel < 0)
						pixel = 0;
					else if(pixel > 1)
						pixel = 1;

				} 

				image2DRepr[x][y] = pixel;

			} // y

		} // x


		return image2DRepr;

	}


	/**
	 * Extract the pixels from the provided {@link ImageProcessor} into a 1D double array. <br>
	 * The type of the ImageProcessor pixels doesn't matter cause read and stored as a double.
	 * @param ip
	 * @return
	 */
	public static double[] extractPixelsFromProcessor(ImageProcessor ip) {

		int nx = ip.getWidth();
		int ny = ip.getHeight();
		int size = nx*ny;
		
		double pixels[] = new double[size];
		
		if(ip.getPixels() instanceof byte[]) {
			
			byte[] bsrc = (byte[])ip.getPixels();
		    // The mask reads the byte as unsigned, so -1 becomes 255.
		    for (int k=0; k<size; k++)
		      pixels[k] = bsrc[k]&255;
		    
		} else if(ip.getPixels() instanceof short[]){
			
			short[] ssrc = (short[])ip.getPixels();
		    for (int k=0; k<size; k++)
		      pixels[k] = ssrc[k]&65535;
		    
		} else if(ip.getPixels() instanceof float[]){
			
			float[] fsrc = (float[])ip.getPixels();
		    for (int k=0; k<size; k++)
		      pixels[k] = fsrc[k]; // no conversion
		    
		} else {
			// Any other pixel type, such as int[] from a color processor, is rejected here.
			throw new ArrayStoreException("Unexpected image type.");
		}
		
		return pixels;

	}
	
	/**
	 * Extract the pixels from the provided {@link ImageProcessor} into a 2D double array. <br>
	 * And filter out the value different from 0 or 1. 
	 * @param ip
	 * @param width
	 * @param height
	 * @param enforceBinary true if you wants to discard the potential resulting noise
	 * @return
	 */
	public static double[][] extractPixelsFromProcessor(
			ImageProcessor ip, int width, int height, boolean enforceBinary) {
		
		// To 1D image
		double[] pixels1D = extractPixelsFromProcessor(ip);
		
		// Apply filter if needed
		return convert1DTo2DImage(pixels1D, width, height, enforceBinary);

	}
	
	/**
	 * Get the 2D representation of the first image of the provided file path. 
	 * @param imageFilePath
	 * @return
	 */
	public static double [][] getPixelsFromPath(String imageFilePath, boolean enforceBinary) {
				
		BufferedImage buffImg = null;
		
		try {
			buffImg = ImageIO.read(new File(imageFilePath));
		} catch (IOException e) {
			System.err.println("Cannnot read the mask image file.");
			e.printStackTrace();
			return null;
		}
		
		// No registered reader could decode the file
		if(buffImg == null) {
			System.err.println("Cannnot read the mask image file.");
			return null;
		}
		
		return convertBufferedImageTo2Ddouble(buffImg, enforceBinary);
		
	}
	
}
