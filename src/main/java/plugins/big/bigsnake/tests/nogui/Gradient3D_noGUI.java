/*
 * Computes, for a volume stored as depth slices of width*height doubles, the sum of the squared
 * responses of three separable filters. Each response smooths with a sampled Gaussian along two
 * axes and applies the sampled first derivative of that Gaussian along the third. The constructor
 * copies the volume and builds the kernels; filter runs one Runnable per axis on a three-thread
 * pool, each on its own copy of the volume, waits for all of them, then combines the results voxel
 * by voxel. The per-axis results are kept in fields and returned by the getters, which give null
 * until filter has run.
 */
package plugins.big.bigsnake.tests.nogui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import plugins.big.bigsnakeutils.process.process1D.Convolver1D;
import plugins.big.bigsnakeutils.process.process3D.ImageArrayUtils;

public class Gradient3D_noGUI {
	
	private final double[][] images_;
	private final int width_;
	private final int height_;
	private final int depth_;
	
	private double[][] outputX_;
	private double[][] outputY_;
	private double[][] outputZ_;
	
	private final double[] kernelFactX_;
	private final double[] kernelFactY_;
	private final double[] kernelFactZ_;
	
	private final double[] kernelBaseX_;
	private final double[] kernelBaseY_;
	private final double[] kernelBaseZ_;
	
    private static final double GAUSSIAN_TRUNCATION = 5.0;
	
	/**
	 * Each slice of array is expected to hold width*height values; a longer slice makes the copy
	 * loop overrun its target row.
	 */
	public Gradient3D_noGUI(final double [][] array, int width, int height, int depth, double sigma) {
		// Copying means later filtering never reads or writes the caller's arrays.
		this.images_ = new double [depth][width*height];
		
		for (int z =0; z <depth;z++) {
			double[] imZ = array[z];
			for (int i=0; i < imZ.length;i++) {
				this.images_[z][i] = imZ[i];
			}
		}

		final double s = sigma > 0d ? sigma : 1.0;
		final double cst = 1.0 / (s*s*s*Math.pow(2.0*Math.PI, 1.5)); 
		
		this.width_ = width;
		this.height_ = height;
		this.depth_ = depth;
		
		// All three axes get identical kernels from the same sigma; the X, Y and Z fields only let
		// each worker pick its derivative and smoothing kernels by axis.
		this.kernelFactX_ = createKernelLoG_Fact(sigma, cst);
		this.kernelBaseX_ = createKernelLoG_Base(sigma);
		
		this.kernelFactY_ = createKernelLoG_Fact(sigma, cst);
		this.kernelBaseY_ = createKernelLoG_Base(sigma);
		
		this.kernelFactZ_ = createKernelLoG_Fact(sigma, cst);
		this.kernelBaseZ_ = createKernelLoG_Base(sigma);
	}
	
	/**
	 * Returns a new array of the same shape holding gx² + gy² + gz² at each voxel; no square root
	 * is taken.
	 */
	public double[][] filter()
	{	
		// Each thread applies the derivative kernel along one axis and the Gaussian along the two others.
		LoGThreadX loGThreadXrays=new LoGThreadX(this.images_, this.kernelFactX_, this.kernelBaseY_, this.kernelBaseZ_, this.width_, this.height_, this.depth_);
		LoGThreadY loGThreadYrays=new LoGThreadY(this.images_, this.kernelBaseX_, this.kernelFactY_, this.kernelBaseZ_, this.width_, this.height_, this.depth_);
		LoGThreadZ loGThreadZrays=new LoGThreadZ(this.images_, this.kernelBaseX_, this.kernelBaseY_, this.kernelFactZ_, this.width_, this.height_, this.depth_);
			
		// Three threads let the three axis filters run at the same time.
		ExecutorService executor=Executors.newFixedThreadPool(3);
		executor.execute(loGThreadXrays);
		executor.execute(loGThreadYrays);
		executor.execute(loGThreadZrays);
		// After shutdown no new tasks are accepted; the busy loop below spins until all three
		// tasks have finished, because each worker allocates its output only inside run and
		// getOutput would otherwise return null or unfinished data.
		executor.shutdown();
		
		
		while(!executor.isTerminated());

		this.outputX_= loGThreadXrays.getOutput();
		this.outputY_= loGThreadYrays.getOutput();
		this.outputZ_= loGThreadZrays.getOutput();

				
		double[][] magnitudeGradient = new double [this.depth_][];

		
		for(int z = 0; z < this.depth_; z++){
			magnitudeGradient[z] = new double[this.height_ * this.width_];

			for(int i = 0; i < this.width_ * this.height_; i++){

				// For example, responses 3, 4 and 0 at a voxel give 9 + 16 + 0 = 25.
				magnitudeGradient[z][i] = Math.pow(this.outputX_[z][i],2) + Math.pow(this.outputY_[z][i],2) + Math.pow(this.outputZ_[z][i],2);
			}
		}
		
		loGThreadXrays=null;
		loGThreadYrays=null;
		loGThreadZrays=null;
				
		return magnitudeGradient;
	}
	

	/**
	 * These getters return the workers' own arrays, not copies, and null before filter is called.
	 */
	public double[][] getOutPutX()
	{
		return this.outputX_;
	}
	
	public double[][] getOutPutY()
	{
		return this.outputY_;
	}
	
	public double[][] getOutPutZ()
	{
		return this.outputZ_;
	}

	
	/**
	 * A non-positive sigma gives the one-tap kernel [1], so the convolution leaves that axis
	 * unchanged.
	 */
	private static double [] createKernelLoG_Fact(double sigma,double cst) {
		if (sigma <= 0.0) {
			double[] kernel = new double[1];
			kernel[0] = 1.0;
			return kernel;
		}
		final double s2 = sigma*sigma;
		final double dem = 2.0*s2;
		
		// The kernel covers sigma*5 taps, truncated to an integer, on each side of the centre, so
		// it has odd length; sigma = 2 gives 21 taps indexed around centre 10, covering x =
		// -10..10. For sigma below 0.2 the width truncates to 0, which leaves a single tap, and
		// for the derivative that tap is 0.
		final int size = (int)Math.round(
				(int)(sigma*GAUSSIAN_TRUNCATION) * 2.0 + 1.0);
		
		final int size2 = size/2;
		
		final double[] kernel = new double[size];
		
		// Each tap is -x/sigma² times a normalized Gaussian at x. The result is odd about the
		// centre, with a zero at the centre tap, so it responds to changes in value rather than to
		// the value itself.
		for (int k = 0; k < size; k++) {
			final double x = k - size2;
			kernel[k] = -x/s2*Math.exp(-x*x/dem)/(sigma*Math.sqrt(2.0*Math.PI));
		}

			return kernel;
		}
	
	/**
	 * Samples the normalized Gaussian exp(-x²/(2σ²))/(σ√(2π)) on the same grid as the derivative
	 * kernel, so both share length and centre.
	 */
	private static double[] createKernelLoG_Base(double sigma) {
		if (sigma <= 0.0) {
			double[] kernel = new double[1];
			kernel[0] = 1.0;
			return kernel;
		}
		final double s2 = sigma*sigma;
		final double dem = 2.0*s2;
		
		final int size = (int)Math.round(
				(int)(sigma*GAUSSIAN_TRUNCATION) * 2.0 + 1.0);
		
		final int size2 = size/2;
		
		final double[] kernel = new double[size];
		
		for (int k = 0; k < size; k++) {
			final double x = (k - size2)*(k - size2);
			kernel[k] = Math.exp(-x/dem)/(sigma*Math.sqrt(2.0*Math.PI));
		}

			return kernel;
		}
	
	/**
	 * Derivative along X, with Gaussian smoothing along Z and then Y. The three 1-D passes act on
	 * different axes, so their order does not change the result apart from rounding. The shared
	 * input volume is only read, which keeps this worker independent of the other two.
	 */
	private class LoGThreadX implements Runnable{

		private final double[][] images_;
		private double[][] output_;

		private final int width_;
		private final int height_;
		private final int depth_;
		
		private final double[] kernelFactX_;
		private final double[] kernelBaseZ_;
		private final double[] kernelBaseY_;
		
	
		public LoGThreadX(final double [][] images, 
						  final double[] kernelFactX,
						  final double[] kernelBaseY,
						  final double[] kernelBaseZ,
						  final int width, 
						  final int height,
						  final int depth){
			this.images_   = images;
			this.kernelFactX_ = kernelFactX;
			this.kernelBaseY_ = kernelBaseY;
			this.kernelBaseZ_ = kernelBaseZ;
			this.width_  = width;
			this.height_ = height;
			this.depth_  = depth;	
		}

		@Override
		public void run() {
			// The output is allocated inside run, so getOutput returns null until the task has
			// run.
			this.output_   = new double[depth_][width_ * height_];
			
			for (int z=0; z<this.depth_; z++){
				// Each pass filters output_ in place, so the volume is first copied out of the
				// shared input.
				System.arraycopy(this.images_[z], 0, output_[z], 0, this.width_ * this.height_);
			}
			

			
			
			{
				// The line buffers are sized to one full line along z and reused for every (x, y).
				// Each line is read, convolved into voutZ and written back to the same place.
				double[] vinZ = new double[this.depth_];
				double[] voutZ = new double[this.depth_];

				for (int y = 0; y < this.height_; y++) {
					for (int x = 0; x < this.width_; x++) {
						ImageArrayUtils.getZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, vinZ);
						Convolver1D.convolve(vinZ, voutZ, this.kernelBaseZ_);
						ImageArrayUtils.putZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, voutZ);
					}
				}
			}

			{
				// Smooths each line along y, one per (x, z) pair, with buffers of height_ values.
				double[] vinY = new double[this.height_];
				double[] voutY = new double[this.height_];

				for (int x = 0; x < this.width_; x++) {
					for (int z = 0; z < this.depth_; z++) {
						ImageArrayUtils.getY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, vinY);
						Convolver1D.convolve(vinY, voutY, this.kernelBaseY_);
						ImageArrayUtils.putY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, voutY);
					}
				}
			}
			

			{
				// The last pass applies the derivative along x to every (y, z) row, producing this
				// axis's response.
				double[] vinX = new double[this.width_];
				double[] voutX = new double[this.width_];

				for (int z = 0; z < this.depth_; z++) {
					for (int y = 0; y < this.height_; y++) {
						ImageArrayUtils.getX(this.output_,this.width_, this.height_, this.depth_,0, y, z, vinX);
						Convolver1D.convolve(vinX, voutX, this.kernelFactX_);
						ImageArrayUtils.putX(this.output_,this.width_, this.height_, this.depth_,0, y, z, voutX);
					}
				}
				
			}

		}

		public double[][] getOutput() {
			return this.output_;
		}
	}
	
	/**
	 * Same three passes as the X worker, but the derivative kernel is used on the y lines and
	 * Gaussian smoothing on z and x.
	 */
	private class LoGThreadY implements Runnable{

		private final double[][] images_;
		private double[][] output_;

		private final int width_;
		private final int height_;
		private final int depth_;
		
		private final double[] kernelFactY_;
		private final double[] kernelBaseX_;
		private final double[] kernelBaseZ_;
		
	
		public LoGThreadY(final double [][] images, 
						  final double[] kernelBaseX,
						  final double[] kernelFactY,
						  final double[] kernelBaseZ,
						  final int width, 
						  final int height,
						  final int depth){
			this.images_   = images;
			this.kernelBaseX_ = kernelBaseX;
			this.kernelFactY_ = kernelFactY;
			this.kernelBaseZ_ = kernelBaseZ;

			
			this.width_  = width;
			this.height_ = height;
			this.depth_  = depth;	
		}

		@Override
		public void run() {
			this.output_   = new double[depth_][width_ * height_];
			
			for (int z=0; z<this.depth_; z++){
				System.arraycopy(this.images_[z], 0, output_[z], 0, this.width_ * this.height_);
			}
			

			
			
			{
				double[] vinZ = new double[this.depth_];
				double[] voutZ = new double[this.depth_];

				for (int y = 0; y < this.height_; y++) {
					for (int x = 0; x < this.width_; x++) {
						ImageArrayUtils.getZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, vinZ);
						Convolver1D.convolve(vinZ, voutZ, this.kernelBaseZ_);
						ImageArrayUtils.putZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, voutZ);
					}
				}
			}

			{
				double[] vinY = new double[this.height_];
				double[] voutY = new double[this.height_];

				for (int x = 0; x < this.width_; x++) {
					for (int z = 0; z < this.depth_; z++) {
						ImageArrayUtils.getY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, vinY);
						Convolver1D.convolve(vinY, voutY, this.kernelFactY_);
						ImageArrayUtils.putY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, voutY);
					}
				}
			}
			

			{
				double[] vinX = new double[this.width_];
				double[] voutX = new double[this.width_];

				for (int z = 0; z < this.depth_; z++) {
					for (int y = 0; y < this.height_; y++) {
						ImageArrayUtils.getX(this.output_,this.width_, this.height_, this.depth_,0, y, z, vinX);
						Convolver1D.convolve(vinX, voutX, this.kernelBaseX_);
						ImageArrayUtils.putX(this.output_,this.width_, this.height_, this.depth_,0, y, z, voutX);
					}
				}
				
			}

		}

		public double[][] getOutput() {
			return this.output_;
		}
	}

	/**
	 * Same three passes, with the derivative applied in the first pass along z and smoothing along
	 * y and x.
	 */
	private class LoGThreadZ implements Runnable{

		private final double[][] images_;
		private double[][] output_;

		private final int width_;
		private final int height_;
		private final int depth_;
		
		private final double[] kernelFactZ_;
		private final double[] kernelBaseY_;
		private final double[] kernelBaseX_;
		
	
		/**
		 * The kernel parameters come in X, Y, Z order, and only the last one is the derivative
		 * kernel, which matches the call in filter.
		 */
		public LoGThreadZ(final double [][] images, 
						  final double[] kernelBaseX,
						  final double[] kernelBaseY,
						  final double[] kernelFactZ,
						  final int width, 
						  final int height,
						  final int depth){
			this.images_   = images;

			this.kernelBaseX_ = kernelBaseX;
			this.kernelBaseY_ = kernelBaseY;
			this.kernelFactZ_ = kernelFactZ;
			
			this.width_  = width;
			this.height_ = height;
			this.depth_  = depth;	
		}

		@Override
		public void run() {
			this.output_   = new double[depth_][width_ * height_];
			
			for (int z=0; z<this.depth_; z++){
				System.arraycopy(this.images_[z], 0, output_[z], 0, this.width_ * this.height_);
			}

			
			
			{
				double[] vin = new double[this.depth_];
				double[] vout = new double[this.depth_];

				for (int y = 0; y < this.height_; y++) {
					for (int x = 0; x < this.width_; x++) {
						ImageArrayUtils.getZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, vin);
						Convolver1D.convolve(vin, vout, this.kernelFactZ_);
						ImageArrayUtils.putZ(this.output_,this.width_, this.height_, this.depth_,x, y, 0, vout);
					}
				}
			}

			{
				double[] vin = new double[this.height_];
				double[] vout = new double[this.height_];

				for (int x = 0; x < this.width_; x++) {
					for (int z = 0; z < this.depth_; z++) {
						ImageArrayUtils.getY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, vin);
						Convolver1D.convolve(vin, vout, this.kernelBaseY_);
						ImageArrayUtils.putY(this.output_,this.width_, this.height_, this.depth_,x, 0, z, vout);
					}
				}
			}
			

			{
				double[] vin = new double[this.width_];
				double[] vout = new double[this.width_];

				for (int z = 0; z < this.depth_; z++) {
					for (int y = 0; y < this.height_; y++) {
						ImageArrayUtils.getX(this.output_,this.width_, this.height_, this.depth_,0, y, z, vin);
						Convolver1D.convolve(vin, vout, this.kernelBaseX_);
						ImageArrayUtils.putX(this.output_,this.width_, this.height_, this.depth_,0, y, z, vout);
					}
				}
				
			}

		}

		public double[][] getOutput() {
			return this.output_;
		}
	}
}
