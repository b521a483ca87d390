package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * A helper class to implement a Function and provide derivative calculation
 * even without expliciting class for discretely defined functions.
 * Implemented as a wrapper to code MultidimKOrderDiffFImpl.
 * @see MultidimKOrderDiffFImpl
 * @see InternalDiffSurface
 */


class InternalFunction extends KOrderDiffImpl {

    MultidimKOrderDiffFImpl f;

    public InternalFunction(MultidimKOrderDiffFImpl f) {
        super();
        this.f = f;
    }

    public double getValueAt(double x) throws NotDefinedException {
        return f.getValueAt(new double[] {x});
    }

    public double getKOrderDerivative(int order, double x) throws NotDefinedException {
        // A negative order throws NegativeArraySizeException here; order 0 passes an empty
        // direction list.
        int[] orders = new int[order];
        // Every step differentiates along dimension 0, the only dimension of a one-argument
        // function.
        for (int i=0; i<=order-1; i++) orders[i] = 0;
        return f.getKOrderDerivative(order,orders,new double[] {x});

    }

}
