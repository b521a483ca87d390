/*
 * Cash-or-nothing binary option with one payment date. getPayoff reads the underlying at expiry
 * through Contracts.getUnderlyingValue and pays amount when it ends strictly above the strike for
 * a call, or strictly below it for a put, and zero otherwise. The underlying is the default price
 * lookup, a named context, or another contract with its pricer; only the last makes
 * needsUpdatedModel true. Early exercise is reported as buyer-initiated when isAmerican is set.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Implements a binary option.
 */
public class BinaryOption extends RegularPayoffContractCommon implements RegularPayoffContract {
    // constants
    public static final int CALL = 0;
    /**
     * Only CALL and PUT pass the constructor check; any other type value is rejected.
     */
    public static final int PUT = 1;

    // fields

    private String underlyingContextName = null;
    /**
     * Set together with the pricer by the contract constructor, which leaves the context name
     * null; transient, so default Java serialization skips it.
     */
    private transient GeneralContract underlyingContract = null;
    private Pricer underlyingPricer = null;

    /**
     * Expiry is also the single payoff moment reported by getMoments.
     */
    double expiry;
    double strike;
    double amount;
    int type;
    boolean isAmerican;

    // constructors //
    
    public BinaryOption(int type, double expiry, double strike, double amount,
                       boolean isAmerican)
                throws InvalidParametersException {
        // Expiry, strike and amount are stored unchecked; only type is validated.
        this.expiry = expiry;

        if (type != CALL && type != PUT)
            throw new InvalidParametersException("Parameter type must be either CALL or PUT");
        this.type = type;

        this.strike = strike;
        this.amount = amount;
        this.isAmerican = isAmerican;
    }

    // call / put option ; underlying is another financial context (e.g., spot rate)
    public BinaryOption(String underlyingContextName,
                       int type, double expiry, double strike, double amount,
                       boolean isAmerican)
                throws InvalidParametersException {
        // The delegated checks run first, so an invalid type is reported before a null name.
        this(type, expiry, strike, amount, isAmerican);

        if (underlyingContextName == null)
            throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        this.underlyingContextName = underlyingContextName;
    }

    // call / put option ; underlying is another contract
    public BinaryOption(GeneralContract underlyingContract, Pricer underlyingPricer,
                       int type, double expiry, double strike, double amount,
                       boolean isAmerican)
                throws InvalidParametersException {
        this(type, expiry, strike, amount, isAmerican);

        if (underlyingContract == null)
            throw new InvalidParametersException("Parameter underlyingContract cannot be null");
        this.underlyingContract = underlyingContract;

        if (underlyingPricer == null)
            throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
        this.underlyingPricer = underlyingPricer;
    }

    // getters //

    public double getExpiry() {
        return expiry;
    }

    public double[] getMoments() {
        // Returns a new one-element array on each call.
        return new double[] { expiry };
    }

    public int getNMoments() {
        return 1;
    }

    // implementation //

    public double getPayoff(int momentIndex,  ContextGraph graph,
                                    StochasticDifferentialModel model)
                throws BondsException {
        // 2 = spot price context type
        double x = Contracts.getUnderlyingValue(expiry, graph, model,
                                                   underlyingContextName, underlyingContract,
                                                   underlyingPricer, Context.PRICE);

        // The underlying is always read at expiry, whatever momentIndex is.
        double payoff;

        // Ties pay nothing on either side. With strike 100 and amount 10, x = 105 pays 10 for a
        // call and 0 for a put, and x = 100 pays 0 for both.
        if (type == CALL) {
            if (x > strike) {
                payoff = amount;
            } else {
                payoff = 0.0;
            }
        } else // type == PUT
        {
            if (x < strike) {
                payoff = amount;
            } else {
                payoff = 0.0;
            }
        }

        return payoff;
    }

    // 1 = exercisable at each moment, 0 = at no moment
    public int getEarlyExercise() {
		// American options report buyer-initiated exercise, and all others report none.
		if (isAmerican) return BUYER_INITIATED;
		else return NO_EARLY_EXERCISE;
    }

    public boolean needsUpdatedModel() {
        // True only when the underlying is another contract.
        if (underlyingContract == null)
			return false;
        else
            return true;
    }
}
