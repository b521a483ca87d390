/*
 * Base for two-variable functions that supply their own value and partial-derivative formulas. The
 * array forms required by the multivariable interface unpack the first two entries and forward
 * them to the two-argument abstract methods. differentiate returns a lazy Surface whose values are
 * this object's derivatives at fixed orders, computed only when the Surface is evaluated.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Surface;

abstract class KOrderDiffSurfaceImpl extends MultidimKOrderDiffFImpl
    implements KOrderDiffSurface {

    public KOrderDiffSurfaceImpl(){
	super(2);
    }

    public double getValueAt(double[] x)
	throws NotDefinedException {
	return getValueAt(x[0],x[1]);
    }

    /**
     * Reads var[0] and var[1] as the x and y orders passed on; the order argument is not used.
     */
    public double getKOrderDerivative(int order, int[] var, double[] x)
	throws NotDefinedException {
	return getKOrderDerivative(var[0],var[1],x[0],x[1]);
    }

    private class InternalS extends SurfaceImpl {
	KOrderDiffSurface f;
	int xOrder, yOrder;

	public InternalS(KOrderDiffSurface f,
			 int xOrder, int yOrder){
	    this.f=f;
	    this.xOrder=xOrder;
	    this.yOrder=yOrder;
	}
	
	public double getValueAt(double x, double y)
	    throws NotDefinedException {
	    return f.getKOrderDerivative(xOrder,yOrder,x,y);
	}
    }

    public Surface differentiate(int xorder, int yorder)
	throws BondsException {
	return new InternalS(this,xorder,yorder);
    }

    public abstract double getValueAt(double x, double y)
	throws NotDefinedException;

    public abstract double getKOrderDerivative(int xorder, int yorder,
					       double x, double y)
	throws NotDefinedException;

}
