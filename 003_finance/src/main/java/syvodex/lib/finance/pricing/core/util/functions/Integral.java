package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
 * This class integrates a Function over a given interval
 */

class Integral extends SurfaceImpl {

    protected Function f;
    private int timeSteps;

    public Integral(Function f, int timeSteps) {
        this.f = f;
        this.timeSteps = timeSteps;
    }

    public double getValueAt(double xx, double yy) throws NotDefinedException {
        return _chebyshevIntegral(f, timeSteps, xx, yy );
    }

/**
    Chebyshev coefficients of a one variable function over the interval [ap, bp].
    @see syvodex.lib.finance.pricing.util.functions.Surface
*/

static double[] _chCoefficients1(Function f, int order,
                            double ap,double bp)
						throws NotDefinedException{

    // Samples f at the order Chebyshev nodes mapped from [-1,1] onto [ap,bp].
    double[] fi = new double[order];
    double[] c = new double[order];
    double y,sumc,den;
    int j,k;

    double bma = 0.5*(bp-ap);
    double bpa = 0.5*(bp+ap);
    for (k=0;k<order;k++) {
	y=Math.cos(Math.PI*(k+0.5)/order);
	fi[k] =f.getValueAt((y*bma)+bpa);
    }
    den=2.0/order;


    for (j=0;j<order;j++) {
	sumc=0.0;
	for (k=0;k<order;k++)
	    sumc += fi[k]*Math.cos(Math.PI*j*(k+0.5)/order);
	// The coefficients are scaled by 2/order; c[0] is taken at half weight where the series is
	// evaluated.
	c[j]=den*sumc;
    }
return c.clone();
}

/**
    Chebyshev coefficients of the integral of a one variable function.
    @see syvodex.lib.finance.pricing.util.functions.Surface
*/

static double[] _chebyshevIntegratedCoefficients(Function f,
                                                        int order,
						double a,double b)
						throws NotDefinedException {

	double[] c = _chCoefficients1(f,order,a,b);
	double[] cint = new double[order+1];
	double sum=0.0;
	double factor=0.25*(b-a);
	double s=1.0;
	int j,order_less_1,order_less_2;

	// Integrated coefficients: cint[j] = (b-a)/4 * (c[j-1]-c[j+1]) / j; order must be at least 2
	// for the indexes below.
	for(j=1;j<order-1;j++) {
	    cint[j]=factor*(c[j-1]-c[j+1])/j;
	    sum += s*cint[j];
	    s = -s;
	}
	order_less_1=order-1;
	order_less_2=order-2;
	cint[order_less_1]=factor*c[order_less_2]/order_less_1;
	cint[order]=factor*c[order_less_1]/order;
    //Set up constant of integration.
	sum += s*cint[order_less_1];
	// Chooses the integration constant so that the integral is zero at the lower end a.
	cint[0]=2.0*sum;

return cint.clone();
}

static double aprox1(double a,double b,double[] cint,int order,double xx) {

    double d=0.0,dd=0.0,sv,y,y2;
    int j;

    // Maps xx from [a,b] onto [-1,1] before running the Clenshaw recurrence.
    y=(2.0*xx-a-b)/(b-a);
    y2=2.0*y;
    for(j=order;j>=1;j--) {
	sv=d;
	d=y2*d-dd+cint[j];
	dd=sv;
    }
return y*d-dd+0.5*cint[0];
}

/**
    Polynomial interpolation method for approximating the integral of a one variable function.

    @param order The order of the polynomial used in the integration.
*/
static double _chebyshevIntegral(Function f,
                                        int order,
                                        double xa,
                                        double xb) throws NotDefinedException {

 // An empty interval gives zero without sampling f.
 if(xa==xb) { return 0; }
 // Integral from xa to xb is the antiderivative at xb minus at xa; the interval mapping
 // already accounts for the orientation.
 return aprox1( xa,xb,_chebyshevIntegratedCoefficients(f,order,xa,xb), order,xb)-
 aprox1( xa,xb,_chebyshevIntegratedCoefficients(f,order,xa,xb), order,xa);
}

 }
