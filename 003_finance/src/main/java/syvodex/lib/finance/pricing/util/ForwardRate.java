package syvodex.lib.finance.pricing.util;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.Interp;
import syvodex.lib.finance.pricing.core.util.Util;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.core.util.functions.IntervalRatFunctionImpl;
import syvodex.lib.finance.pricing.core.util.functions.Mon;
import syvodex.lib.finance.pricing.core.util.functions.MonImpl;
import syvodex.lib.finance.pricing.core.util.functions.Pol;
import syvodex.lib.finance.pricing.core.util.functions.Rat;

/**
 * <p/>
 * This class represents the forward rate in continuous compounding as function
 * of time.  The interpolation type can be constant, linear or spline.
 * <p/>
 * In order to perform calculations, all rates and zero-coupon bond prices
 * should be converted to this class.  Once this is done, the calculations are
 * performed in a type-independent manner.
 * <p/>
 * <p/>
 * IMPLEMENTATION DETAILS: The function is defined on the interval from the
 * current moment t0 up to the last maturity used for interpolation; the
 * interval limits are the maturities of the table.
 */

public class ForwardRate extends IntervalRatFunctionImpl
{

    /**
     * Number of maturities used; f has kMax + 1 entries and functions has kMax.
     */
    private int	   kMax; // points used for interpolation
    private double[] zcbMaturities;  // maturities

    private double[]	f;  // forward rate
    private double[]	f_interp;  // derivatives table for spline
    private double[]	f_linear;  // node values for linear

    private int       interpolationType;

    public double	t0;     // t0 - current moment of time

    public static final int CONSTANT 	= 0;
    public static final int LINEAR      = 1;
    public static final int SPLINE      = 2;

    private Pol[]       functions;
    // setting consistent to false will cause recalculations of functions
    // on next getFunction(s) request
    private boolean     consistent;


    /**
     * Constructs ForwardRate by copying another ForwardRate
     *
     * @param arg - source ForwardRate, from which this value to be constructed
     */
    public ForwardRate(ForwardRate arg) throws BondsException
	{
	    // The limit points and functions come from the source before the field copies below.
	    super(arg.getLimitPointsForFunction(), arg.getFunctions());
	    kMax = arg.kMax;
	    t0 = arg.t0;
	    interpolationType = arg.interpolationType;
	    if (arg.zcbMaturities != null) {
		zcbMaturities = new double[arg.zcbMaturities.length];
		System.arraycopy(arg.zcbMaturities, 0, this.zcbMaturities, 0,
				 arg.zcbMaturities.length);
	    }
	    if (arg.f != null) {
		f = new double[arg.f.length];
		System.arraycopy(arg.f, 0, this.f, 0, arg.f.length);
	    }
	    if (arg.f_interp != null) {
		f_interp = new double[arg.f_interp.length];
		System.arraycopy(arg.f_interp, 0, this.f_interp, 0, arg.f_interp.length);
	    }
	    if (arg.f_linear != null) {
		f_linear = new double[arg.f_linear.length];
		System.arraycopy(arg.f_linear, 0, this.f_linear, 0, arg.f_linear.length);
	    }
	    // The functions are shared with the source, not recalculated
	    this.functions = new Pol[kMax];
	    for (int i = 0; i <= kMax - 1; i++) {
		// getFunction may recalculate the source first, so the shared Pol objects match its
		// current table.
		functions[i] = (Pol)arg.getFunction(i);
	    }
	    this.consistent = arg.consistent;
	}

   /**
    * Constructor.
    * <p/>
    *
    * @param forwardRates: the instantaneous forward rates in continuous
    * compounding.  If these rates are for ZCB or swaps, they must
    * be converted first using zcbToRates() (swaps via swapsToZCB()).
    * @param maturities: vector with maturities in years of the forward rates
    * @param nMaturities: number of maturities (points) to be used in the
    * interpolation; should be at least 1 and not more than maturities.length
    * @param interpolationType: CONSTANT (0), LINEAR (1) or SPLINE (2).
    * @param t0: the current moment represented as number of years.
    * <p/>
    * The moment t0 is the start of the first interval, but it does not
    * appear in the maturities table.
    */

    public ForwardRate(double[] forwardRates, double[] maturities,
		       int nMaturities,  int interpolationType, double t0) throws BondsException
	{
	    // Limit points and functions are only set at the end, after recalculateFunctions builds
	    // them.
	    super(null, null);
	    kMax = nMaturities;
	    if (kMax < 1) {
		throw new InvalidParametersException("ForwardRate.ForwardRate(): Need at least one point for interpolation");
	    }
	    if (forwardRates == null) {
		throw new InvalidParametersException("Parameter forwardRates cannot be null");
	    }
	    if (maturities == null) {
		throw new InvalidParametersException("Parameter maturities cannot be null");
	    }
	    // maturities is stored by reference and its length may exceed kMax; only the first kMax
	    // entries are used for intervals.
	    if (nMaturities > maturities.length) {
		throw new InvalidParametersException(
			"The maturities vector contains less values than nMaturities; maturities.length = " +
			maturities.length + "; nMaturities = " + nMaturities);
	    }

	    // the last rate is repeated as an extra interpolation point
	    f = new double[kMax + 1];
	    for (int i = 0; i <= kMax - 1; i++) {
		f[i] = forwardRates[i];
	    }
	    // Repeating the last rate gives the spline and linear code a value at index kMax; for
	    // rates {0.03, 0.04} f is {0.03, 0.04, 0.04}.
	    f[kMax] = forwardRates[kMax - 1];
	    zcbMaturities = maturities;
	    this.t0 = t0;

	    if (interpolationType != CONSTANT && interpolationType != LINEAR && interpolationType != SPLINE) {
		throw new InvalidParametersException(
			"Parameter interpolationType must be either CONSTANT (0), LINEAR (1) or SPLINE (2); the actual value is " +
			interpolationType);
	    }
	    this.interpolationType = interpolationType;

	    // The kMax - 1 interior boundaries between the kMax intervals; the last maturity is not
	    // included.
	    double[] limitPoints = new double[kMax - 1];
	    for (int i = 0; i <= kMax - 2; i++) {
		limitPoints[i] = maturities[i];
	    }
	    recalculateFunctions();
	    setLimitPoints(limitPoints);
	    setFunctions(functions);
	}

    /**
       * <p>
       * This function converts a table of zero-coupon bond prices to forward
       * _rates.
       * </p>
       *
       * @param zcbPrices Array of zero-coupon bond prices.
       * @param zcbMaturities Array of time in years up to the maturity of each respective bond.
       * @param t0 Current moment in time.
       * @see ForwardRate#ratesToZCB ForwardRate.ratesToZCB
       * @see ForwardRate#swapsToZCB ForwardRate.swapsToZCB
       */

    public static double[] zcbToRates(double[] zcbPrices, double[] zcbMaturities, double t0) throws
	InvalidParametersException
	{
	    if (zcbPrices == null) {
		throw new InvalidParametersException("Parameter zcbPrices cannot be null");
	    }
	    if (zcbMaturities == null) {
		throw new InvalidParametersException("Parameter zcbMaturities cannot be null");
	    }

	    int i;
	    int p = zcbMaturities.length;

	    double[] tmpLogPrices = new double[p];
	    double[] forwardRates = new double[p];

	    for (i = 0; i <= p - 1; i++) {
		// Prices must be positive; a zero price gives an infinite rate and a negative one NaN.
		tmpLogPrices[i] = Math.log(zcbPrices[i]);
		if (i == 0) {
		    // The first rate runs from t0, later ones between consecutive maturities; a price of
		    // exp(-0.05) at 1 year with t0 = 0 gives 0.05.
		    forwardRates[i] = - tmpLogPrices[0] / (zcbMaturities[0] - t0);
		} else {
		    forwardRates[i] = - (tmpLogPrices[i] - tmpLogPrices[i - 1]) /
			(zcbMaturities[i] - zcbMaturities[i-1]);
		}
	    }
	    return forwardRates;
	}

    /**
     *
     * <p>
     * This function converts a table of forward rates to zero-coupon bond
     * prices.
     * </p>
     *
     * @param forwardRates Array of forward rates.
     * @param maturities Array of time in years up to respective maturity.
     * @param n Length of the arrays.
     * @param t0 Current moment in time.
     * @see ForwardRate#zcbToRates ForwardRate.zcbToRates
     * @see ForwardRate#swapsToZCB ForwardRate.swapsToZCB
     */

    public static double[] ratesToZCB(double[] forwardRates, double[] maturities, int n, double t0) 
	throws InvalidParametersException {
	    if (forwardRates == null) {
		throw new InvalidParametersException("Parameter forwardRates cannot be null");
	    }
	    if (maturities == null) {
		throw new InvalidParametersException("Parameter maturities cannot be null");
	    }

	    // n must not exceed either array length; this is the inverse of zcbToRates.
	    double zcb[] = new double[n];
	    int j;

	    for (j = 0; j <= n - 1; j++) {
		if (j == 0) {
		    zcb[0] = Math.exp( - forwardRates[0] * (maturities[0] - t0));
		}
		else {
		    // Each price discounts the previous one over its own interval, so prices multiply
		    // along the table.
		    zcb[j] = zcb[j - 1] * Math.exp( - forwardRates[j] * (maturities[j] - maturities[j-1]));
		}
	    }
	    return zcb;
	} 

    /**
     *
     * <p>
     * Converts a table of swap rates to zero coupon bond prices
     * </p>
     *
     * @param swapRates Array swap rates.
     * 
     * @see ForwardRate#zcbToRates ForwardRate.zcbToRates
     * @see ForwardRate#ratesToZCB ForwardRate.ratesToZCB
     */


    public static double[] swapsToZCB(double[] swapRates) throws InvalidParametersException 
    {
	if (swapRates == null) {
	    throw new InvalidParametersException("Parameter swapRates cannot be null");
	}

	double zcb[] = new double[swapRates.length];
	double stemp = 0;
	int i = 0;
	// Overwritten in the first loop pass, which gives the same value because stemp is 0.
	zcb[0] = 1.0 / ( 1 + swapRates[0]);

	for (i = 0; i <= swapRates.length - 1; i++) {
	    // Each price is set so the sum of earlier prices plus the new coupon-weighted price
	    // reaches par; for rates {0.05, 0.05} prices are 1/1.05 and (1 - 0.05/1.05)/1.05.
	    zcb[i] = (1 - swapRates[i] * stemp) / (1 + swapRates[i]);
	    stemp += zcb[i];
	}
	return zcb;
    } 

    /**
     * <p>
     * Returns the forward rate at the given interpolation point.
     * </p>
     *
     * @param index Index of the interpolation point.
     * @return Value of the forward rate.
     * @see ForwardRate#getMaturity ForwardRate.getMaturity
     * @see ForwardRate#translateRate ForwardRate.translateRate
     */

    public double getInterpolationPoint(int index) {
	return f[index]; 
    } 


    /**
     *
     * <p>
     * Sets the instantaneous rate.</p>
     *
     *@param index Index of the interpolation point.
     *@param value The new rate.
     */

    public void setInterpolationPoint(int index, double value) {
	// Marks the compiled functions stale so the next getFunction(s) rebuilds them.
	consistent = false;
	f[index] = value;
    }

    public void setInterpolationType(int type) {
	if (interpolationType != type) {
	    consistent = false;
	    // Any int is accepted here, unlike the constructor, which rejects unknown types.
	    interpolationType = type;
	}
    }

    public double[] getInterpolationPoints() {
	// Returns the internal array; writing to it changes rates without clearing consistent.
	return f;
    } 

    public int getNInterpolationPoints() {
	return kMax;
    }

    public int getInterpolationType() {
	return interpolationType;
    }


    /**
     *
     * <p>
     * Returns the maturities of the forward rate.</p>
     * 
     *@return double[] The maturity points.
     *@see ForwardRate#getMaturity ForwardRate.getMaturity
     *@see ForwardRate#translateRate ForwardRate.translateRate
     */

    public double[] getMaturities() {
	return zcbMaturities;
    }

    public double getMaturity(int index) {
	return zcbMaturities[index];
    }


    /**
     *
     *<p>
     * This method finds the index of the maturity on the forward rate which comes 
     * just before the specified time index.</p>
     *
     *@param t The maturity specified.
     *@return int The index value of the maturity which precedes the time specified.
     *@see ForwardRate#getMaturity ForwardRate.getMaturity
     *@see ForwardRate#translateRate ForwardRate.translateRate
     */

    public int getIntervalForPoint(double t) throws  BondsException
	{
	    // Valid times run from t0 through the last used maturity, inclusive.
	    if (t > zcbMaturities[kMax - 1]) {
		throw new NotDefinedException(
			"Function not defined for maturities greater than " +
			zcbMaturities[kMax - 1] + "; x = " + t);
	    }

	    if (t < t0) {
		throw new NotDefinedException(
			"Function not defined for maturities less than current time t0 = " +
			t0 + "; x = " + t);
	    }

	    return super.getIntervalForPoint(t);
	}

    /** <p>
     *  Integrates the forward rate between two moments; only the
     *  CONSTANT interpolation type is supported.</p>
     *
     * @param t1 One bound of the integration interval, in years.
     * @param t2 The other bound of the integration interval, in years.
     * @return double The integral of the interpolated forward rate
     * from t1 to t2 (negative if t1 > t2).
     * @see ForwardRate#getMaturity ForwardRate.getMaturity
     * @see ForwardRate#translateRate ForwardRate.translateRate
     */ 

    public double getIntegral(double t1, double t2) throws NotDefinedException {

	double sum = 0;
	if (interpolationType != CONSTANT) {
	    throw new NotDefinedException(
			    "ForwardRate.getIntegral(): integration is implemented only for CONSTANT aproximation; type = "+
			    interpolationType);
	}

	double sign;
	// Bounds are swapped so the integral runs forward and the sign flips the result.
	if (t1 < t2) {
	    sign = +1.0;
	} else if (t1 == t2) {
	    return 0.0;
	} else {
	    sign = -1.0;
	    double tmp = t1;
	    t1 = t2;
	    t2 = tmp;
	}

	// t1 must lie below the last maturity; t2 may equal it.
	if (t1 >= zcbMaturities[kMax -1] ||
	    t2 >  zcbMaturities[kMax -1]) {
	    throw new NotDefinedException(
			    "Function not defined for maturities greater than " +
			    zcbMaturities[kMax - 1] + "; T1 = " + t1 + " T2 = " + t2);
	}

	int m;
	// m becomes the first maturity strictly after t1, the interval holding t1.
	for (m = 0; m <= zcbMaturities.length - 1; m++)
	    if (t1 < zcbMaturities[m])
		break;

        // Subtracts the part of t1's interval before t1; the loop below adds that whole interval.
        sum -= f[m] * (t1 - (m > 0 ? zcbMaturities[m-1] : t0));

	// Adds each whole interval, from t1's on, that ends at or before t2; m then points at the
	// interval containing t2.
	for (; m <= zcbMaturities.length - 1; m++)
	    if (t2 >= zcbMaturities[m])
	    {
		if(m>0)
		    sum += f[m] * (zcbMaturities[m] - zcbMaturities[m-1]);
		else
			sum += f[m] * (zcbMaturities[m] - t0);
	    }
	    else
		break;

	// Adds the part of t2's interval up to t2. When t2 is the last maturity m can run past the
	// table, so this is skipped.
	if (t2 != zcbMaturities[kMax -1])
	    sum += f[m] * (t2 - (m > 0 ? zcbMaturities[m-1] : t0));

	return sign * sum;
    }

    /**
     * 
     * <p>
     * Translates forward rate to a new t0.
     * </p>
     *
     * @param t (double) The new current moment in years.
     * @return (ForwardRate) The forward rate starting at time t.
     * @see ForwardRate#getMaturity ForwardRate.getMaturity
     */
    public ForwardRate translateRate(double t )
	throws BondsException
	{
	    // m is the interval containing t; the rates and maturities from m onward form the new
	    // table.
	    int m = getIntervalForPoint(t);
	    int newMax = kMax - m;

	    double[] fNew = new double[newMax];
	    double[] tNew = new double[newMax];
	    for (int j = 0; j <= newMax - 1; j++) {
		fNew[j] = f[j + m];
		tNew[j] = zcbMaturities[j + m];
	    }
	    // The new table starts its first interval at t with the rate of the interval containing
	    // it.
	    return new ForwardRate(fNew, tNew, newMax, interpolationType, t);
	}

    /**
     *
     * @return a string representing forward rate
     */
    public String toString()
	{
	    String s;
	    int    i;

	    s = "[t0 = " + Util.convertDouble(t0, 3) + "; (";
	    // Lists every used point; the extra repeated rate at index kMax is not shown.
	    for (i = 0; i <= kMax - 2; i++)
		{
		    s += "[t = " + Util.convertDouble(zcbMaturities[i], 3) + "; rate = " +
			Util.convertDouble(f[i], 5) + "], ";
		}
	    s += "[t = " + Util.convertDouble(zcbMaturities[kMax - 1], 3) + "; rate = " +
		Util.convertDouble(f[kMax - 1], 5) + "])";
	    s += "; interpolationType = " + interpolationType + "]";
	    return s;
	}

    private void recalculateFunctions() throws BondsException
	{
	    functions = new Pol[kMax];

	    // tt puts t0 before the maturities, so interval i runs from tt[i] to tt[i+1].
	    double[] tt = new double[kMax + 1];
	    tt[0] = t0;
	    for (int i = 1; i <= kMax; i++)
		tt[i] = zcbMaturities[i-1];

	    if (interpolationType == SPLINE)
		{
		    // Spline over all kMax + 1 points with zero end derivatives, since both are
		    // below 0.99e30.
		    f_interp = Interp.spline(tt, f, kMax + 1, 0., 0.);
		    // Compile spline function
		    for (int i = 0; i <= kMax - 1; i++)
			{
			    // Together with the next line forms A(t) = (tt[i+1] - t)/h, the weight of the left
			    // node; B = 1 - A.
			    ConstFImpl c =
				new ConstFImpl(tt[i + 1] / (tt[i + 1] - tt[i]), 1);

			    Pol A = (Pol) new MonImpl(-1.0 / (tt[i + 1] - tt[i]), new int[]{1}).add(c);

			    Pol B = (Pol)(new ConstFImpl(1, 1)).sub(A);

			    Pol termA = (Pol)A.mul(A);
			    termA = (Pol)termA.mul(A);
			    termA = (Pol)termA.sub(A);

			    // The h squared over six factor from the cubic spline formula.
			    ConstFImpl cf = new ConstFImpl((tt[i + 1] - tt[i])*(tt[i + 1] - tt[i])/6., 1);
			    termA = (Pol)termA.mul(cf);

			    Pol termB = (Pol)(B.mul(B));
			    termB = (Pol)(termB.mul(B));
			    termB = (Pol)(termB.sub(B));
			    termB = (Pol)(termB.mul(cf));

			    ConstFImpl ccf1 = new ConstFImpl(f[i], 1);
			    ConstFImpl ccf2 = new ConstFImpl(f[i + 1], 1);
			    ConstFImpl ccf3 = new ConstFImpl(f_interp[i], 1);
			    ConstFImpl ccf4 = new ConstFImpl(f_interp[i + 1], 1);

			    functions[i] = (Pol)(A.mul(ccf1));
			    functions[i] = (Pol)(functions[i].add(B.mul(ccf2)));
			    functions[i] = (Pol)(functions[i].add(termA.mul(ccf3)));
			    functions[i] = (Pol)(functions[i].add(termB.mul(ccf4)));
			}
		}

	    if (interpolationType == LINEAR)
		{
		    f_linear = new double[kMax];

		    f_linear[0] = f[0];
		    for (int i = 1; i <= kMax - 1; i++)
			f_linear[i] = 2 * f[i] - f_linear[i - 1];

		    // The first interval is held flat at f[0].
		    functions[0] = new ConstFImpl(f_linear[0], 1);

		    for (int i = 1; i <= kMax -1; i++)
			{
			    // c0 + c1 t is the line through (tt[i], f_linear[i-1]) and (tt[i+1], f_linear[i]).
			    double c0 = (tt[i + 1] * f_linear[i - 1] - tt[i] * f_linear[i]) / (tt[i + 1] - tt[i]);
			    double c1 = (f_linear[i] - f_linear[i - 1]) / (tt[i + 1] - tt[i]);

			    ConstFImpl cfc = new ConstFImpl(c0, 1);
			    Mon cfm = new MonImpl(c1, new int[]{1});
			    functions[i] = (Pol)(cfm.add(cfc));

			}
		}

	    if (interpolationType == CONSTANT)
		    for (int i = 0; i <= kMax - 1; i++)
			{
			        functions[i] = new ConstFImpl(f[i], 1);
			}
	    // Set after all functions are built so a throw above leaves the stale flag unchanged.
	    consistent = true;
	}

    public Rat[] getFunctions() throws BondsException
    {
	// Rebuilds lazily after a rate or type change; the returned array is the internal one.
	if (!consistent) recalculateFunctions();
	return functions;
    }

    public Rat getFunction(int index) throws BondsException
    {
	if (!consistent) recalculateFunctions();
	return functions[index];
    }
}
