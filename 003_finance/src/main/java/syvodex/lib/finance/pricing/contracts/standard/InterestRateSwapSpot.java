/*
 * Builds a payment schedule from start, step and expiry, then pays at each moment the coupon
 * difference between two principals at the spot rates of two named contexts, exchanging the
 * principals at expiry. The constructor fills moments once; getPayoff is then called per moment
 * index and uses principalCouponCoincidence to decide what the last index pays. Revaluation
 * factors are fixed at 1.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.SpotRateContext;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Interest rate swap like SwapForward, except that spot rates are used instead of forward rates
 * and the principals are not revalued.
 *
 * @see SwapForward
 */
public class InterestRateSwapSpot
        extends RegularPayoffContractCommon
        implements RegularPayoffContract {

    private double principal1;
    private double principal2;
    private String interestContext1;
    private String interestContext2;
    private double expiry;
    private double[] moments;
    /**
     * True when expiry is itself a coupon moment, so the last index pays coupon plus principals;
     * false when expiry was appended and pays principals only.
     */
    private boolean principalCouponCoincidence;

    public InterestRateSwapSpot(double principal1, double principal2,
                                String interestContext1, String interestContext2,
                                double start, double step,
                                double expiry) throws InvalidParametersException {
        this.principal1 = principal1;
        this.principal2 = principal2;

        if (interestContext1 == null) {
            throw new InvalidParametersException("Parameter interestContext1 cannot be null");
        }
        this.interestContext1 = interestContext1;

        if (interestContext2 == null) {
            throw new InvalidParametersException("Parameter interestContext2 cannot be null");
        }
        this.interestContext2 = interestContext2;
        this.expiry = expiry;

        Vector v = new Vector();
        // Times within 1e-9 of expiry are snapped to expiry so drift from t += step still lands on
        // it, and the 1e-9 in the bound keeps that time in the loop.
        for (double t = start; t <= expiry + 1e-9; t += step) {
            v.add(new Double((Math.abs(t - expiry) < 1e-9) ? expiry : t));
        }

        // The exact comparison relies on that snapping; a start beyond expiry leaves v empty and
        // lastElement throws. Example: start 0, step 0.5, expiry 1.2 gives v = 0, 0.5, 1.0, so
        // moments become 0, 0.5, 1.0, 1.2 with coincidence false.
        if (((Double) v.lastElement()).doubleValue() == expiry) {
            // Payment of principal and coupon coincide
            moments = new double[v.size()];
            moments[v.size() - 1] = expiry;
            principalCouponCoincidence = true;
        } else {
            // Expiry is appended after the last coupon moment.
            moments = new double[v.size() + 1];
            moments[v.size()] = expiry;
            principalCouponCoincidence = false;
        }

        // Copying starts at index 0, so moments[0] holds the start time. The last slot
        // was already filled with expiry above.
        for (int i = 0; i <= v.size() - 1; i++) {
            moments[i] = ((Double) v.get(i)).doubleValue();
        }
    }

    // Implement the contract interface.

    public double[] getMoments() {
        // Returns the internal array itself, so writing into it changes the schedule.
        return moments;
    }

    public int getNMoments() {
        return moments.length;
    }

    public double getPayoff(int i, ContextGraph contexts, StochasticDifferentialModel model)
            throws BondsException {
        double rf = 1;
        double rf2 = 1;

        // Every index but the last pays a coupon, index 0 included; the last pays one only when
        // expiry is a coupon moment.
        if ((i < getNMoments() - 1) || principalCouponCoincidence) {
            // Interim cash flows.
            double rate1 = ((SpotRateContext) contexts.findByName(interestContext1)).getSpotRate();
            double rate2 = ((SpotRateContext) contexts.findByName(interestContext2)).getSpotRate();

            // Example: rates 0.03 and 0.04 on principals of 100 give -3 + 4 = 1.
            double total = -rate1 * rf * principal1 + rate2 * rf2 * principal2;
            if (i == getNMoments() - 1) {
                // Final disbursement of principal.
                total += -rf * principal1 + rf2 * principal2;
            }
            return total;
        } else {
            // Final exchange of principals.
            return -rf * principal1 + rf2 * principal2;
        }
    }

    public double getExpiry() {
        return expiry;
    }

    public boolean needsUpdatedModel() {
        return false;
    }

}
