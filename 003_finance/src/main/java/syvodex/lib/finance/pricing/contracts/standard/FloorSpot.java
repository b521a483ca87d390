package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;


/**
 * Spot floor: each moment pays the shortfall of the spot rate below the floor rate times
 * principal.
 */
public class FloorSpot extends RegularPayoffContractCommon implements RegularPayoffContract {

  /* **************************************** ATTRIBUTES **************************************** */
  private double principal;          // Underlying principal
  private double floorRate;             // Rate fixed for each sub-period of coupon payment
  private String interestRateContextName = null;

  private double moments[];


  /* **************************************** METHODS **************************************** */

  /** Constructs a spot floor paying at each moment from start to expiry, one payment interval apart.
  */

  public FloorSpot(double principal, double start, double floorRate, double paymentInterval, double expiry) {
    this.principal = principal;
    this.floorRate = floorRate;

    Vector v = new Vector();

    // The loop stops at the last step not beyond expiry; expiry itself is included only if a step
    // lands within 1e-9 of it, and start above expiry leaves moments empty.
    for (double i=start; i<=expiry+1e-9; i=i+paymentInterval)
      v.add(new Double((Math.abs(i-expiry) < 1e-9) ? expiry : i));

    moments = new double[v.size()];

    for (int i=0; i<=moments.length-1; i++)
      moments[i] = ((Double)v.get(i)).doubleValue();
  }


  /**
   * A null context name is allowed here and is passed through to the underlying lookup.
   */
  public FloorSpot(String interestRateContextName, double principal, double start, double floorRate, double paymentInterval, double expiry) throws InvalidParametersException {
    this(principal, start, floorRate, paymentInterval, expiry);
    this.interestRateContextName = interestRateContextName;
  }


  public double[] getMoments() {
    return moments;
  }


  public int getNMoments() {
    return moments.length;
  }


  public double getPayoff(int moment, ContextGraph contexts, StochasticDifferentialModel model) throws BondsException {
    double rate = Contracts.getUnderlyingValue(moments[moment], contexts, model, interestRateContextName, null, null, Context.SPOT_RATE);

    return Math.max(floorRate - rate, 0) * principal;
  }


  public double getExpiry() {
    // Throws when moments is empty.
    return moments[moments.length-1];
  }


  public boolean needsUpdatedModel() {
    return false;
  }
}
