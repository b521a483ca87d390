/*
 * Models a floor on forward rates paid over a grid of moments one interval apart, from
 * firstResetDate plus paymentInterval up to expiry. For each moment getPayoff takes the context
 * graph on the simulated path at the period start, reads the forward rate for the period ending at
 * the moment, and pays the shortfall below floorRate times principal.
 */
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


/**
 * Forward-rate floor: each payment moment pays the floor shortfall of the forward rate set at the
 * previous moment, or at firstResetDate for the first one.
 */
public class FloorForward extends FixedExchangeMomentsContractCommon implements FixedExchangeMomentsContract {

  /* **************************************** ATTRIBUTES **************************************** */
  private double principal;
  private double firstResetDate;
  private double floorRate;
  private String interestRateContextName = null;

  private double moments[];


  /* **************************************** METHODS **************************************** */

  public FloorForward(double principal, double firstResetDate, double floorRate, double paymentInterval, double expiry) {
    this.principal = principal;
    this.firstResetDate = firstResetDate;
    this.floorRate = floorRate;

    Vector v = new Vector();

    // Example: firstResetDate 0, paymentInterval 0.25, expiry 1.0 gives moments 0.25, 0.5, 0.75,
    // 1.0; expiry is not appended when no step lands on it, so getExpiry then returns the last
    // step.
    for (double i= firstResetDate+paymentInterval; i<=expiry+1e-9; i=i+paymentInterval)
      v.add(new Double((Math.abs(i-expiry) < 1e-9) ? expiry : i));

    // When firstResetDate + paymentInterval exceeds expiry the vector is empty and lastElement
    // throws NoSuchElementException.
    if ( ((Double)(v.lastElement())).doubleValue() == expiry ) {
      moments = new double[v.size()];
    }
    else {
      moments = new double[v.size()];
    }

    for (int i=0; i<=moments.length-1; i++)
      moments[i] = ((Double)v.get(i)).doubleValue();
  }


  public FloorForward(String interestRateContextName, double principal, double firstResetDate, double floorRate, double paymentInterval, double expiry) throws InvalidParametersException {
    this(principal, firstResetDate, floorRate, paymentInterval, expiry);
    // Set after delegation; while it stays null, getPayoff takes the first forward-rate context in
    // the graph instead of looking one up by name.
    this.interestRateContextName = interestRateContextName;
  }


  public double[] getMoments() {
    return moments;
  }


  public int getNMoments() {
    return moments.length;
  }


  public double getPayoff(int moment, ContextGraph contexts, Path path, StochasticDifferentialModel model) throws BondsException {
    double res;
    // Moment 0 resets at firstResetDate; later moments reset at the preceding moment.
    if (moment >= 0) {
      double start = (moment > 0) ? moments[moment-1] : firstResetDate;
      double end = moments[moment];

      // The rate comes from the path's context graph at the period start, not from the contexts
      // argument.
      ContextGraph cg = path.getContextGraphAt(start);

      Context context;
      if (interestRateContextName == null)
        context = cg.findFirstByType(Context.FORWARD_RATE); // forward rate context type
      else
        context = cg.findByName(interestRateContextName);

      double rate = ((ForwardRateContext)context).getForwardRate(start,end);

      // Example: floorRate 0.03, forward rate 0.02, principal 1000 pays 10; a rate at or above the
      // floor pays 0.
      res = Math.max(floorRate - rate, 0) * principal;
    }
    else
      res = 0;

    return res;
  }



  public double getExpiry() {
    return moments[moments.length-1];
  }


  public boolean needsUpdatedModel() {
    return false;
  }
}
