/*
 * Base for one-variable functions. It fixes the variable count at 1 and routes array evaluation to
 * the abstract single-argument getValueAt. It also builds Integral and IntegralFrom objects for
 * integration.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * Default implementation of the Function interface.
 */

abstract class FunctionImpl extends MultidimFImpl
        implements Function {

    public FunctionImpl() {
        super(1);
    }

    /**
     * Only x[0] is read; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public double getValueAt(double[] x) throws NotDefinedException {
        return this.getValueAt(x[0]);
    }

    /**
     * var becomes the number of Chebyshev terms of the Integral, not a variable index;
     * integrateFrom passes it the same way.
     */
    public Surface integrate(int var) throws BondsException {
        return new Integral(this, var);
    }

    public Function integrateFrom(double a, int var) throws BondsException {
        return new IntegralFrom(this, a, var);
    }

    public abstract double getValueAt(double x) throws NotDefinedException;

}
