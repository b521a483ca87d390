/*
 * Prices a European or American call whose underlying value is itself a fair value computed at
 * maturity by a separate pricer on the given model, so each payoff evaluation runs a nested
 * pricing.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Call option, illustration of a contract with second order pricing
 *
 */
public class SecondOrderCallOptionExample extends RegularPayoffContractCommon
        implements RegularPayoffContract {
    double maturity;
    double strike;
    GeneralContract underlying;
    // Pricer for underlying
    Pricer underlyingPricer;
    // Whether it's an American option or not.
    boolean isAmerican;

    /**
     * Package-private with no null checks; a null underlying or pricer fails only when getPayoff
     * runs.
     */
    SecondOrderCallOptionExample(
                double maturity,
                double strike,
                boolean isAmerican,
                GeneralContract underlying,
                Pricer underlyingPricer) {
        this.maturity = maturity;
        this.strike = strike;
        this.underlying = underlying;
        this.underlyingPricer = underlyingPricer;
        this.isAmerican = isAmerican;
    }

    // Implement the contract interface.

    public double getExpiry() {
        return maturity;
    }

    public double[] getMoments() {
        double[] moments = {maturity};
        return moments;
    }

    public int getNMoments() {
        return 1;
    }

    public double getPayoff(int i, ContextGraph contexts, StochasticDifferentialModel model)
            throws BondsException {
        // On model simulation paths, price underlying using underlying pricer.
        double u = underlyingPricer.getFairValue(underlying, model, maturity).getPrice();

        // Example: an underlying worth 105 against strike 100 gives 5, and anything below strike
        // gives 0; i and contexts are ignored since maturity is the only moment.
        return Math.max(u - strike, 0);
    }

    public int getEarlyExercise() {
        return isAmerican ? BUYER_INITIATED : NO_EARLY_EXERCISE;
    }

    public boolean needsUpdatedModel() {
        // Returns true since the payoff hands the model straight to the underlying pricer rather
        // than reading context values.
        return true;
    }
}
