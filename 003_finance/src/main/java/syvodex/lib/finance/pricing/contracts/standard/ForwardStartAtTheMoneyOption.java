/*
 * Prices a forward-start at-the-money option whose strike is the underlying's price at startTime.
 * The constructors check startTime and type, and attach the underlying either as a named context
 * or as a contract with its pricer. getPayoff reads the final price at expiry from the current
 * contexts and the initial price at startTime from the path history, then applies the call or put
 * payoff scaled by amount. Its single moment is expiry.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

public class ForwardStartAtTheMoneyOption extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {

  /* **************************************** ATTRIBUTES **************************************** */

  public static final int CALL = 0;
  public static final int PUT = 1;

  private String underlyingContextName = null;
  private transient GeneralContract underlyingContract = null;
  private Pricer underlyingPricer = null;

  /**
   * These fields have no access modifier, so other classes in this package can read and change
   * them.
   */
  double expiry;
  double startTime;
  double amount;
  int type;
  boolean isAmerican;


  /* **************************************** METHODS **************************************** */

  public ForwardStartAtTheMoneyOption(int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
    this.expiry = expiry;

    // A startTime equal to expiry is accepted; only a later start throws.
    if (startTime > expiry) throw new InvalidParametersException("A forward start option cannot have a start time greater than its maturity; startTime = " + startTime + "; maturity = " + expiry);
    else this.startTime = startTime;

    if (type != CALL && type != PUT) throw new InvalidParametersException("Parameter type must be either CALL or PUT");
    else this.type = type;

    this.amount = amount;
    this.isAmerican = isAmerican;
  }


  public ForwardStartAtTheMoneyOption(String underlyingContextName, int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
    this(type, expiry, startTime, amount, isAmerican);
    if (underlyingContextName == null) throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
    else this.underlyingContextName = underlyingContextName;
  }


  /**
   * Contract and pricer are both required; a null for either throws after the delegated
   * constructor has already set the common fields.
   */
  public ForwardStartAtTheMoneyOption(GeneralContract underlyingContract, Pricer underlyingPricer, int type, double expiry, double startTime, double amount, boolean isAmerican) throws InvalidParametersException {
    this(type, expiry, startTime, amount, isAmerican);
    if (underlyingContract == null) throw new InvalidParametersException("Parameter underlyingContract cannot be null");
    else this.underlyingContract = underlyingContract;

    if (underlyingPricer == null) throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
    else this.underlyingPricer = underlyingPricer;
  }


  public double getExpiry() {
    return expiry;
  }


  public double[] getMoments() {
    double[] res = new double[1];
    res[0] = expiry;
    return res;
  }


  public int getNMoments() {
    return 1;
  }


  public double getPayoff(int moment, ContextGraph contexts, Path path, StochasticDifferentialModel model) throws BondsException {
    double finalValue = Contracts.getUnderlyingValue(expiry, contexts, model, underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
    // The strike is read from the path at startTime, so the payoff depends on the path history and
    // not only on the state at expiry.
    double initialValue = Contracts.getHistoricalUnderlyingValue(startTime, path, model, underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
    double res;
    // Example: initial 100, final 110, amount 2 gives a call payoff of 20 and a put payoff of 0;
    // with final 90 the put pays 20.
    if (type == CALL) res = amount * Math.max(finalValue - initialValue, 0);
    else res = amount * Math.max(initialValue - finalValue, 0);
    return res;
  }


  /**
   * American options report buyer-initiated early exercise; all others report none.
   */
  public int getEarlyExercise() {
    if (isAmerican) return BUYER_INITIATED;
    else return NO_EARLY_EXERCISE;
  }


  public boolean needsUpdatedModel() {
    if (underlyingContract == null) return false;
    else return true;
  }
}
