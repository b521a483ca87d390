package syvodex.lib.finance.pricing.trees;

/**
  * This class ports two functions spline() and splint() from Numerical Recipes
  * in C (Press and Teukolsky).  These functions construct and use
  * cubic splines for interpolation.  The arrays passed into and out of the
  * functions are indexed from 0 rather than from 1 as in the original
  * Numerical Recipes code (hence the original array from c[1] to c[n] is
  * now from c[0] to c[n-1]).
  * <P>
  * Note about natural splines:  The natural spline functions here set the second
  * derivative equal to zero at the boundaries.
*/

public class Interp {

    /**
       * <p>
       *
       * This algorithm is ported from the C algorithm from Numerical Recipes in C
       * (Press and Teukolsky).  Given arrays x and y of length n containing a
       * tabulated function, i.e,. y(i) = f(x(i)), with x(1) < x(2) <...< x(n), and
       * given values yp1 and ypn for the first derivative at the first and last
       * points, this algorithm returns an array y2 of length n which contains the
       * second derivatives.  If yp1 and/or ypn are greater than 9.9E29,
       * the routine will set the boundary condition(s) for a
       * natural spline, so the second derivative(s) will equal zero.
       * On any error an IllegalArgumentException is thrown.
       *
       * @param x Argument array.
       * @param y Function value array.
       * @param n Number of elements.
       * @param yp1 First derivative at the beginning of the interval.
       * @param ypn First derivative at the end of the interval.
       * @return Second derivatives of the interpolating spline.
    */

    static double[] spline(double[] x, double[] y, int n, double yp1, double ypn)
    {
	// u holds the decomposed right-hand side; both arrays have length n, so n must be at least 2
	// for x[1] and x[n-2] to exist.
	double[] u = new double[n];
	double[] y2 = new double[n];
        // Any exception, such as an index out of range for n below 2, is rethrown as an
        // IllegalArgumentException.
        try {
        double qn,sig,un,p;
	int    i, k;

	/* The lower boundary condition is set either to be "natural" or
	   else to have a specified first derivative. */

        if (yp1 > .99e30) {
            // Any yp1 above 0.99e30, including Double.POSITIVE_INFINITY, selects the natural
            // boundary with a zero second derivative.
            y2[0] = u[0] = 0.0;
        }
        else {
            y2[0]=-0.5;
            u[0]=(3.0/(x[1]-x[0]))*((y[1]-y[0])/(x[1]-x[0])-yp1);
        }
        /* This is the decomposition loop of the tridiagonal algorithm.
            y2 and u are used for temporary storage of the decomposed
            factors. */

        for (k = 1; k <=(n-2); k++)  {
            // sig is the relative position of x[k] between its neighbours; with x = 0, 1, 3 it is
            // 1/3.
            sig=(x[k]-x[k-1])/(x[k+1]-x[k-1]);
            p = sig * y2[k-1]+2.0;
            y2[k]=(sig-1.0)/p;
            u[k] = (y[k+1]-y[k])/(x[k+1]-x[k]) - (y[k]-y[k-1])/(x[k]-x[k-1]);
            // Equal neighbouring x values divide by zero here and give NaN or infinity, not an
            // exception.
            u[k] = (6.0 * u[k]/(x[k+1]-x[k-1])-sig*u[k-1])/p;
        }

        /* The upper boundary condition is set either to be "natural" or else
	to have a specified first derivative */
        if (ypn > .99e30)
            un=qn=0.0;
        else {
            qn=0.5;
            un=(3.0/(x[n-1]-x[n-2]))*(ypn-(y[n-1]-y[n-2])/(x[n-1]-x[n-2]));
        }
        // With qn = un = 0 this gives y2[n-1] = 0, the natural upper boundary.
        y2[n-1]=(un-qn*u[n-2])/(qn*y2[n-2]+1.0);

        /* This is the backsubstitution loop of the tridiagonal algorithm. */

        for (k=n-2; k >= 0; k--)
            y2[k]=y2[k]*y2[k+1]+u[k];

        } catch(Exception e) {
            throw new IllegalArgumentException("Bad input to routine spline", e);
        }
	 // y2 is returned only when the try block completes.
	 return y2;
    }



   /**
   * Given the arrays xa[] and ya[], which tabulate a function (must be
   * monotonic in xa[i]), of length n, and given the array y2a[] which is the
   * output from spline() above (spline() should be called first to obtain y2a),
   * splint returns a cubic-spline interpolated value for x.
   * <p> This algorithm is ported from the C algorithm from Numerical Recipes in C
   * (Press and Teukolsky).
   * <p>
   * On any error an IllegalArgumentException is thrown.
   *
   * @param xa  Argument array.
   * @param ya  Function value array.
   * @param y2a  Second derivative array.
   * @param n Number of elements.
   * @param x Value to be interpolated.
   * @return Interpolated value at x.
   */

  static double splint(double[] xa, double[] ya, double[] y2a, int n, double x)
    {
	double h;
	// Set only when evaluation completes; every failure throws instead.
	double y = 0.0;
        try {
	int    khi, klo, k;
	double a,b;
      /* Find the right place in the table by means of a bisection. */

	klo=0;
	// Bisection keeps xa[klo] <= x < xa[khi]; x outside the table uses the end interval, so the
	// cubic is extrapolated.
	khi=n-1;
	while (khi-klo > 1)
        {
	    k=(khi+klo) >> 1;

            if (xa[k] > x)
                khi=k;
            else
                klo=k;
        }

        /* klo and khi now bracket the input value of x. */

        h = xa[khi] - xa[klo];

        // Duplicate adjacent xa values would divide by zero; the thrown exception is caught below
        // and rethrown as an IllegalArgumentException.
        if (h == 0.0)
            throw new Exception(
		"Internal error: Bad xa input to routine splint. The xa's must be distinct");

        /* Cubic spline polynomial is now evaluated. */

        a = (xa[khi] - x)/h;
        // a + b = 1, so at x = xa[klo] the result is ya[klo] and at x = xa[khi] it is ya[khi].
        b = (x - xa[klo])/h;
        y = a*ya[klo] + b*ya[khi] + ((a*a*a-a)*y2a[klo] + (b*b*b-b)*y2a[khi])* (h*h)/6.0;


    } catch ( Exception e ) {
        throw new IllegalArgumentException(e.getMessage(), e);
    }

	return y;
    }

}
