// Stand-in for the outside library BIG snake utils (plugins.big.bigsnakeutils), written from this
// project's callers: the 1D convolution of the separable LoG and gradient filters.
package plugins.big.bigsnakeutils.process.process1D;

/**
 * Convolution of a 1D signal with a centred kernel of odd length, the signal being extended by
 * mirror symmetry about its first and last samples (in[-k] = in[k], in[n-1+k] = in[n-1-k]).
 */
public class Convolver1D
{
	/**
	 * Writes into out the convolution of in with kernel, out[i] = sum over k of
	 * kernel[k] in[i - (k - kernel.length/2)]. A signal of length 1 is extended by its only sample.
	 * 
	 * @param in Input signal.
	 * @param out Output signal, as long as in.
	 * @param kernel Kernel of odd length, centred on its middle tap.
	 */
	public static void convolve(double[] in, double[] out, double[] kernel)
	{
		final int n = in.length;
		final int half = kernel.length / 2;
		for(int i = 0; i < n; i++)
		{
			double sum = 0.0;
			for(int k = 0; k < kernel.length; k++)
			{
				sum += kernel[k] * in[mirror(i - (k - half), n)];
			}
			out[i] = sum;
		}
	}

	/**
	 * Maps an index of the mirror-extended signal onto [0, n-1]; the extension has period 2n-2.
	 */
	private static int mirror(int index, int n)
	{
		if(n == 1)
		{
			return 0;
		}
		final int period = 2 * n - 2;
		int i = index % period;
		if(i < 0)
		{
			i += period;
		}
		return (i < n) ? i : period - i;
	}
}
