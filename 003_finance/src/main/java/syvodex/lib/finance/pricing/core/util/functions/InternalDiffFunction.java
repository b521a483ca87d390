/*
 * Views a multidimensional differentiable function as a one-variable one by passing x as a
 * one-element array.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;

class InternalDiffFunction extends KOrderDiffImpl {

    MultidimKOrderDiffF f;

    public InternalDiffFunction(MultidimKOrderDiffF f) {
	this.f = f;
    }

    public double getValueAt(double x) throws NotDefinedException {
	return f.getValueAt(new double[]{x});
    }

    /**
     * new int[orderX] is all zeros, so each derivative is taken with respect to variable 0; a
     * negative orderX throws NegativeArraySizeException.
     */
    public double getKOrderDerivative(int orderX, double x) throws NotDefinedException {
	return f.getKOrderDerivative(orderX, new int[orderX], new double[]{x});
    }
}
