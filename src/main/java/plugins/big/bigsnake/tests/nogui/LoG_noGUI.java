/*
 * Computes a 3D Laplacian-of-Gaussian response of a volume stored as depth slices of width*height
 * values, using separable 1D convolutions. The constructor copies the input and builds one
 * derivative ("Fact") kernel and one Gaussian ("Base") kernel per axis. filter() then runs three
 * Runnables in parallel. Each one convolves its own copy of the volume along z, y and x, using the
 * derivative kernel on one axis and the Gaussian kernel on the other two. filter() waits for all
 * three and sums their outputs voxel by voxel.
 */
package plugins.big.bigsnake.tests.nogui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import plugins.big.bigsnakeutils.process.process1D.Convolver1D;
import plugins.big.bigsnakeutils.process.process3D.ImageArrayUtils;

/**
 * Holds the copied volume and the six kernels. filter() can be called repeatedly because no thread
 * writes into images_.
 */
public class LoG_noGUI {

	/**
	 * Constructor
	 * @param images
	 * @param width
	 * @param height
	 * @param depth
	 * @param sigma
	 */
	public LoG_noGUI(final double[][] images, 
			final int width, final int height, final int depth, final double sigma) {
		
		// The volume is copied slice by slice, so later changes to the caller's arrays do not
		// affect filtering.
		this.images_ = new double[depth][width*height] ;
		for(int z=0;z<depth;z++) {
			double[] imZ = images[z];
			for(int i=0;i<imZ.length;i++) {
				this.images_[z][i] = imZ[i];
			}
		}
		
		// ===========================================================================================
		// Create Kernel
		// ===========================================================================================
		double s = (sigma>0) ? sigma : 1.0 ;
		// Normalisation of a 3D Gaussian, 1/(s^3 (2*pi)^1.5). It is folded only into the Fact
		// kernels, so each of the three axis products carries it exactly once. When sigma <= 0, s
		// falls back to 1 only to avoid dividing by zero; the kernels become single-tap deltas and
		// cst is never used.
		double cst = 1.0 / (s*s*s*Math.pow(2.0*Math.PI, 1.5));
	    this.width_ = width;
	    this.height_ = height;
	    this.depth_ = depth;
	    // The x, y and z kernels are built identically, so the filter is isotropic; only which
	    // kernel each thread receives differs.
	    this.kernelFactX_ = createKernelLoG_Fact(sigma, cst);
	    this.kernelBaseX_ = createKernelLoG_Base(sigma);
	    this.kernelFactY_ = createKernelLoG_Fact(sigma, cst);
	    this.kernelBaseY_ = createKernelLoG_Base(sigma);
	    this.kernelFactZ_ = createKernelLoG_Fact(sigma, cst);
	    this.kernelBaseZ_ = createKernelLoG_Base(sigma);
		
	}

	/**
	 * Filter Implementation
	 */
	public double[][] filter() {
		
		// Each thread gets exactly one Fact kernel, on its own axis, and Base kernels on the other
		// two axes. Summing the three results gives the second derivative along x, plus along y,
		// plus along z, of the Gaussian-smoothed volume.
		LoGThreadZ loGThreadZrays = new LoGThreadZ(this.images_ , 
				this.kernelBaseX_ , this.kernelBaseY_ , this.kernelFactZ_ , 
				this.width_ , this.height_ , this.depth_ );
		LoGThreadY loGThreadYrays = new LoGThreadY(this.images_ , 
				this.kernelBaseX_ , this.kernelFactY_ , this.kernelBaseZ_ , 
				this.width_ , this.height_ , this.depth_ );
		LoGThreadX loGThreadXrays = new LoGThreadX(this.images_ , 
				this.kernelFactX_ , this.kernelBaseY_ , this.kernelBaseZ_ , 
				this.width_ , this.height_ , this.depth_ );

		// One pool thread per Runnable, so the three axis products run concurrently; they share
		// only the read-only images_ and kernel arrays.
		ExecutorService executor = Executors.newFixedThreadPool(3);

                executor.execute(loGThreadZrays);
                executor.execute(loGThreadYrays);
                executor.execute(loGThreadXrays);

        	// shutdown() accepts no new tasks, and the loop spins until all three run() calls have
        	// returned. getOutput() would return null or partial data if read earlier.
        	executor.shutdown();
		
		while (!(executor.isTerminated()));


		// The z thread's buffer is reused as the result, so the sum needs no extra volume-sized
		// allocation.
		double[][] output = loGThreadZrays.getOutput();
		double[][] outputY = loGThreadYrays.getOutput();
		double[][] outputX = loGThreadXrays.getOutput();

		for(int z=0; z<this.depth_; z++) {
			for(int i=0; i<this.width_*this.height_; i++) {
				// Voxel-wise sum of the three axis products, accumulated in place into output.
				output[z][i] += outputY[z][i] + outputX[z][i];
			}
		}

		loGThreadZrays = null;
		loGThreadYrays = null;
		loGThreadXrays = null;
		return output;
	}
	
	/**
	 * Builds the negated 1D second derivative of a Gaussian, scaled by cst. The centre tap is
	 * positive (cst/s2) and the far taps are negative. For sigma <= 0 it returns the identity
	 * kernel {1}.
	 */
	private static double[] createKernelLoG_Fact(final double sigma, final double cst)	{
		if (sigma <= 0)	{
			final double[] kernel_delta = new double[1];
			kernel_delta[0] = 1;
			return kernel_delta;
		}
		final double s2 = sigma * sigma;
		final double s4 = s2 * s2;
		final double dem = 2*s2;
		// Taps cover about ±GAUSSIAN_TRUNCATION*sigma. For sigma = 1.5: (int)(7.5) = 7, so the
		// length is 15 and the half-size is 7, giving offsets -7..7. The length is always odd, so
		// the kernel has a centre tap.
		final int kernel_length = (int) Math.round((int) (GAUSSIAN_TRUNCATION * sigma) * 2.0 + 1.0);
		final int kernel_hSize = kernel_length / 2;
		final double[] output = new double[kernel_length];
		double x;
		for(int i=0; i < kernel_length; i++)
		{
			// x holds the squared offset from the centre tap, not the offset itself.
			x = (i-kernel_hSize) * (i-kernel_hSize);
			// Because (x/s4 - 1/s2) is the second-derivative factor of exp(-x/(2*s2)), the leading
			// minus makes the summed result the negative Laplacian. Example with sigma = 1 at the
			// centre (x = 0): -cst*(0 - 1)*1 = cst.
			output[i] = -cst * (x/s4 - 1/s2) * Math.exp(-x/dem);
		}
		
		return output;
	}

	/**
	 * Unnormalised 1D Gaussian with the same length and centre as the Fact kernel; its centre tap
	 * is exactly 1. Normalisation comes only from cst in the Fact kernel.
	 */
	private static double[] createKernelLoG_Base(final double sigma)	{
		if (sigma <= 0)	{
			final double[] kernel_delta = new double[1];
			kernel_delta[0] = 1;
			return kernel_delta;
		}
		final double s2 = sigma * sigma;
		final double dem = 2*s2;
		final int kernel_length = (int) Math.round((int) (GAUSSIAN_TRUNCATION * sigma) * 2.0 + 1.0);
		final int kernel_hSize = kernel_length / 2;
		final double[] output = new double[kernel_length];
		double x;
		for(int i=0; i < kernel_length; i++)
		{
			x = (i-kernel_hSize) * (i-kernel_hSize);
			output[i] = Math.exp(-x/dem);
		}
		
		return output;
	}
	
	/**
	 * Computes the z-derivative product: the Fact kernel along z, then Base kernels along y and x.
	 */
	private class LoGThreadZ implements Runnable {

		public LoGThreadZ(final double[][] images, final double[] kernelBaseX, 
		final double[] kernelBaseY, final double[] kernelFactZ,
		final int width, final int height, final int depth) {
			this.images_ = images;
			this.kernelBaseX_ = kernelBaseX;
			this.kernelBaseY_ = kernelBaseY;
			this.kernelFactZ_ = kernelFactZ;
			this.width_ = width;
			this.height_ = height;
			this.depth_ = depth;
		}

		@Override
		public void run() {

			// Each thread works on a private copy, because the three runnables read the same
			// images_ concurrently and the passes below overwrite their buffer in place.
			output_ = new double[this.depth_][this.width_*this.height_] ;
			for(int z=0;z<this.depth_;z++) {
				System.arraycopy(images_[z], 0, output_[z], 0, this.width_*this.height_);
			}
			
			// FACT
			double[] vinZ = new double[this.depth_] ;
			double[] voutZ = new double[this.depth_] ;
			// For every (x, y), a depth-long line is read into vinZ, convolved into voutZ and
			// written back. The next pass therefore sees the z-filtered data, so the three passes
			// compound into one 3D separable convolution.
			for (int y = 0; y < this.height_; y++) {
				for (int x = 0; x < this.width_; x++) {
					ImageArrayUtils.getZ(output_, this.width_, this.height_, this.depth_, x, y, 0, vinZ);
					Convolver1D.convolve(vinZ, voutZ, this.kernelFactZ_);
					ImageArrayUtils.putZ(output_, this.width_, this.height_, this.depth_, x, y, 0, voutZ);
				}
			}
			
			// BASE
			double[] vinY = new double[this.height_] ;
			double[] voutY = new double[this.height_] ;
			// Second pass along y, reading the z-filtered output_ with height-long buffers.
			for (int x = 0; x < this.width_; x++) {
				for (int z = 0; z < this.depth_; z++) {
					ImageArrayUtils.getY(output_, this.width_, this.height_, this.depth_, x, 0, z, vinY);
					Convolver1D.convolve(vinY, voutY, this.kernelBaseY_);
					ImageArrayUtils.putY(output_, this.width_, this.height_, this.depth_, x, 0, z, voutY);
				}
			}
			
			// BASE
			double[] vinX = new double[this.width_] ;
			double[] voutX = new double[this.width_] ;
			// Last pass along x, with width-long buffers; after it, output_ holds this thread's
			// full axis product.
			for (int z = 0; z < this.depth_; z++) {
				for (int y = 0; y < this.height_; y++) {
					ImageArrayUtils.getX(output_, this.width_, this.height_, this.depth_, 0, y, z, vinX);
					Convolver1D.convolve(vinX, voutX, this.kernelBaseX_);
					ImageArrayUtils.putX(output_, this.width_, this.height_, this.depth_, 0, y, z, voutX);
				}
			}

		}

		/**
		 * Returns null until run() has executed, and partial data while it is still running;
		 * filter() reads it only after the executor has terminated.
		 */
		public double[][] getOutput(){
			return output_;
		}

		private final double[][] images_ ;
		private double[][] output_ ;
		private final int width_ ;
		private final int height_ ;
		private final int depth_ ;
        private final double[] kernelFactZ_ ;
        private final double[] kernelBaseX_ ;
        private final double[] kernelBaseY_ ;
	}
	
	
	
	
	/**
	 * Same three passes as LoGThreadZ, but with the Fact kernel on y and Base kernels on z and x.
	 */
	private class LoGThreadY implements Runnable {

		public LoGThreadY(final double[][] images, final double[] kernelBaseX, 
		final double[] kernelFactY, final double[] kernelBaseZ, 
		final int width, final int height, final int depth) {
			this.images_ = images;
			this.kernelBaseX_ = kernelBaseX;
			this.kernelFactY_ = kernelFactY;
			this.kernelBaseZ_ = kernelBaseZ;
			this.width_ = width;
			this.height_ = height;
			this.depth_ = depth;
		}

		@Override
		public void run() {

			output_ = new double[this.depth_][this.width_*this.height_] ;
			for(int z=0;z<this.depth_;z++) {
				System.arraycopy(images_[z], 0, output_[z], 0, this.width_*this.height_);
			}
			
			// BASE
			double[] vinZ = new double[this.depth_] ;
			double[] voutZ = new double[this.depth_] ;
			for (int y = 0; y < this.height_; y++) {
				for (int x = 0; x < this.width_; x++) {
					ImageArrayUtils.getZ(output_, this.width_, this.height_, this.depth_, x, y, 0, vinZ);
					Convolver1D.convolve(vinZ, voutZ, this.kernelBaseZ_);
					ImageArrayUtils.putZ(output_, this.width_, this.height_, this.depth_, x, y, 0, voutZ);
				}
			}
			
			// FACT
			double[] vinY = new double[this.height_] ;
			double[] voutY = new double[this.height_] ;
			for (int x = 0; x < this.width_; x++) {
				for (int z = 0; z < this.depth_; z++) {
					ImageArrayUtils.getY(output_, this.width_, this.height_, this.depth_, x, 0, z, vinY);
					Convolver1D.convolve(vinY, voutY, this.kernelFactY_);
					ImageArrayUtils.putY(output_, this.width_, this.height_, this.depth_, x, 0, z, voutY);
				}
			}
			
			// BASE
			double[] vinX = new double[this.width_] ;
			double[] voutX = new double[this.width_] ;
			for (int z = 0; z < this.depth_; z++) {
				for (int y = 0; y < this.height_; y++) {
					ImageArrayUtils.getX(output_, this.width_, this.height_, this.depth_, 0, y, z, vinX);
					Convolver1D.convolve(vinX, voutX, this.kernelBaseX_);
					ImageArrayUtils.putX(output_, this.width_, this.height_, this.depth_, 0, y, z, voutX);
				}
			}

		}

		public double[][] getOutput(){
			return output_;
		}

		private final double[][] images_ ;
		private double[][] output_ ;
		private final int width_ ;
		private final int height_ ;
		private final int depth_ ;
        private final double[] kernelFactY_ ;
        private final double[] kernelBaseX_ ;
        private final double[] kernelBaseZ_ ;
	}
	
	
	
	
	/**
	 * Same three passes, with the Fact kernel on x and Base kernels on z and y.
	 */
	private class LoGThreadX implements Runnable {

		public LoGThreadX(final double[][] images, final double[] kernelFactX, 
		final double[] kernelBaseY, final double[] kernelBaseZ, 
		final int width, final int height, final int depth) {
			this.images_ = images;
			this.kernelFactX_ = kernelFactX;
			this.kernelBaseY_ = kernelBaseY;
			this.kernelBaseZ_ = kernelBaseZ;
			this.width_ = width;
			this.height_ = height;
			this.depth_ = depth;
		}

		@Override
		public void run() {
			
			output_ = new double[this.depth_][this.width_*this.height_] ;
			for(int z=0;z<this.depth_;z++) {
				System.arraycopy(images_[z], 0, output_[z], 0, this.width_*this.height_);
			}
			
			// BASE
			double[] vinZ = new double[this.depth_] ;
			double[] voutZ = new double[this.depth_] ;
			for (int y = 0; y < this.height_; y++) {
				for (int x = 0; x < this.width_; x++) {
					ImageArrayUtils.getZ(output_, this.width_, this.height_, this.depth_, x, y, 0, vinZ);
					Convolver1D.convolve(vinZ, voutZ, this.kernelBaseZ_);
					ImageArrayUtils.putZ(output_, this.width_, this.height_, this.depth_, x, y, 0, voutZ);
				}
			}
			
			// BASE
			double[] vinY = new double[this.height_] ;
			double[] voutY = new double[this.height_] ;
			for (int x = 0; x < this.width_; x++) {
				for (int z = 0; z < this.depth_; z++) {
					ImageArrayUtils.getY(output_, this.width_, this.height_, this.depth_, x, 0, z, vinY);
					Convolver1D.convolve(vinY, voutY, this.kernelBaseY_);
					ImageArrayUtils.putY(output_, this.width_, this.height_, this.depth_, x, 0, z, voutY);
				}
			}
			
			// FACT
			double[] vinX = new double[this.width_] ;
			double[] voutX = new double[this.width_] ;
			for (int z = 0; z < this.depth_; z++) {
				for (int y = 0; y < this.height_; y++) {
					ImageArrayUtils.getX(output_, this.width_, this.height_, this.depth_, 0, y, z, vinX);
					Convolver1D.convolve(vinX, voutX, this.kernelFactX_);
					ImageArrayUtils.putX(output_, this.width_, this.height_, this.depth_, 0, y, z, voutX);
				}
			}

		}

		public double[][] getOutput(){
			return output_;
		}

		private final double[][] images_ ;
		private double[][] output_ ;
		private final int width_ ;
		private final int height_ ;
		private final int depth_ ;
        private final double[] kernelFactX_ ;
        private final double[] kernelBaseY_ ;
        private final double[] kernelBaseZ_ ;
	}
	
	
	
	private final double[][] images_ ;
	private final int width_ ;
	private final int height_ ;
	private final int depth_ ;
 	private final double[] kernelFactX_ ;
 	private final double[] kernelFactY_ ;
 	private final double[] kernelFactZ_ ;
 	private final double[] kernelBaseX_ ;
 	private final double[] kernelBaseY_ ;
 	private final double[] kernelBaseZ_ ;
	/**
	 * Half-width of each kernel, in multiples of sigma, used for both kernel types so their
	 * lengths match.
	 */
	private static final double GAUSSIAN_TRUNCATION = 5.0;
	
}
