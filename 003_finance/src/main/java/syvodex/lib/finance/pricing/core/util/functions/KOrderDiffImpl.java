package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;
import syvodex.lib.finance.pricing.util.functions.Surface;

/** A class that represents a function of one variable supporting analytic
 extraction of derivatives */
public abstract class KOrderDiffImpl extends MultidimKOrderDiffFImpl implements
KOrderDiff {

    /** Construct */
    public KOrderDiffImpl() {
        // This always has one variable.
        super(1);
    }

    /** Compute the value at a point */
    public double getValueAt(double[] x) throws NotDefinedException {
        // Only x[0] is used, and any further entries are ignored.
        return getValueAt(x[0]);
    }

    /** Compute the k-order derivative in a point */
    public double getKOrderDerivative(int order, int[] index, double[] x)
    throws NotDefinedException {
        // The index array is ignored, because with one variable every derivative is taken with
        // respect to x.
        return getKOrderDerivative(order, x[0]);
    }

    /** Return the k-order derivative function */
    private class InternalF extends FunctionImpl {
        public InternalF(KOrderDiff f, int order) {
            this.f = f;
            this.order = order;
        }

        /** Compute the value in a point */
        public double getValueAt(double x) throws NotDefinedException {
            // The order is fixed when the object is built. Order 0 gives the value itself, if the
            // wrapped function treats it that way.
            return f.getKOrderDerivative(order, x);
        }

        int order;
        KOrderDiff f;
    };

    /** Compute the k-order derivative */
    public Function differentiate(int order) throws BondsException {
        return new InternalF(this, order);
    }

    // ---------------------------------------------------------------------
    /** Integrate a function in the recurrent form. Uses the
     Chebyshev integral */
    private class IntegralDiff extends KOrderDiffSurfaceImpl {
        /** Construct */
        public IntegralDiff(KOrderDiff f, int timeSteps) {
            this.f = f;
            this.timeSteps = timeSteps;
        }

        private Function f;
        private int timeSteps;

        /** Get the value for the surface */
        public double getValueAt(double x, double y) throws NotDefinedException {
            return Integral._chebyshevIntegral(f, timeSteps, x, y);
        }

        /** Get the k-order derivative for the surface */
        public double getKOrderDerivative(int orderx, int ordery, double x,
                double y) throws NotDefinedException {
            KOrderDiff f = (KOrderDiff) this.f;

            // The integral over [x, y] splits into a part in x and a part in y, so a mixed
            // derivative of order 1 or more in both variables is zero.
            if (orderx >= 1 && ordery >= 1)
                return 0; // these are zero
            if (orderx >= 1)
                return -f.getKOrderDerivative(orderx - 1, x);
            if (ordery >= 1)
                return f.getKOrderDerivative(ordery - 1, y);
            // When both orders are 0, the value itself is returned.
            return getValueAt(x, y);
        }
    }

    // ---------------------------------------------------------------------
    /** Integrate a function in the recurrent form, starting from a fixed
     point. Uses the Chebyshev integral */
    private class IntegralFromDiff extends KOrderDiffImpl {
        private KOrderDiff f;
        private int timeSteps;
        private double t0;

        /** Construct */
        public IntegralFromDiff(KOrderDiff f, double t0, int timeSteps) {
            this.f = f;
            this.t0 = t0;
            this.timeSteps = timeSteps;
        }

        /** Compute the function value */
        public double getValueAt(double t) throws NotDefinedException {
            // The integral runs from the fixed t0 to t. At t = t0 the bounds are equal.
            return Integral._chebyshevIntegral(f, timeSteps, t0, t);
        }

        /** Compute the k-order derivative */
        public double getKOrderDerivative(int order, double t)
        throws NotDefinedException {
            if (order == 0)
                return getValueAt(t);
            // The derivative of order n of an integral with variable upper bound is the derivative
            // of order n - 1 of the integrand at t. Order 1 gives f(t).
            return f.getKOrderDerivative(order - 1, t);
        }
    }

    /** Compute the integral as a surface of its two bounds */
    public Surface integrate(int timeSteps) throws BondsException {
        // The surface depends on both bounds. timeSteps is passed as given to the Chebyshev
        // integral.
        return new IntegralDiff(this, timeSteps);
    }

    /** Compute the integral from t0 as a function of the upper bound */
    public Function integrateFrom(double t0, int timeSteps)
    throws BondsException {
        return new IntegralFromDiff(this, t0, timeSteps);
    }

    /** Compute the k-order derivative */
    public abstract double getKOrderDerivative(int order, double x)
    throws NotDefinedException;
}
