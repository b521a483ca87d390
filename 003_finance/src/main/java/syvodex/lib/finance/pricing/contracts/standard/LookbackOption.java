package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.MaxContext;
import syvodex.lib.finance.pricing.contexts.MinContext;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContract;
import syvodex.lib.finance.pricing.core.contracts.RegularPayoffContractCommon;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;

/**
 * Lookback call or put contract.
 *
 * Parameters to the constructor:
 * <ul><li>Is it a CALL or a PUT?
 * <li>Floating or fixed strike?
 * <li>Payoff on min or max of underlying?
 * <li>Underlying and time to expiry
 * <li>Strike (if fixed strike option)
 * <li>Is it an American option?
 * <li>Optional ladder prices
 * </ul>
 *
 */
public class LookbackOption
        extends RegularPayoffContractCommon
        implements RegularPayoffContract {
    /**
     * These six codes must stay pairwise distinct. Each constructor check only accepts its own
     * pair, and the values are quoted in the error messages and the javadoc.
     */
    public static final int CALL = 0;
    public static final int PUT = 1;
    public static final int STRIKE = 2;
    public static final int RATE = 3;
    public static final int MIN = 4;
    public static final int MAX = 5;

    /**
     * The context name of the underlying contract.
     */
    private String underlyingContextName = null;

    /**
     * The expiry time of the option.
     */
    private double expiry;

    /**
     * The strike of the option.
     */
    private double strike;

    /**
     * The flag indicating call or put.
     */
    private int callPut;

    /**
     * The flag indicating floating or fixed strike,
     */
    private int strikeRate;

    /**
     * The flag indicating min or max of underlying.
     */
    private int minMax;

    /**
     * Optional ladder prices.
     */
    private double[] ladderPrices = null;

    /**
     * Whether it's an American option or not.
     */
    private boolean isAmerican;

    /**
     * Constructor of {@link LookbackOption}, without explicitly specifying an underlying contract.
     *
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     */
    public LookbackOption(int callPut,
                          int strikeRate,
                          int minMax,
                          double expiry,
                          double strike,
                          boolean isAmerican)
            throws InvalidParametersException {
        // Expiry and strike are stored without any range check. Strike is only read when
        // strikeRate is RATE.
        this.expiry = expiry;
        this.strike = strike;

        if ((callPut != CALL) && (callPut != PUT)) {
            throw new InvalidParametersException("Parameter upDown must be either CALL (0) or PUT (1); the actual value is " + callPut);
        }
        this.callPut = callPut;

        if ((strikeRate != STRIKE) && (strikeRate != RATE)) {
            throw new InvalidParametersException("Parameter strikeRate must be either STRIKE (2) or RATE (3); the actual value is " + strikeRate);
        }
        this.strikeRate = strikeRate;

        if ((minMax != MIN) && (minMax != MAX)) {
            throw new InvalidParametersException("Parameter strikeRate must be either MIN (4) or MAX (5); the actual value is " + minMax);
        }
        this.minMax = minMax;

        this.isAmerican = isAmerican;
    }

    /**
     * Constructor of {@link LookbackOption} with ladder prices, without explicitly specifying an underlying contract.
     *
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param ladderPrice    an array of ladder prices (ascending)
     */
    public LookbackOption(int callPut,
                          int strikeRate,
                          int minMax,
                          double expiry,
                          double strike,
                          boolean isAmerican,
                          double[] ladderPrice)
            throws InvalidParametersException {
        // The ladder array is kept as passed, not copied. It must be non-empty and ascending for
        // the lookup in getPayoff.
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican);
        if (ladderPrice == null) {
            throw new InvalidParametersException("Parameter ladderPrices cannot be null");
        }
        this.ladderPrices = ladderPrice;
    }

    /**
     * Constructor of {@link LookbackOption}.
     *
     * @param underlyingContextName the context name of the underlying contract
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     */
    public LookbackOption(String underlyingContextName,
                          int callPut,
                          int strikeRate,
                          int minMax,
                          double expiry,
                          double strike,
                          boolean isAmerican)
            throws InvalidParametersException {
        // Runs the full validation of the base constructor first. It then replaces the default
        // null context name, which otherwise makes getPayoff take the first underlying context of
        // type 2.
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican);
        if (underlyingContextName == null) {
            throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        }
        this.underlyingContextName = underlyingContextName;
    }


    /**
     * Constructor of {@link LookbackOption} with ladder prices.
     *
     * @param underlyingContextName the context name of the underlying contract
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param laderPrice     an array of ladder prices (ascending)
     */
    public LookbackOption(String underlyingContextName,
                          int callPut,
                          int strikeRate,
                          int minMax,
                          double expiry,
                          double strike,
                          boolean isAmerican,
                          double[] laderPrice)
            throws InvalidParametersException {
        // Chains through the ladder constructor, so the ladder null check runs before the name
        // check.
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, laderPrice);
        if (underlyingContextName == null) {
            throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        }
        this.underlyingContextName = underlyingContextName;
    }

    // Implement the contract interface.

    public double getExpiry() {
        return expiry;
    }

    /**
     * There is a single exercise moment at expiry, so getPayoff receives i = 0 and ignores it.
     */
    public double[] getMoments() {
        double[] r = {expiry};
        return r;
    }

    public int getNMoments() {
        return 1;
    }

    /**
     * Computes the lookback payoff from the stored extremum context combined with the underlying
     * value at expiry.
     */
    public double getPayoff(int i, ContextGraph contexts, StochasticDifferentialModel model)
            throws BondsException {
        // First get the value of the underlying.
        double underlyingValue = Contracts.getUnderlyingValue(expiry,
                                                              contexts,
                                                              model,
                                                              underlyingContextName,
                                                              null,
                                                              null,
                                                              Context.PRICE);

        // Now find the first underlying context in the tree, and find dependent extrema context.
        Context underlyingContext;
        if (underlyingContextName == null) {
            underlyingContext = contexts.findFirstByType(Context.PRICE);
        } else {
            underlyingContext = contexts.findByName(underlyingContextName);
        }

        double minmax;
        // The value at expiry is folded into the recorded extremum. Example: a recorded min of 90
        // and an expiry value of 85 give 85.
        if (minMax == MIN) {
            // The dependent extremum context must exist under the underlying context for this cast
            // and call to work.
            MinContext min = (MinContext) underlyingContext.findDependentContextOfType(Context.MIN);
            minmax = Math.min(min.getMin(), underlyingValue);
        } else {
            MaxContext max = (MaxContext) underlyingContext.findDependentContextOfType(Context.MAX);
            minmax = Math.max(max.getMax(), underlyingValue);
        }


        // Find ladder price if laderPrices were given
        if (ladderPrices != null) {
            // An empty ladder array makes this index throw ArrayIndexOutOfBoundsException.
            if (minmax <= ladderPrices[0]) {
                minmax = 0.0;
            } else {
                double ladder = ladderPrices[ladderPrices.length - 1];
                for (int j = 0; j <= ladderPrices.length - 2; j++) {
                    if (minmax <= ladderPrices[j + 1]) {
                        ladder = ladderPrices[j];
                        break;
                    }
                }
                minmax = ladder;
            }
        }


        // Calculate payoff.
        double value = 0;
        // With STRIKE, the extremum serves as the strike: spot 105 against a min of 90 gives a
        // call worth 15. With RATE, the extremum is compared with the fixed strike: a max of 120
        // against a strike of 100 gives a call worth 20.
        if (strikeRate == STRIKE) {
            if (callPut == CALL) {
                value = Math.max(underlyingValue - minmax, 0);
            } else {
                value = Math.max(minmax - underlyingValue, 0);
            }
        } else {
            if (callPut == CALL) {
                value = Math.max(minmax - strike, 0);
            } else {
                value = Math.max(strike - minmax, 0);
            }
        }

        return value;
    }

    /**
     * Returns 1 for American exercise and 0 for European.
     */
    public int getEarlyExercise() {
        return isAmerican ? BUYER_INITIATED : NO_EARLY_EXERCISE;
    }

    /**
     * The payoff reads only contexts and the model, so no updated model is required.
     */
    public boolean needsUpdatedModel() {
        return false;
    }

}
