/*
 * Turns the first dimension of an IntervalRat into a one-dimensional IntervalRatFunctionImpl by
 * copying its limit points into an array and reusing its Rat array, so the parent's
 * single-argument evaluation and derivatives work on it.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import java.util.Iterator;
import java.util.SortedSet;

import syvodex.lib.finance.pricing.BondsException;

/**
 * A helper class to implement a IntervalRatFunction. Needed when
 * differentiating a IntervalRat defining a IntervalRatFunction.
 */

class InternalIntervalFunction extends IntervalRatFunctionImpl {

    IntervalRat f;

    public InternalIntervalFunction(IntervalRat f) throws BondsException {
        super(null,null);
        this.f = f;
        SortedSet XSet = f.getLimitPoints()[0];
        double[] dXSet = new double[f.getNLimitPoints(0)];
        // The sorted set iterates in ascending order, which the parent's interval lookup needs
        // because it stops at the first limit point above x.
        Iterator iX = XSet.iterator();
        for (int i=0; i<=f.getNLimitPoints(0)-1; i++) {
            dXSet[i] = ((Double)iX.next()).doubleValue();
        }
        setLimitPoints(dXSet);

        setFunctions(f.getFunctions());
    }
}
