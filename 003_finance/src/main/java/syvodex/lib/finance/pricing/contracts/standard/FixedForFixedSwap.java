/*
 * Builds a two-leg fixed-rate swap and gives its cash flow at each moment of a payment grid. The
 * constructor steps from momentsOffset by paymentInterval up to expiry, appends expiry as an extra
 * moment when no step lands on it, and records in principalCouponCoincidence which case held.
 * getPayoff values each leg at the moment through Contracts.getUnderlyingValue, pays leg 1 and
 * receives leg 2, and uses that flag to decide whether the final moment carries coupons plus
 * principals or principals alone.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;


public class FixedForFixedSwap extends RegularPayoffContractCommon implements RegularPayoffContract {

  /* **************************************** ATTRIBUTES **************************************** */

  private double principal1;
  private double principal2;
  private double fixedRate1;
  private double fixedRate2;
  /**
   * For each leg, either a context name or a contract with its pricer is set and the other is left
   * null; both are passed to Contracts.getUnderlyingValue.
   */
  private String valueContext1 = null;
  private String valueContext2 = null;
  /**
   * Transient, so Java serialization does not write these contract objects.
   */
  private transient GeneralContract valueContract1 = null;
  private transient GeneralContract valueContract2 = null;
  private Pricer pricer1;
  private Pricer pricer2;
  private double expiry;

  private double moments[];
  private boolean principalCouponCoincidence; // true if last natural moment corresponds to expiry


  /* **************************************** METHODS **************************************** */
  private FixedForFixedSwap(
    double principal1, double principal2,
    double fixedRate1, double fixedRate2,
    String valueContext1, String valueContext2,
    GeneralContract valueContract1, GeneralContract valueContract2,
    Pricer pricer1, Pricer pricer2,
    double momentsOffset, double paymentInterval, double expiry)
  {
    this.principal1 = principal1;
    this.principal2 = principal2;
    this.fixedRate1 = fixedRate1;
    this.fixedRate2 = fixedRate2;
    this.valueContext1 = valueContext1;
    this.valueContext2 = valueContext2;
    this.valueContract1 = valueContract1;
    this.valueContract2 = valueContract2;
    this.pricer1 = pricer1;
    this.pricer2 = pricer2;
    this.expiry = expiry;

    // If momentsOffset exceeds expiry the vector stays empty and lastElement below throws
    // NoSuchElementException.
    Vector v = new Vector();

    // Example: momentsOffset 0, paymentInterval 0.5, expiry 1.2 yields steps 0, 0.5, 1.0; the next
    // step 1.5 exceeds 1.2 + 1e-9 and ends the loop.
    for (double i=momentsOffset; i<=expiry+1e-9; i=i+paymentInterval)
      v.add(new Double((Math.abs(i-expiry) < 1e-9) ? expiry : i));

    // A step within 1e-9 of expiry was stored as expiry itself, so rounding in the sum does not
    // split a principal-only moment off the last coupon.
    if ( ((Double)(v.lastElement())).doubleValue() == expiry ) {
      // The grid ended on expiry; with expiry 1.0 and the steps above the moments are 0, 0.5, 1.0,
      // and the last one pays coupons and principals together.
      moments = new double[v.size()];
      moments[v.size()-1] = expiry;
      principalCouponCoincidence = true;
    }
    else {
      // One extra slot holds expiry after the grid; with expiry 1.2 the moments become 0, 0.5,
      // 1.0, 1.2.
      moments = new double[v.size()+1];
      moments[v.size()] = expiry;
      principalCouponCoincidence = false;
    }

    // Copies every element of v, starting with momentsOffset; in the appended-expiry case
    // the last element of v is also copied.
    for (int i=0; i<=v.size()-1; i++)
      moments[i] = ((Double)v.get(i)).doubleValue();
  }


  /**
   * Both legs are valued through named contexts, so needsUpdatedModel returns false.
   */
  public FixedForFixedSwap (
    double principal1, double principal2,
    double fixedRate1, double fixedRate2,
    String valueContext1, String valueContext2,
    double momentsOffset, double paymentInterval, double expiry)
  {
    this(
     principal1, principal2,
     fixedRate1, fixedRate2,
     valueContext1, valueContext2,
     null, null,
     null, null,
     momentsOffset, paymentInterval, expiry);
  }

  public FixedForFixedSwap (
    double principal1, double principal2,
    double fixedRate1, double fixedRate2,
    GeneralContract valueContract1, Pricer pricer1,
    String valueContext2,
    double momentsOffset, double paymentInterval, double expiry)
  {
    this(
     principal1, principal2,
     fixedRate1, fixedRate2,
     null, valueContext2,
     valueContract1, null,
     pricer1, null,
     momentsOffset, paymentInterval, expiry);
    }

  public FixedForFixedSwap (
    double principal1, double principal2,
    double fixedRate1, double fixedRate2,
    String valueContext1,
    GeneralContract valueContract2, Pricer pricer2,
    double momentsOffset, double paymentInterval, double expiry)
  {
    this(
     principal1, principal2,
     fixedRate1, fixedRate2,
     valueContext1, null,
     null, valueContract2,
     null, pricer2,
     momentsOffset, paymentInterval, expiry);
  }

  public FixedForFixedSwap (
    double principal1, double principal2,
    double fixedRate1, double fixedRate2,
    GeneralContract valueContract1, Pricer pricer1,
    GeneralContract valueContract2, Pricer pricer2,
    double momentsOffset, double paymentInterval, double expiry)
  {
    this(
     principal1, principal2,
     fixedRate1, fixedRate2,
     null, null,
     valueContract1, valueContract2,
     pricer1, pricer2,
     momentsOffset, paymentInterval, expiry);
  }


  public double[] getMoments() {
    return moments;
  }


  public int getNMoments() {
    return moments.length;
  }


  public double getPayoff(int moment, ContextGraph contexts, StochasticDifferentialModel model) throws BondsException {
    double res;
    double value1 = Contracts.getUnderlyingValue(moments[moment], contexts, model, valueContext1, valueContract1, pricer1, -1);
    double value2 = Contracts.getUnderlyingValue(moments[moment], contexts, model, valueContext2, valueContract2, pricer2, -1);

    // Every moment pays coupons, moment 0 included, except an appended expiry moment, which takes
    // the else branch and exchanges only principals.
    if ((moment < getNMoments()-1) || (principalCouponCoincidence)) {
      double period1 = fixedRate1;
      double period2 = fixedRate2;
      // A coupon is rate times underlying value times principal, paid on leg 1 and received on leg
      // 2. Example: rates 0.05 and 0.04, principals 100 and 120, both values 1, give -5 + 4.8 =
      // -0.2.
      res = -period1 * value1 * principal1 + period2 * value2 * principal2;
      // When the grid ended on expiry the last moment also exchanges principals: in the example
      // -100 + 120 adds 20, for a total of 19.8.
      if (moment == getNMoments()-1) {
        res = res + -value1 * principal1 + value2 * principal2;
      }
    }
    else
      res = -value1 * principal1 + value2 * principal2;
    return res;
  }


  public double getExpiry() {
    return expiry;
  }


  /**
   * True when either leg is valued through a contract.
   */
  public boolean needsUpdatedModel() {
    if (valueContract1 == null && valueContract2 == null)
      return false;
    else
      return true;
    }
}
