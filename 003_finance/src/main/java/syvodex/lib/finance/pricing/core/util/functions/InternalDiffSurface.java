package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;

/**
 * A helper class to implement a Surface and provide derivative calculation
 * even without expliciting class for discretely defined functions.
 * Implemented as a wrapper to a MultidimKOrderDiffF.
 * @see MultidimKOrderDiffF
 * @see InternalFunction
 */


class InternalDiffSurface extends KOrderDiffSurfaceImpl {

    MultidimKOrderDiffF f;

    public InternalDiffSurface(MultidimKOrderDiffF f) {
        super();
        this.f = f;
    }

    public double getValueAt(double x,double y) throws NotDefinedException {
        return f.getValueAt(new double[] {x,y});
    }

    public double getKOrderDerivative(int ix,int iy, double x, double y) throws NotDefinedException {
        // ix derivatives along dimension 0 followed by iy along dimension 1
        int[] directions = new int[Math.max(0, ix+iy)];
        // For ix=2, iy=1 the array is {0,0,1}; a negative total gives an empty array rather than a
        // NegativeArraySizeException.
        for (int i=0; i<=directions.length-1; i++) directions[i] = (i < ix) ? 0 : 1;
        return f.getKOrderDerivative(ix+iy,directions,new double[] {x,y});
    }

}
