package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.BondsException;

/**
* This object holds static methods that can be of wide use throughout the pricing library.
*/
public class Util {

/**
 * Converts the given double value into a String
 * @param value the value that the user wants to convert
 * @param precision the precision (number of decimal places) needed by the user
 * @return the string representation of the given double with the given precision
*/
	public static String convertDouble (double value, int precision) {

	  if (Double.isNaN(value))
	    return "NaN";

	  if (Double.isInfinite(value)) {
	    if (value > 0)
	      return "+Infinity";
	    else
	      return "-Infinity";
	  }


        // p is 10 to the power precision, so precision 2 gives p = 100 and 3.14159 becomes
        // rint(314.159)/100 = 3.14.
        long p = Math.round(Math.pow(10.0,precision));

        // Values smaller than one unit in the last kept place would round to zero, so they are
        // shown by order of magnitude instead.
        if (Math.abs(value) >= 1/(double)p ){
            return Double.toString(Math.rint(value * p)
            / (double)p);
        }
	else {

	    // Searches for the first power of ten not above |value|; 0.0004 at precision 2 gives
	    // "1E-4", and anything below 1E-15 prints "0".
	    for (int e = precision+1; e <= 15; e++) {
		if (Math.abs(value) >= Math.pow(10.0, -e)) {
		    if (value > 0d) {
		      return new StringBuffer().append("1E-").append(e).toString();
		    }
		    return new StringBuffer().append("-1E-").append(e).toString();
		}
	    }
	    return "0";
	}
    }

/**
 * Calculates the Cholesky decomposition of a square matrix, if the matrix is non
 * defined positive throws an exception, works on the upper diagonal of the matrix
 * @param a a squared (n,n) symmetric matrix
 * @param n the size of the matrix
 * @return the lower triangular factor of the decomposition, diagonal included
 * @exception BondsException
*/


static public double[][] cholesky(double a[][], int n ) throws BondsException  {


	double[][] l = new double[n][n];
	double[] p = new double[n];
	int i,j,k;
	double sum;

    // Works in place on a: the strict lower triangle of a is overwritten with the factor, and only
    // the upper triangle with the diagonal is read as input.
    for (i=0;i<n;i++)
    {
        for (j=i;j<n;j++)
        {
            sum= a[i][j];
            for (k=i-1;k>=0;k--)
            {
                sum -= a[i][k]*a[j][k];
            }
             if (i==j)
            {
                // A non-positive pivot means a is not positive definite, so the factor would need
                // the square root of a negative number.
                if (sum <=0.0) /* E' richiesto che a sia definita 		positiva */
                throw new BondsException("Error in Cholesky decomposition");

                p[i] = Math.sqrt(sum);
            }
            else {
                // Stores the off-diagonal factor below the diagonal of a, so later rows read it
                // back through a[i][k] and a[j][k].
                a[j][i] = sum/p[i];

	    }
        }
    }

	// Copies the factor into a fresh matrix with zeros above the diagonal, so l times its
	// transpose rebuilds a.
	for(i=0;i<n;i++) {
	    for(j=0;j<n;j++) {
		if (i==j) l[i][i] = p[i];
		else if (j<i) l[i][j] = a[i][j];
		else l[i][j] = 0.0;

	    }
	}

return l;
}

/**
 * Coefficients of the series used by gammln.
 */
static double cof[] = {76.18009172947146,-86.50532032941678,
24.01409824083091,-1.231739572450155,.1208650973866179e-2,.5395239384953e-5};

/**
 * Natural logarithm of the gamma function.
 */
static double gammln(double XX)
{
	double x,y,tmp,ser;
	int j;

	y=x=XX;
	tmp=x+5.5;
	tmp -= (x+0.5)*Math.log(tmp);
	ser = 1.000000000190015;
	// y is pre-incremented, so the terms divide by x+1 through x+6.
	for (j=0;j<=5;j++) ser += cof[j]/++y;
	return -tmp+Math.log(2.5066282746310007*ser/x);
}

/**
 * Incomplete gamma function P(a,x) evaluated by its series representation.
 */
static double gser(double a, double x) throws BondsException
{
	int n=100;
	double eps=6.0e-14;
	double gln, gamser;
	int i;
	double ap, sum, del;

	gln=gammln(a);
	// Zero gives P = 0 directly; a negative x is outside the domain.
	if (x <= 0.0) {
		if (x < 0.0)
		throw new BondsException("x less than 0 in routine gser");
		return 0.0;
		}
	ap=a;
	sum=1.0/a;
	del=sum;
	for (i=1;i<=n;i++) {
		++ap;
		del *= x/ap;
		sum += del;
		// Stops once the latest term no longer changes the sum at the relative tolerance eps.
		if (Math.abs(del) < Math.abs(sum)*eps) {
			gamser= sum * Math.exp(-x+a*Math.log(x)-(gln));
			return gamser;
	}
}
	// Reached only when 100 terms did not converge.
	throw new BondsException("a too large (a = "+ a + "), ITMAX too small (ITMAX = "+ n + " in routine gser");

}

/**
 * Incomplete gamma function Q(a,x) evaluated by its continued fraction representation.
 */
static double gcf(double a, double x) throws BondsException
{
	int ITMAX=100;
	double EPS=6.0e-14;
	int i;
	double an,b,c,d,del,h,gln;
	double FPMIN=1.0e-300;

	gln=gammln(a);
	b=x+1.0-a;
	// c starts at 1/FPMIN, and d and c are clamped to FPMIN, so no step divides by zero.
	c=1.0/FPMIN;
	d=1.0/b;
	h=d;
	for (i=1;i<=ITMAX;i++) {
		an = -i*(i-a);
		b += 2.0;
		d=an*d+b;
		if (Math.abs(d) < FPMIN) d=FPMIN;
		c=b+an/c;
		if (Math.abs(c) < FPMIN) c=FPMIN;
		d=1.0/d;
		del=d*c;
		h *= del;
		if (Math.abs(del-1.0) < EPS) break;
	}
	// i passes ITMAX only when the loop ran to the end without the break.
	if (i > ITMAX) throw new BondsException("a too large (a = "+ a + "), ITMAX too small (ITMAX = "+ ITMAX+ " in routine gcf");
	return Math.exp(-x+a*Math.log(x)-(gln))*h;
}

/**
 * Incomplete gamma function P(a,x).
 */
static double gammp(double a, double x) throws BondsException
{
	if (x < 0.0 || a <= 0.0) throw new BondsException("Invalid arguments in routine gammp; a = "+a+" x = "+x);

	// The series converges quickly below a+1 and the continued fraction above it, so each case
	// takes the faster one.
	if (x < (a+1.0)) {
		return gser(a,x);
	} else {
		return 1.0-gcf(a,x);
	}
}

/**
 * Incomplete gamma function Q(a,x) = 1 - P(a,x).
 */
static double gammq(double a, double x) throws BondsException
{
	if (x < 0.0 || a <= 0.0) throw new BondsException("Invalid arguments in routine gammp; a = "+a+" x = "+x);

	if (x < (a+1.0)) {
		return 1-gser(a,x);
	} else {
		return gcf(a,x);
	}
}

/**
 * Error function.
 */
static double erff(double x) throws BondsException
{
	// erf(x) = P(1/2, x^2), and the sign is restored for negative x because erf is odd.
	return x < 0.0 ? -gammp(0.5,x*x) : gammp(0.5,x*x);
}

/**
 * Complementary error function.
 */
static double erffc(double x) throws BondsException
	{
	// For negative x, erfc(x) = 1 + erf(|x|) = 1 + P(1/2, x^2).
	return x < 0.0 ? 1.0+gammp(0.5,x*x) : gammq(0.5,x*x);
	}

/**
 * Inverse error function.
 */
public static double inverseErff(double y) {

        double[] c={1,1,7,127,4369,34807,20036983,2280356863.,49020204823.,65967241200001.};
        double[] k={1,12,480,40320,5806080,182476800,398529331200.,167382319104000.,
                13007997370368000.,6.228229140932198E19};

        double sum=0;
        double p=1;

        double x=y;

        // Truncated Maclaurin series of the inverse error function: each term adds a power of pi,
        // and x gains y^2.
        for (int i=0;i<=c.length-1;i++) {

            double am=p*c[i];

            sum +=(am*x)/(k[i]);
            p*=Math.PI;
            x=x*y*y;
        }
        return (Math.sqrt(Math.PI)/2)*sum;
    }

}
