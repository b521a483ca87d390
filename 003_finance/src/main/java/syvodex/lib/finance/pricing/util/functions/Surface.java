package syvodex.lib.finance.pricing.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.util.functions.MultidimF;

/**
 * A real function of two variables, (x,y)->f(x,y)
 */
public interface Surface
  extends MultidimF {
  /**
   * Declares two arguments only; any extra inputs from MultidimF are not used here.
   */
  double getValueAt(double x, double y)throws NotDefinedException;
}
