/*
 * Models a futures position whose value is marked against a fixed settledPrice at each moment of a
 * regular grid ending at expiry. The constructor builds the grid from momentsOffset and
 * paymentInterval, then forces its last moment to expiry. getPayoff prices the underlying at the
 * chosen moment, through a named context or a contract with its pricer, and pays amount times its
 * difference from settledPrice.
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


public class Future extends FixedExchangeMarkovContractCommon implements FixedExchangeMarkovContract {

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

  /**
   * Set once in the constructor and equal to the length of moments.
   */
  private int NMoments; // number of moments
  private double moments[];


  /* **************************************** METHODS **************************************** */

  public Future(double settledPrice, double momentsOffset, double expiry, double amount, double paymentInterval, boolean isAmerican) throws InvalidParametersException {
    this.settledPrice = settledPrice;
    this.expiry = expiry;
    this.amount = amount;

    this.isAmerican = isAmerican;

    // The count is the number of whole intervals that fit, plus one. Example: offset 0, interval
    // 0.25, expiry 1.0 gives floor(4) + 1 = 5 moments: 0, 0.25, 0.5, 0.75, 1.0.
    NMoments = (int)Math.round(Math.floor((expiry - momentsOffset) / paymentInterval)) + 1;
    moments = new double[NMoments];
    for (int i=0; i<=NMoments-2; i++)
      moments[i] = momentsOffset + i * paymentInterval;
    // The last slot holds expiry in place of the grid step there: with expiry 1.1 the count is
    // still 5 and the moments are 0, 0.25, 0.5, 0.75, 1.1. An expiry before momentsOffset gives a
    // count of zero or less, and construction fails with an array exception.
    moments[NMoments-1] = expiry;
  }


  public Future(String underlyingContextName, double settledPrice, double momentsOffset, double expiry, double amount, double paymentInterval, boolean isAmerican) throws InvalidParametersException {
    this(settledPrice, momentsOffset, expiry, amount, paymentInterval, isAmerican);
    if (underlyingContextName == null) throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
    else this.underlyingContextName = underlyingContextName;
  }


  /**
   * Both contract and pricer are required; a null for either throws InvalidParametersException.
   */
  public Future(GeneralContract underlyingContract, Pricer underlyingPricer, double settledPrice, double momentsOffset, double expiry, double amount, double paymentInterval, boolean isAmerican) throws InvalidParametersException {
    this(settledPrice, momentsOffset, expiry, amount, paymentInterval, isAmerican);
    if (underlyingContract == null) throw new InvalidParametersException("Parameter underlyingContract cannot be null");
    else this.underlyingContract = underlyingContract;

    if (underlyingPricer == null) throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
    else this.underlyingPricer = underlyingPricer;
  }


  public double getExpiry() {
    return expiry;
  }


  public double[] getMoments() {
    return moments;
  }


  public int getNMoments() {
    return NMoments;
  }


  public double getPayoff(int moment, ContextGraph contexts, StochasticDifferentialModel model) throws BondsException {
    double value = Contracts.getUnderlyingValue(moments[moment], contexts, model, underlyingContextName, underlyingContract, underlyingPricer, Context.PRICE);
    // Each moment is measured against settledPrice, not against the previous moment's value:
    // amount 5, value 102, settledPrice 100 gives 10.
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
