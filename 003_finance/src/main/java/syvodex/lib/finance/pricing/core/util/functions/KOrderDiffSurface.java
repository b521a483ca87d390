/*
 * Declares a two-variable function that can also report partial derivatives of any order in x and
 * y, alongside the general multivariable form it extends.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Surface;

/** Interface that must be respected by functions of 2 variables.
 */
interface KOrderDiffSurface extends Surface, MultidimKOrderDiffF {
    public double getValueAt(double x, double y)
	throws NotDefinedException;

    public double getKOrderDerivative(int xorder, int yorder, double x, double y)
	throws NotDefinedException;
}
