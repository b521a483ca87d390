/*
 * Defines a closed set of typed constants for Black-Scholes solvers: option side, strike or rate,
 * Asian averaging, lookback extreme, finite-difference method and barrier features. The private
 * constructor means these instances are the only ones, so they can be compared by reference, and
 * value() exposes their integer code, the code that the solver receiving it checks. Codes are
 * unique only within each group, so STRIKE is 2 here but 0 in ExoticOptionsConstants.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Constants used by Black-Scholes solvers
 */
public class BlackScholesConstants {
  public final static BlackScholesConstants CALL = new BlackScholesConstants(0);
  public final static BlackScholesConstants PUT = new BlackScholesConstants(1);
  public final static BlackScholesConstants STRIKE = new BlackScholesConstants(2);
  public final static BlackScholesConstants RATE = new BlackScholesConstants(3);
  //Asian Options:
  public final static BlackScholesConstants ARITHMETIC = new BlackScholesConstants(4);
  public final static BlackScholesConstants GEOMETRIC = new BlackScholesConstants(5);
  //Lookback Options:
  public final static BlackScholesConstants MIN = new BlackScholesConstants(4);
  public final static BlackScholesConstants MAX = new BlackScholesConstants(5);
  //Methods:
  public final static BlackScholesConstants EXPLICIT = new BlackScholesConstants(6);
  public final static BlackScholesConstants FULLY_IMPLICIT = new BlackScholesConstants(7);
  public final static BlackScholesConstants CRANCK_NICHOLSON = new BlackScholesConstants(8);
  //BARRIER
  public final static BlackScholesConstants BARRIER = new BlackScholesConstants(1);
  public final static BlackScholesConstants PARISIAN = new BlackScholesConstants(3);
  public final static BlackScholesConstants PARASIAN = new BlackScholesConstants(4);
  public final static BlackScholesConstants UP = new BlackScholesConstants(5);
  public final static BlackScholesConstants DOWN = new BlackScholesConstants(6);
  public final static BlackScholesConstants IN = new BlackScholesConstants(7);
  public final static BlackScholesConstants OUT = new BlackScholesConstants(8);
  private final int value;

  /**
   * Private, so no code outside this class can add a constant.
   */
  private BlackScholesConstants(int v) {
    value = v;
  }

  public int value() {
    return value;
  }
}
