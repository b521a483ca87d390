/*
 * Payoff contract that MonteCarlo calls per walk with t 0.0, final prices and path statistics.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public interface PayoffFunction extends Serializable
 {
  public double getValueAt(double t,double [] x,double [] k) throws Exception;
 }
