// Stand-in for the outside library BIG snake utils (plugins.big.bigsnakeutils), written from this
// project's callers: basis functions of the snakes.
package plugins.big.bigsnakeutils.process.process1D;

/**
 * Basis types of the snakes, their supports, and the autocorrelation of the exponential B-spline of
 * order 3 (roots 0, i alpha, -i alpha) that gives the signed area of a closed curve from its
 * coefficients.
 */
public class BSplineBasis
{
	public enum BSplineBasisType
	{
		ESPLINE3, DESLAURIERSDUBUC
	}

	/** Support of the exponential B-spline of order 3. */
	public static final int ESPLINE3SUPPORT = 3;
	/** Support of the quadratic B-spline. */
	public static final int QUADRATICBSPLINESUPPORT = 3;

	private static final int SAMPLES_PER_UNIT = 1000;

	/**
	 * Returns -integral of phi(t - l) phi'(t) dt, phi being the normalized exponential B-spline of
	 * order 3 with parameter alpha. With coefficients c_k = (x_k, y_k) of a closed curve, the sum
	 * over k and l of y_k x_l correlationESpline(k - l, alpha) is the curve's signed area
	 * (integral of x dy).
	 */
	public static double correlationESpline(double l, double alpha)
	{
		int n = ESPLINE3SUPPORT * SAMPLES_PER_UNIT;
		double h = 1.0 / SAMPLES_PER_UNIT;
		double sum = 0;
		// Simpson's rule over the support of phi'
		for(int i = 0; i <= n; i++)
		{
			double t = i * h;
			double w = (i == 0 || i == n) ? 1 : ((i % 2 == 1) ? 4 : 2);
			sum += w * ESpline3(t - l, alpha) * ESpline3Derivative(t, alpha);
		}
		return -sum * h / 3.0;
	}

	/** Normalized exponential B-spline of order 3, supported on [0, 3). */
	public static double ESpline3(double t, double alpha)
	{
		return (primitiveOfTriangle(t, alpha) - primitiveOfTriangle(t - 1, alpha)) / normalization(alpha);
	}

	/** Derivative of {@link #ESpline3(double, double)}. */
	public static double ESpline3Derivative(double t, double alpha)
	{
		return (triangle(t, alpha) - triangle(t - 1, alpha)) / normalization(alpha);
	}

	/** Convolution of the exponential boxes of parameters i alpha and -i alpha, on [0, 2). */
	private static double triangle(double t, double alpha)
	{
		if(t < 0 || t >= 2)
			return 0;
		return (t < 1) ? Math.sin(alpha * t) / alpha : Math.sin(alpha * (2 - t)) / alpha;
	}

	/** Integral of triangle from 0 to t. */
	private static double primitiveOfTriangle(double t, double alpha)
	{
		double a2 = alpha * alpha;
		if(t <= 0)
			return 0;
		if(t < 1)
			return (1 - Math.cos(alpha * t)) / a2;
		if(t < 2)
			return (1 - 2 * Math.cos(alpha) + Math.cos(alpha * (2 - t))) / a2;
		return normalization(alpha);
	}

	/** Integral of the triangle, so that the shifted splines sum to one. */
	private static double normalization(double alpha)
	{
		return (2 - 2 * Math.cos(alpha)) / (alpha * alpha);
	}
}
