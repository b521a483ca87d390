/*
 * Tracks a running maximum for lookback options; the step number is ignored.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Updating formula for Lookback Options Max(x1,x0)
 */
class LookbackMaxUpdating implements SPDUpdating
{
  public double updatingFormula(final int step, final double previous, final double current){
    // Example: previous 105 and current 98 keeps 105.
    return Math.max(current, previous);
  }
}
