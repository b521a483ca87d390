/*
 * Keeps a running geometric mean in the same way, by averaging logarithms and exponentiating the
 * result.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Updating formula for Asian Geometric Option Math.exp(((N-1)*Math.log(x1)+Math.log(x0))/N)
 */
class AsianGeometricUpdating implements SPDUpdating
{
  public double updatingFormula(final int step, final double previous, final double current){
    // Example: step 2, previous 2, current 8 gives exp((ln 2 + ln 8)/2) = 4. Zero or negative
    // samples make Math.log return -Infinity or NaN.
    return Math.exp(((step - 1.0) * Math.log(previous) + Math.log(current)) / (double) step);
  }
}
