/*
 * Two-variable constant function for the surface interface: the value and the (0,0) derivative
 * give the constant, and every other order pair gives 0.
 */
package syvodex.lib.finance.pricing.core.util.functions;

class ConstantSurface extends ConstFImpl implements KOrderDiffSurface {

        public ConstantSurface(double value) {
            super(value, 2);
	}

	public double getValueAt(double x,double y) {
	    return this.getConstantValue();
	}

	public double getKOrderDerivative(int order_x,int order_y,double x,double y) {
	    if(order_x==0 && order_y==0) {
		return this.getConstantValue();
	    }
	    else {
		return 0d;
	    }
	}

}
