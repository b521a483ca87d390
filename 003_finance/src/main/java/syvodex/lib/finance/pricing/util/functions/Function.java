package syvodex.lib.finance.pricing.util.functions;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.functions.MultidimF;

/**
 * This interface defines f(x) a function of a variable x which this class represents. f:x->f(x)
 *
 */
public interface Function
  extends MultidimF {

  /**
   * Return the value of the that  function for x
   * @param x a  real x
   * @return f(x)
   * @throws NotDefinedException
   */
  double getValueAt(double x) throws NotDefinedException;

  /**
   *
   * @param order int order of integration:
   *   1 is the order of simple integral
   *   2 is the order of double integral
   *   etc...
   * @return a surface G: (x,x_0)->G(x,x_0) s.a.
   * -\integral_x_0^x this_function(y)dy = G(x,x_0)
   * - d_x_1 G(x,x_1) = this_function(x)
   * - G(x_0,x_0) = 0
   */
  Surface integrate(int order)throws BondsException;


  /**
   * this operation is similar to the partial integral
   * this function represents the function g(x) = F(x,x_0) ie
   * g(x) =\integral_x_0^x this_function(y)dy
   * the result should be a function h(x) := \integral_x_0^x \integral_y^x ... \integral_x_0^y this_function(z) dz
   * (where there are (order - 1) integrals
   * <p>Relationships to respect are:</p>
   * - integral(1).differentiate(1) = this_function
   * - given A, = this.integrate(n) then integrateFrom(A,x_0)^{\circ order-1} = h, n<= order.
   *
   * @param x_0 lower limit of definition of the resulting function
   * @param order order of successive integrals to perform
   * @return the n-th order integral
   */
  Function integrateFrom(double x_0, int order) throws BondsException;


}
