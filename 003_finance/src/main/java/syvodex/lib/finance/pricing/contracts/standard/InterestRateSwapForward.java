package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.ForwardRateContext;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/** An interest rate forward swap between two forward rate legs.
*/


public class InterestRateSwapForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {

  /* **************************************** ATTRIBUTES **************************************** */
  private double principal1;
  private double principal2;
  private String interestContext1;
  private String interestContext2;
  private double expiry;

  private double moments[];
  private boolean principalCouponCoincidence; // true if last natural moment corresponds to expiry


  /* **************************************** METHODS **************************************** */

  /** Full constructor
    @param principal1 Notional of the first leg.
    @param principal2 Notional of the second leg.
    @param interestContext1 First leg forward rate context name.
    @param interestContext2 Second leg forward rate context name.
    @param momentsOffset First moment, which opens the first coupon period.
    @param paymentInterval Time between payment moments.
    @param expiry Final payment moment.
    @see syvodex.lib.finance.pricing.contexts.Context
  */
  public InterestRateSwapForward(
   double principal1, double principal2,
   String interestContext1, String interestContext2,
   double momentsOffset, double paymentInterval, double expiry) throws InvalidParametersException {

    this.principal1 = principal1;
    this.principal2 = principal2;

    if (interestContext1 == null)
      throw new InvalidParametersException("Parameter interestContext1 cannot be null");
    else
      this.interestContext1 = interestContext1;

    if (interestContext2 == null)
      throw new InvalidParametersException("Parameter interestContext2 cannot be null");
    else
      this.interestContext2 = interestContext2;

    this.expiry = expiry;

    Vector v = new Vector();

    for (double i=momentsOffset; i<=expiry+1e-9; i=i+paymentInterval)
      v.add(new Double((Math.abs(i-expiry) < 1e-9) ? expiry : i));

    if ( ((Double)(v.lastElement())).doubleValue() == expiry ) {
      moments = new double[v.size()];
      moments[v.size()-1] = expiry;
      principalCouponCoincidence = true;
    }
    else {
      moments = new double[v.size()+1];
      moments[v.size()] = expiry;
      principalCouponCoincidence = false;
    }

    for (int i=0; i<=v.size()-1; i++)
      moments[i] = ((Double)v.get(i)).doubleValue();
  }


  public double[] getMoments() {
    return moments;
  }


  public int getNMoments() {
    return moments.length;
  }


  public double getPayoff(int moment, ContextGraph contexts, Path path, StochasticDifferentialModel model) throws BondsException {
    double res;

    double amortisation1 = 1.;
    double amortisation2 = 1.;

    // Moment 0 only opens the first period and pays nothing. An appended expiry moment carries
    // only the principal exchange, with no coupon.
    if (moment == 0)
      res = 0;
    else if ((moment >= getNMoments()-1) && (!principalCouponCoincidence))
      res = -amortisation1 * principal1 + amortisation2 * principal2;
    else {
      double previousMoment = moments[moment-1];
      double currentMoment = moments[moment];

      // Both forward rates are read from the path as seen at the period start, covering
      // previousMoment to currentMoment.
      ContextGraph cg = path.getContextGraphAt(previousMoment);

      // A missing or non-forward-rate context fails at the cast below.
      Context context1 = cg.findByName(interestContext1);
      Context context2 = cg.findByName(interestContext2);

      double period1 = ((ForwardRateContext)context1).getForwardRate(previousMoment, currentMoment);
      double period2 = ((ForwardRateContext)context2).getForwardRate(previousMoment, currentMoment);
      res = -period1 * amortisation1 * principal1 + period2 * amortisation2 * principal2;

      // When expiry coincided with the last step, the principal exchange is added on top of the
      // final coupon.
      if (moment == getNMoments()-1)
        res = res + -amortisation1 * principal1 + amortisation2 * principal2;
    }
    return res;
  }


  public double getExpiry() {
    return expiry;
  }


  public boolean needsUpdatedModel() {
    return false;
  }
}
