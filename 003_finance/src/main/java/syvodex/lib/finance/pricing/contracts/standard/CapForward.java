/*
 * Forward-rate cap over an evenly spaced schedule. The constructor builds the moments from begin
 * to end in steps of tick. At each moment after the first, getPayoff pays principal times the
 * excess of the forward rate for the preceding period over capRate. The rate is read from the
 * context graph the path holds at the start of that period, using either the first forward-rate
 * context or a named one.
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
 * Implements a forward cap option using the
 * <i>ForwardRateContext</i> context.
 *
 * @see ForwardRateContext
 */
public class CapForward extends FixedExchangeMomentsContractCommon
        implements FixedExchangeMomentsContract {
    // fields

    private double principal;
    private double capRate;
    private String interestRateContextName = null;
    /**
     * Schedule built by the constructor; index 0 only opens the first period and pays nothing.
     */
    private double[] moments;

    // constructors

    public CapForward(double principal, double begin, double capRate, double tick, double end) {
        this.principal = principal;
        this.capRate = capRate;

        Vector vect = new Vector();
        // The 1e-9 slack and the snap to end keep the final date exact. With begin 0 and end 1,
        // tick 0.1 lands slightly off 1.0 on the tenth step and is stored as 1.0. Tick 0.3 stops
        // near 0.9, so end itself is not a moment.
        for (double i = begin; i <= end + 1e-9; i += tick) {
            vect.add(new Double((Math.abs(i - end) < 1e-9) ? end : i));
        }

        moments = new double[vect.size()];
        for (int i = 0; i <= moments.length - 1; i++) {
            moments[i] = ((Double) vect.get(i)).doubleValue();
        }

    } // constructor

    public CapForward(String interestRateContextName,
                      double principal, double begin, double capRate, double tick, double end)
            throws InvalidParametersException {
        this(principal, begin, capRate, tick, end);

        // A null name is allowed and keeps the first-forward-rate-context lookup.
        this.interestRateContextName = interestRateContextName;
    } // constructor

    // getters //
    public double[] getMoments() {
        return moments;
    }

    public int getNMoments() {
        return moments.length;
    }

    // implementation //

    public double getPayoff(int momentIndex, ContextGraph graph, Path path,
                            StochasticDifferentialModel model)
            throws BondsException {

        if (momentIndex > 0) {
            double t0 = moments[momentIndex - 1];
            double t1 = moments[momentIndex];

            Context rateContext = null;

            // The rate is fixed from the market state at period start t0 and covers t0 to t1. For
            // example, forward 0.04, capRate 0.03 and principal 1000 pay 10, and a forward at or
            // below 0.03 pays 0.
            ContextGraph subgraph = path.getContextGraphAt(t0);

            if (interestRateContextName == null) {
                // 6 = forward rate context type
                rateContext = subgraph.findFirstByType(Context.FORWARD_RATE);
            } else {
                rateContext = subgraph.findByName(interestRateContextName);
            }

            double ret = Math.max(((ForwardRateContext) rateContext).getForwardRate(t0, t1) - capRate, 0);
            return ret * principal;

        } else {
            return 0.0;
        }
    } // getPayoff

    public double getExpiry() {
        // If begin exceeds end the schedule is empty and this throws
        // ArrayIndexOutOfBoundsException.
        return moments[moments.length - 1];
    }

    public boolean needsUpdatedModel() {
        return false;
    }
}
