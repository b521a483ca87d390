/*
 * Holds a simulated price with its standard error and turns them into a lower or upper bound for a
 * requested probability.
 */
package syvodex.lib.finance.pricing;

import syvodex.lib.finance.pricing.core.util.Util;

public class MonteCarloResult
  implements Result
{
  private double average, stddev;

  MonteCarloResult(double avg, double stddev) {
    this.average = avg;
    this.stddev = stddev;
  }

  public double getPrice() {
    return average;
  }

  public double getStddev() {
    return stddev;
  }

  public double getAverage() {
    return average;
  }

  /**
   * The bound is average minus sqrt(2)·inverseErff(p)·stddev, the same half-width getFairValue
   * uses.
   */
  public double getMinPrice(double probabilityBound)
  {
    double normalVar = Util.inverseErff(probabilityBound);
    double e = stddev*Math.sqrt(2.0)*normalVar;
    return average - e;
  }

  public double getMaxPrice(double probabilityBound)
  {
    double normalVar = Util.inverseErff(probabilityBound);
    double e = stddev*Math.sqrt(2.0)*normalVar;
    return average + e;
  }
}
