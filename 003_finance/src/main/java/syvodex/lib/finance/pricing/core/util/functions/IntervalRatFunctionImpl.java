package syvodex.lib.finance.pricing.core.util.functions;

import java.util.SortedSet;
import java.util.TreeSet;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

/**
 * Implementation of an interval dependent rational 1D function. 
 * See interface IntervalRatFunction for further information.
 * @see IntervalRatFunction 
 * @see IntervalRat
 * @see IntervalRatImpl
 */

public class IntervalRatFunctionImpl extends IntervalRatImpl 
                implements IntervalRatFunction,KOrderDiff {


     /**
      * Limit points for the Rat intervals.
      * A point x belongs to the interval with index i when
      * point(i-1) &lt;= x &lt; point(i).
      */
     private double[] limitPoints;
     /**
      * Function for the different intervals in the space. If the 
      * function is regular in all the space a single function has to
      * be set.
      * If the function is regular inside each interval it may be easy
      * to fill the internal function list in a derived class.
      */
     private Rat[] functions;  

     public IntervalRatFunctionImpl(double[] limitPoints,
                               Rat[] functions) {
        super(1);
        this.limitPoints = limitPoints;
        this.functions = functions;
     }

     /**
      * Set the limit points for the intervals.
      * May be useful in derived classes.
      */
    protected void setLimitPoints(double[] limitPoints) {
        this.limitPoints = limitPoints;
    }
     /**
      * Change the functions used to represent this IntervalRatFunctionImpl.
      * The functions are usually changed after some transformation has been
      * applied (Normalizing, differentiating...).
      */

    protected void setFunctions(Rat[] functions) {
        this.functions = functions;
    }

	/**
     * Number of limit points.
     */
	public int getNLimitPoints() {
	   return limitPoints.length;
	}


    /**
     * Limit points for the rational function intervals.
     */
    public double[] getLimitPointsForFunction() {
        return limitPoints;
    }




    /**
     * Get a particular limit point.
     */
    public double getLimitPoint(int Index)
                  throws BondsException {
        return limitPoints[Index];
    }


     /**
      * Interval for the given point (ordered like Rat).
      */
     public int getIntervalForPoint(double x)
                  throws BondsException {
         int i;
        // Stops at the first limit point strictly above x, so a point equal to limit i falls in
        // interval i+1.
        for (i=0; i<=getNLimitPoints()-1; i++) {
            if (x < getLimitPoint(i)) break;
        }
        // If the point is bigger than the limit point then the last interval
        // is taken. Clearly a mistake as the evaluation of the function will
        // define the given point is outside of the domain of definizion
        // of the function...but better to do it for now.
        int interval = 0;
        // i never exceeds the limit count, so this test always holds and a point at or above every
        // limit maps to the last interval, index getNLimitPoints().
        if (i <= getNLimitPoints()) {
            interval = i;
        }
        // With limits {1,2}: x=0.5 gives 0, x=1 gives 1, x=5 gives 2; functions needs one entry
        // per interval, limit count plus one.
        return interval;
     }

    
     /**
      * Get the Rat for the given interval.
      */
     public Rat getFunctionForInterval(int interval)
                   throws BondsException {
        return getFunction(interval); 
     }

	 /**
	  * Get the Rat for the interval containing the point.
	  */
	 public Rat getFunctionForPoint(double x)
		throws BondsException {
        return getFunctionForInterval(getIntervalForPoint(x));
	 }


     /**====================================================
      *= Methods for function dependent forms
      *====================================================
      */

     /**
      * See interface Function for explanation.
      */
     public double getValueAt(double x)
            throws NotDefinedException {
         // Evaluation goes through the multidimensional form inherited from IntervalRatImpl.
         return getValueAt(new double[] {x});
     }



     /**
      * See interface KOrderDiff for explanation.
      */
     public double getKOrderDerivative(int order, double x)
             throws NotDefinedException{
         // Negative order throws NegativeArraySizeException; all steps are along dimension 0.
         int[] orders = new int[order];
         for (int i=0; i<=order-1; i++) orders[i] = 0;

         return  getKOrderDerivative(order,orders,new double[] {x});
     }

    /**
     * See interface KOrderDiff for explanation.
     */
    public Function differentiate(int order) throws BondsException {

        int[] orders = new int[order];
        for (int i=0; i<=order-1; i++) orders[i] = 0;

        // The 1D derivative is converted back to a Function before returning.
        return differentiate(order,orders).toFunction();
    }


    /**====================================================
     *= Methods for multi-dimensional form
     *====================================================
     */

    /**
     * Number of limit points in interval direction.
     */
    public int getNLimitPoints(int dimension) {
        return getNLimitPoints();
    }

    /**
     * Number of intervals in one direction.
     */
    public int getNIntervals(int dimension) {
        // n sorted limit points split the line into n+1 intervals.
        return getNLimitPoints()+1;
    }

    /**
     * Total Number of intervals.
     */
    public int getTotalIntervals() {
        // Same as getNIntervals because there is only one dimension.
        return getNLimitPoints()+1;
    }


    /**
     * Limit points for the Rat function intervals.
     * As it is 1D, only a single point set is returned inside the array.
     */
    public SortedSet[] getLimitPoints(){
        // The sorted set drops duplicate limit points, so its size can be below getNLimitPoints().
        try {
            SortedSet[] XSet = new SortedSet[1];
            XSet[0] = new TreeSet();
            for (int i=0; i<=getNLimitPoints()-1; i++) {
                XSet[0].add(new Double(getLimitPoint(i)));
            }
            return XSet;
        } catch (BondsException e) {
            System.out.println("Warning in IntervalRatFunction.getLimitPoints: exception caught");
            e.printStackTrace();
            // The checked exception cannot pass the interface signature, so it is rethrown
            // unchecked after logging.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a particular limit point.
     */
    public double getLimitPoint(int dimension, int Index)
                    throws BondsException {
           return getLimitPoint(Index);
    }



    /**
     * Rat for the different intervals in the space.
     * For a 1-dimensional function the Rat of a particular interval
     * is identified by a single integer.
     */
    public Rat[] getFunctions() throws BondsException {
        return functions;
    }

    /**
     * Rat for the interval identified by the given number
     * The Rat of a particular interval is given as single integer.
     * See getFunctions for further explanation.
     */
    public Rat getFunction(int index)
                    throws BondsException {
        // Throws ArrayIndexOutOfBoundsException if functions has fewer entries than intervals.
        return functions[index];
    }

    /**
     * Interval for the given point (ordered like Rat).
     */
    public int[] getIntervalForPoint(double[] point)
                    throws BondsException {
        // Only the first coordinate is read; extra coordinates are ignored.
        return new int[]{getIntervalForPoint(point[0])};
    }


    /**
     * Get the Rat for the given interval.
     */
    public Rat getFunctionForInterval(int[] intervals)
                    throws BondsException {
        return getFunctionForInterval(intervals[0]);
    }

    /**
     * Get the Rat for the interval containing the point.
     */
    public Rat getFunctionForPoint(double[] point)
       throws BondsException {
        return getFunctionForPoint(point[0]);
    }


    /**
     * This method returns true if this interval function is a Rat.
     */
    public boolean isRat() {
        // True only when there are no limit points, so one Rat covers the whole line.
        return getTotalIntervals()==1;
    }

    /**
     * If this interval function can be simplified to just a Rat then it
     * is returned.
     */
    public Rat toRat() throws BondsException {
        // Returns the first interval's Rat without checking isRat, so callers should check first.
        return getFunction(0);
    }


}
