/*
 * Static numeric routines. gammln gives the log-gamma value that gser and gcf use to normalise the
 * incomplete gamma function, and gammp and gammq pick between those two by comparing x with a+1.
 * erff and erffc reduce the error function to gammp and gammq at a = 0.5, and inverseErff sums a
 * fixed series.
 */
package syvodex.lib.finance.options.exotic;

class Util {

    /**
     * Series coefficients that gammln adds in index order, 0 to 5.
     */
    static double cof[] = { 76.18009172947146, -86.50532032941678,
	    			    24.01409824083091, -1.231739572450155,
	    			    0.1208650973866179e-2, -0.5395239384953e-5};
    /***************************************************
     * Returns the natural logarithm of the gamma function.
     *
     * @param xx argument
     *
     */
    static double gammln(double xx) {

	double x,y,tmp,ser;
	int j;

	// y is pre-incremented inside the loop, so term j is cof[j]/(x+j+1).
	y = x = xx;
	tmp = x + 5.5;
	// tmp becomes (x+5.5) - (x+0.5)ln(x+5.5), so the return value is -(x+5.5) + (x+0.5)ln(x+5.5) +
	// ln(2.5066282746310007*ser/x).
	tmp -= (x + 0.5) * Math.log(tmp);
	ser = 1.000000000190015;

	for(j = 0; j <= 5; j++) ser += cof[j]/++y;
	return -tmp+Math.log(2.5066282746310007*ser/x);

    }

    /*******************************************************
     * Returns the regularized lower incomplete gamma function,
     * evaluated by its series representation.
     *
     * @param a argument
     * @param x argument
     *
     */
    static double gser(double a, double x) throws ExoticOptionsException {

	int n,ITMAX=100;
	double sum,del,ap;
	double eps=6.0e-14;
	double gln;

	gln = gammln(a);

	if (x <= 0.0) {

	    // Negative x throws; x equal to 0 returns exactly 0.
	    if (x < 0.0) throw new ExoticOptionsException("x less than 0 in routine gser");
	    return 0.0;
	}
	else {

	    ap=a;
	    del=sum=1.0/a;
	    for (n=1;n<=ITMAX;n++) {

		++ap;
		del *= x/ap;
		sum += del;
		// The loop stops once a term falls below 6e-14 of the running sum. If 100 terms never
		// reach that, the exception below is thrown.
		if (Math.abs(del) < Math.abs(sum)*eps) {

		    return sum*Math.exp(-x+a*Math.log(x)-(gln));
		}
	    }
	    throw new ExoticOptionsException("a too large (a = "  + a + "), ITMAX too small " +
			   		      "(ITMAX = " + ITMAX + " in routine gser");
	}
    }

    /***********************************************************
     * Returns the regularized upper incomplete gamma function,
     * evaluated by its continued fraction representation.
     *
     * @param a argument
     * @param x argument
     *
     */
    static double gcf(double a, double x) throws ExoticOptionsException {

	int i,ITMAX=100;
	double an,b,c,d,del,h;
	double gln;
	double eps=6.0e-14,FPMIN=1.0e-300;

	gln = gammln(a);

	b=x+1.0-a;
	// FPMIN keeps c and d away from zero, so the an/c and 1.0/d divisions never divide by zero.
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

	    if (Math.abs(del-1.0) < eps) break;
	}
	// i exceeds ITMAX only when all 100 steps ran without the break.
	if (i > ITMAX) throw new ExoticOptionsException("a too large (a = " + a + "), " +
				 		  "ITMAX too small (ITMAX = " + ITMAX + " in routine gcf");

	return Math.exp(-x+a*Math.log(x)-(gln))*h;

    }

    /*******************************************************
     * Returns the regularized lower incomplete gamma function P(a,x).
     *
     * @param a argument
     * @param x argument
     *
     */
    static double gammp(double a, double x) throws ExoticOptionsException {

	if (x < 0.0 || a <= 0.0) throw new ExoticOptionsException("Invalid arguments in routine gammp; " +
							"a = " + a + " x = " + x);
	// The series is used below a+1 and the continued fraction otherwise: a = 0.5 with x = 1 takes
	// gser, while x = 2 returns 1 - gcf.
	if (x < (a+1.0))
	    return gser(a,x);
	else {
	    return 1.0-gcf(a,x);
	}
    }

    /*******************************************************
     * Returns the regularized upper incomplete gamma function Q(a,x).
     *
     * @param a argument
     * @param x argument
     *
     */
    static double gammq(double a, double x) throws ExoticOptionsException {

	if (x < 0.0 || a <= 0.0) throw new ExoticOptionsException("Invalid arguments in routine gammp; " +
							"a = " + a + " x = " + x);
	// Same split as gammp, with the complement taken on the series side.
	if (x < (a+1.0)) {

	    return 1.0-gser(a,x);
	}
	else
	return gcf(a,x);
    }

    /************************************************
     * Returns the error function.
     *
     * @param x argument
     *
     */
    static double erff(double x) throws ExoticOptionsException {

	// Odd symmetry: erf(-x) = -erf(x), and erf(x) = P(0.5, x*x) for x >= 0.
	if(x < 0.0) { return -gammp(0.5,x*x); }
	else { return gammp(0.5,x*x); }
    }

    /***************************************************
     * Returns the complementary error function.
     *
     * @param x argument
     *
     */
    static double erffc(double x) throws ExoticOptionsException {

	// For negative x, erfc(x) = 1 + erf(|x|), which equals 1 + P(0.5, x*x).
	if(x < 0.0) { return 1.0 + gammp(0.5,x*x); }
	else { return gammq(0.5,x*x); }
    }



    /***************************************************
     * Returns the inverse error function.
     *
     * @param x argument
     *
     */
    static double inverseErff(double x) {

	double[] numerators = { 1.,1.,7.,127.,4369.,34807.,20036983.,2280356863.,
				    49020204823.,65967241200001. };

	double[] denominators = { 1.,12.,480.,40320.,5806080.,182476800.,398529331200.,167382319104000.,
				    13007997370368000.,6.228229140932198e19 };

	double sum=0.;
	double factor=1.;
	double power=x;

	// Term k is numerators[k]/denominators[k] times pi^k times x^(2k+1). factor and power carry
	// pi^k and x^(2k+1) from one step to the next, and only ten terms are summed.
	for( int k=0; k <= 9; k++ ) {

	    sum = sum + numerators[k]*factor*power/denominators[k];
	    factor = factor*Math.PI;
	    power = power*x*x;
	}

	// The sum is scaled by sqrt(pi)/2, so x = 0 returns 0.
	return (Math.sqrt(Math.PI)/2)*sum;

    }




}
