package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Surface;

/**
 * A two variable function z=f(x+delta, y), that is, the given
 * surface translated along its first variable.
 */
class TranslatedSurface extends SurfaceImpl {
	Surface original;
	double delta;

	/**
	 * The constructor initializes the surface z=f(x+delta, y)
	 */
	TranslatedSurface(Surface f, double d){	    
		original = f;
		delta = d;
	}

	public double getValueAt(double arg1, double arg2) throws NotDefinedException{
		// Only the first argument is shifted. With delta 0.5, the point (1, 2) evaluates f(1.5,
		// 2).
		return original.getValueAt(arg1+delta, arg2);
	}
	
}
