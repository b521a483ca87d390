/*
 * Represents a forward contract settled once at expiry, with the underlying given either by a
 * named context or by a contract and its pricer. getPayoff values the underlying as a price at
 * expiry and pays amount times its excess over settledPrice, which may be negative.
 * getEarlyExercise reports buyer-initiated exercise for an American forward.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMarkovContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;


public class Forward extends FixedExchangeMarkovContractCommon implements FixedExchangeMarkovContract {

  /* **************************************** ATTRIBUTES **************************************** */

  private String underlyingContextName = null;
  private transient GeneralContract underlyingContract = null;
  private Pricer underlyingPricer = null;
  private double settledPrice;
  private double expiry;
  private double strike; // APPEARS TO BE UNDER USED
  private double amount;
  private int type; // APPEARS TO BE UNDER USED
  private boolean isAmerican;


  /* **************************************** METHODS **************************************** */

  public Forward(double settledPrice, double expiry, double amount, boolean isAmerican) throws InvalidParametersException {

    this.settledPrice = settledPrice;
    this.expiry = expiry;
    this.amount = amount;
    this.isAmerican = isAmerican;
  }


  /**
   * The delegated constructor runs first, so the common fields are set before the null check; a
   * null name fails construction.
   */
  public Forward(String underlyingContextName, double settledPrice, double expiry, double amount, boolean isAmerican) throws InvalidParametersException {
    this(settledPrice, expiry, amount, isAmerican);
    if (underlyingContextName == null) throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
    else this.underlyingContextName = underlyingContextName;
  }


  /**
   * Both contract and pricer are required; a null for either throws InvalidParametersException.
   */
  public Forward(GeneralContract underlyingContract, Pricer underlyingPricer, double settledPrice, double expiry, double amount, boolean isAmerican) throws InvalidParametersException {
    this(settledPrice, expiry, amount, isAmerican);
    if (underlyingContract == null) throw new InvalidParametersException("Parameter underlyingContract cannot be null");
    else this.underlyingContract = underlyingContract;

    if (underlyingPricer == null) throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
    else this.underlyingPricer = underlyingPricer;
  }


  public double getExpiry() {
    return expiry;
  }


  /**
   * A single moment at expiry, in a new array on each call.
   */
  public double[] getMoments() {
    double[] res = new double[1];
    res[0] = expiry;
    return res;
  }


  public int getNMoments() {
    return 1;
  }


  public double getPayoff(int moment, ContextGraph contexts, StochasticDifferentialModel model) throws BondsException {
    // The underlying is valued at expiry whatever moment index is passed.
    double value = Contracts.getUnderlyingValue(expiry, contexts, model, underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
    // Example: amount 10, underlying 105, settledPrice 100 gives 50; an underlying of 95 gives
    // -50.
    return amount * (value - settledPrice);
  }


  public int getEarlyExercise() {
    if (isAmerican) return BUYER_INITIATED; else return NO_EARLY_EXERCISE;
  }


  /**
   * True only when the underlying is a contract.
   */
  public boolean needsUpdatedModel() {
    if (underlyingContract == null) return false;
    else return true;
  }
}
