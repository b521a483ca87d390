/*
 * One-variable function whose value at xx is the Chebyshev approximation, with timeSteps terms, of
 * the integral of f from the fixed lower bound t0 to xx.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
 * This class integrates a Function over a given interval
 */

class IntegralFrom extends FunctionImpl {

    protected Function f;
    private int timeSteps;
           protected double t0;


    /**
     * The argument order is function, lower bound, then term count.
     */
    public IntegralFrom(Function f, double t0, int timeSteps) {
        this.f = f;
              this.t0 = t0;
        this.timeSteps = timeSteps;
    }

    /**
     * Returns 0 when xx equals t0.
     */
    public double getValueAt(double xx) throws NotDefinedException {
        return Integral._chebyshevIntegral(f, timeSteps, t0, xx );
    }
}
