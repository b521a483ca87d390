package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;

/** Interface that must be respected by a function of several
 * variables that has arbitrary high order differential.
 */
public interface MultidimKOrderDiffF extends MultidimF {

    /** Returns the value of a partial derivative of the function.
     * @param order The order to differentiate
     * @param xorder The indices of the variables to differentiate by,
     * one entry per differentiation
     * @param x The point at which the derivative is evaluated
     * @return The value of the partial derivative at x
     * @exception NotDefinedException Thrown if the function is not
     * defined at the point mentioned, depends on the particular
     * implementation of the interface.
     */
    public double getKOrderDerivative(int order, int[] xorder, double x[])
	throws NotDefinedException; 

    /** Returns a function that is the partial derivative of 
     * this function.
     * @param order The order to differentiate
     * @param xOrder The indices of the variables to differentiate by,
     * one entry per differentiation
     * @return The function that is the partial derivative
     */
    public MultidimF differentiate(int order, int[] xOrder) 
	throws BondsException; 
}
