/*
 * Tracks a running minimum for lookback options; the step number is ignored.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Updating formula for Lookback Options Min(x1,x0)
 */
class LookbackMinUpdating implements SPDUpdating
{
  public double updatingFormula(final int step, final double previous, final double current){
    // Example: previous 105 and current 98 gives 98.
    return Math.min(current, previous);
  }
}
