/*
 * Per-step path-statistic rule; MonteCarlo passes the one-based step number and the new price.
 */
package syvodex.lib.finance.options.exotic;

interface SPDUpdating
 {
  public double updatingFormula(int stepNumber,double oldValue,double incomingValue);
 }
