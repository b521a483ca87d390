/*
 * Fixed-rate bond cash flows. The constructor lays out coupon dates from startTime in steps of tau
 * up to bondMat, each paying cpn times nominal, and ensures the last moment is bondMat and repays
 * nominal. getPayoff then just indexes the precomputed amounts.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import java.util.Vector;

import syvodex.lib.finance.pricing.contracts.DeterministContract;
import syvodex.lib.finance.pricing.contracts.DeterministContractCommon;

/**
 * Implements a fixed-rate coupon bond.
 */
public class CouponBond extends DeterministContractCommon implements DeterministContract {
    // fields

    private double expiry;
    private double[] moments;
    private double[] amounts;

    // constructors

    public CouponBond(double nominal, double startTime, double cpn, double tau, double bondMat) {
        this.expiry = bondMat;

        Vector vect = new Vector();
        double amount = cpn * nominal;

        // Dates within 1e-9 of bondMat are snapped to it, so the exact equality test below
        // recognises a schedule that lands on maturity.
        for (double i = startTime; i <= bondMat + 1e-9; i += tau) {
            vect.add(new Double((Math.abs(i - bondMat) < 1e-9) ? bondMat : i));
        }

        // If startTime is past bondMat no dates are generated, and the schedule is only bondMat
        // paying nominal.
        double lastMoment = Double.NEGATIVE_INFINITY;
        if (vect.size() > 0) {
            lastMoment = ((Double) vect.lastElement()).doubleValue();
        }

        // With nominal 100 and cpn 0.05, start 1, tau 1 and bondMat 3 give moments 1, 2, 3 paying
        // 5, 5, 105. Start 0, tau 0.8 and bondMat 2 give 0, 0.8, 1.6, 2 paying 5, 5, 5, 100, where
        // the added maturity moment carries no coupon.
        if (lastMoment == bondMat) {
            moments = new double[vect.size()];
            moments[vect.size() - 1] = bondMat;

            amounts = new double[vect.size()];
            amounts[vect.size() - 1] = amount + nominal;
        } else {
            moments = new double[vect.size() + 1];
            moments[vect.size()] = bondMat;

            amounts = new double[vect.size() + 1];
            amounts[vect.size()] = nominal;
        }

        // Fills every slot but the last, which the branch above already set.
        for (int i = 0; i <= moments.length - 2; i++) {
            amounts[i] = amount;
            moments[i] = ((Double) vect.get(i)).doubleValue();
        }
    } // constructor

    // getters //

    public double[] getMoments() {
        return moments;
    }

    public int getNMoments() {
        return moments.length;
    }

    // implementation //

    public double getPayoff(int momentIndex) {
        return amounts[momentIndex];
    }

    public double getExpiry() {
        return expiry;
    }

    public boolean needsUpdatedModel() {
        return false;
    }
}
