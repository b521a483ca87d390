package syvodex.lib.finance.pricing.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.functions.MultidimKOrderDiffF;

/**
 * This interface defines a function of a variable for which it is possible to get
 * derivatives up to a given order
 *
 */
public interface KOrderDiff
  extends Function,MultidimKOrderDiffF {

  /**
   * get the order K derivative of the function at x
   * @param k the order of derivation
   * @param x a real
   * @return the k-th derivative of the function at x
   */
  double getKOrderDerivative(int k, double x)throws NotDefinedException;

  /**
   *
   * @param order int order of differentiation
   * @return g(x), the order-th derivative of this function.
   */
  Function differentiate(int order)throws BondsException;
}
