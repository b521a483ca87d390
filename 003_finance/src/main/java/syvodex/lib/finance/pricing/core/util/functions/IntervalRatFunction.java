package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
 * Interface defining the behaviour of a single dimension location dependent symbolic 
 * function define by Rat in N intervals.
 *
 * This represents basically a set of Rat. Functions given as a set of 
 * Rat in a rectangular region, it can be represented as a particular
 * case of IntervalFunction (1D in this case).
 * It should be used when computation of the function is required.
 * The internal representation can be a set of several functions, each defined
 * in a particular region of the space, or a single function needed only for
 * evaluation.
 * For 1-dimensional functions we do not calculate hypercube, but interval.
 */


interface IntervalRatFunction extends IntervalRat, Function {

    /**
     * Number of limit points.
     */
    public int getNLimitPoints();


    /**
     * Limit points for the rational function intervals.
     */
    public double[] getLimitPointsForFunction();


    /**
     * Get a particular limit point.
     */
    public double getLimitPoint(int Index)
                    throws BondsException;


    /**
     * Interval for the given point (ordered like Rat).
     */
    public int getIntervalForPoint(double x)
                    throws BondsException;


    /**
     * Get the Rat for the given interval.
     */
    public Rat getFunctionForInterval(int interval)
                    throws BondsException;

    /**
     * Get the Rat for the interval containing the point.
     */
    public Rat getFunctionForPoint(double x)
           throws BondsException;

}
