package syvodex.lib.finance.pricing.core.util.functions;

import java.util.SortedSet;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Interface defining the behaviour of a location dependent symbolic function
 * defined by Rat in N intervals.
 *
 * The function is defined as a set of Rat given in a rectangular region 
 * (overkill for N>1, we simply calculate the hypercube containing the point
 * and pic the Rat for it).
 * 
 */

public interface IntervalRat extends MultidimKOrderDiffF, Symbolic {

    /**
     * Number of limit points in interval direction.
     */
    public int getNLimitPoints(int dimension);

    /**
     * Number of intervals in one direction.
     */
    public int getNIntervals(int dimension);

    /**
     * Total Number of intervals.
     */
    public int getTotalIntervals();


    /**
     * Limit points for the Rat function intervals.
     */
    public SortedSet[] getLimitPoints();

	/**
	 * Get a particular limit point.
	 */
	public double getLimitPoint(int dimension, int Index)
					throws BondsException;

    /**
     * Rat for the different intervals in the space.
     * The returned array is just indicative, to get the
     * Rat of a particular interval use getFunctionForInterval.
     */
    public Rat[] getFunctions() throws BondsException;

    /**
     * Rat for the interval identified by the given number
     * The ordering is just indicative, to get the
     * Rat of a particular interval use getFunctionForInterval.
     */
    public Rat getFunction(int index)
                    throws BondsException;

    /**
     * Interval for the given point (ordered like Rat).
     */
    public int[] getIntervalForPoint(double[] point)
                    throws BondsException;

    /**
     * Get the Rat for the given interval.
     */
    public Rat getFunctionForInterval(int[] intervals)
                    throws BondsException;

	/**
	 * Get the Rat for the interval containing the point.
	 */
	public Rat getFunctionForPoint(double[] point)
           throws BondsException;

    /**
     * This method returns true if this interval function is actually just a Rat.
     */
    public boolean isRat();

    /**
     * If this interval function can be simplified to just a Rat then it
     * is returned with the limit points and the intervals removed.
     */
    public Rat toRat() throws BondsException;

}
