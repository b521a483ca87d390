/*
 * Keeps a running arithmetic average: the sample at step N is folded into the mean of the earlier
 * N-1 samples.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Updating formula for Asian Arithmetic Option ((N-1)*x1+x0)/N
 */
class AsianArithmeticUpdating implements SPDUpdating
{
  public double updatingFormula(final int step, final double previous, final double current){
    // Example: step 3, previous 4, current 7 gives (2*4+7)/3 = 5.
    return ((step - 1.0) * previous + current) / (double) step;
  }
}
