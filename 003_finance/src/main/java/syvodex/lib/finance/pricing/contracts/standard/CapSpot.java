/*
 * Spot-rate cap over an evenly spaced schedule. The constructor builds moments from begin to end
 * in steps of tick, and getPayoff pays principal times the excess of the spot rate at that moment
 * over capRate, floored at zero. The rate comes from Contracts.getUnderlyingValue with the
 * optional context name and no underlying contract.
 */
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
 * Implements a cap option using the <i>SpotRateContext</i> context.
 */
public class CapSpot extends RegularPayoffContractCommon implements RegularPayoffContract {
    // fields

    private double principal;
    private double capRate;
    private String interestRateContextName = null;
    /**
     * Every moment, including the first, is a payment date. With a spot rate of 0.05 there,
     * capRate 0.03 and principal 1000000, getPayoff returns 20000.
     */
    private double[] moments;

    // constructors

    public CapSpot(double principal, double begin, double capRate, double tick, double end) {
        this.principal = principal;
        this.capRate = capRate;

        Vector vect = new Vector();
        // A date within 1e-9 of end is stored as end, and end is a moment only when the steps
        // reach it.
        for (double i = begin; i <= end + 1e-9; i += tick) {
            vect.add(new Double((Math.abs(i - end) < 1e-9) ? end : i));
        }

        moments = new double[vect.size()];
        for (int i = 0; i <= moments.length - 1; i++) {
            moments[i] = ((Double) vect.get(i)).doubleValue();
        }

    } // constructor

    public CapSpot(String interestRateContextName,
                   double principal, double begin, double capRate, double tick, double end)
            throws InvalidParametersException {
        this(principal, begin, capRate, tick, end);

        // Null is allowed and is passed on to the rate lookup unchanged.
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

    public double getPayoff(int momentIndex, ContextGraph graph,
                            StochasticDifferentialModel model)
            throws BondsException {
        // 4 = spot rate context type
        return Math.max(Contracts.getUnderlyingValue(moments[momentIndex], graph, model,
                interestRateContextName, null, null, Context.SPOT_RATE)
                - capRate, 0) * principal;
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
