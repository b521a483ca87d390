package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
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
 * <li>Interval of extremum updates (the model's simulation step is used if it is larger)
 * <li>Start of period where extrema are checked
 * <li>End of period where extrema are updated
 * <li>Initial extremum
 * </ul>
 *
 */
public class LookbackOptionPathDependent
        extends FixedExchangeMomentsContractCommon
        implements FixedExchangeMomentsContract {
    /**
     * Same codes as in LookbackOption. The checks below accept only these values.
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
     * The underlying contract.
     */
    private transient GeneralContract underlyingContract = null;

    /**
     * Pricer to price the underlying.
     */
    private Pricer underlyingPricer = null;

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
     * Interval for updating discrete extremum
     */
    private double updatingInterval;

    /**
     * Start time for computing extremum
     */
    private double startOfExtremumComputingPeriod;

    /**
     * Last time extrema are updated
     */
    private double endOfExtremumUpdatingPeriod;

    /**
     * Initial extremum
     */
    private double initialExtremum;

    /**
     * Constructor of {@link LookbackOptionPathDependent}, without explicitly specifying an underlying contract.
     *
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param updatingInterval frequency of updates for discretely updated extrema
     * @param startOfComputingPeriod start of computing period for extrema
     * @param endOfUpdatingPeriod end of updating period for extrema
     * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        // Expiry, strike and the three period parameters are stored unchecked. The sampling loop
        // in getPayoff depends on their ordering.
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

        // updatingInterval may be zero or below the path step. getPayoff uses the larger of the
        // two, so sampling never gets finer than the path.
        this.updatingInterval = updatingInterval;
        this.startOfExtremumComputingPeriod = startOfComputingPeriod;
        this.endOfExtremumUpdatingPeriod = endOfUpdatingPeriod;
        this.initialExtremum = initialExtremum;
    }

    /**
     * Constructor of {@link LookbackOptionPathDependent} with ladder prices, without explicitly specifying an underlying contract.
     *
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param ladderPrice    an array of ladder prices (ascending)
     * @param updatingInterval frequency of updates for discretely updated extrema
     * @param startOfComputingPeriod start of computing period for extrema
     * @param endOfUpdatingPeriod end of updating period for extrema
     * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double[] ladderPrice,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updatingInterval, startOfComputingPeriod, endOfUpdatingPeriod,
                initialExtremum);
        if (ladderPrice == null) {
            throw new InvalidParametersException("Parameter ladderPrices cannot be null");
        }
        this.ladderPrices = ladderPrice;
    }

    /**
     * Constructor of {@link LookbackOptionPathDependent}.
     *
     * @param underlyingContextName the context name of the underlying contract
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param updatingInterval frequency of updates for discretely updated extrema
     * @param startOfComputingPeriod start of computing period for extrema
     * @param endOfUpdatingPeriod end of updating period for extrema
     * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(String underlyingContextName,
                                       int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updatingInterval, startOfComputingPeriod, endOfUpdatingPeriod,
                initialExtremum);
        if (underlyingContextName == null) {
            throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        }
        this.underlyingContextName = underlyingContextName;
    }


    /**
     * Constructor of {@link LookbackOptionPathDependent} with ladder prices.
     *
     * @param underlyingContextName the context name of the underlying contract
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param laderPrice     an array of ladder prices (ascending)
     * @param updatingInterval frequency of updates for discretely updated extrema
     * @param startOfComputingPeriod start of computing period for extrema
     * @param endOfUpdatingPeriod end of updating period for extrema
     * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(String underlyingContextName,
                                       int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double[] laderPrice,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, laderPrice, updatingInterval, startOfComputingPeriod, endOfUpdatingPeriod,
                initialExtremum);
        if (underlyingContextName == null) {
            throw new InvalidParametersException("Parameter underlyingContextName cannot be null");
        }
        this.underlyingContextName = underlyingContextName;
    }


    /**
     * Constructor of {@link LookbackOptionPathDependent} with an underlying contract and its pricer.
     *
     * @param underlyingContract the underlying contract
     * @param underlyingPricer   the pricer pricing the underlying contract
     * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
     * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
     * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
     * @param expiry         (> 0) the maturity of the option
     * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
     * @param isAmerican     true if the option is American style, false if it is European style
     * @param updatingInterval frequency of updates for discretely updated extrema
     * @param startOfComputingPeriod start of computing period for extrema
     * @param endOfUpdatingPeriod end of updating period for extrema
     * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(GeneralContract underlyingContract,
                                       Pricer underlyingPricer,
                                       int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        // The underlying contract field is transient. After deserialization it is null, and
        // getHistoricalUnderlyingValue then gets only the context name, which is null for this
        // constructor.
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, updatingInterval, startOfComputingPeriod, endOfUpdatingPeriod,
                initialExtremum);
        // The contract is assigned before the pricer check. A null pricer therefore still throws,
        // but only after the contract has been set on this discarded instance.
        if (underlyingContract == null) {
            throw new InvalidParametersException("Parameter underlyingContract cannot be null");
        }
        this.underlyingContract = underlyingContract;
        if (underlyingPricer == null) {
            throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
        }
        this.underlyingPricer = underlyingPricer;
    }

    /**
     * Constructor of {@link LookbackOptionPathDependent} with ladder prices.
     *
      * @param underlyingContract the underlying contract
      * @param underlyingPricer   the pricer pricing the underlying contract
      * @param callPut        (CALL/PUT) whether the option is a call (0) or a put (1)
      * @param strikeRate     (STRIKE/RATE) floating (2) or fixed (3) strike
      * @param minMax         (MIN/MAX) the option pays on the max (5) or min (4) of the underlying process
      * @param expiry         (> 0) the maturity of the option
      * @param strike         the strike price (used if strikeRate is RATE, ignored otherwise)
      * @param isAmerican     true if the option is American style, false if it is European style
      * @param laderPrice     an array of ladder prices (ascending)
      * @param updatingInterval frequency of updates for discretely updated extrema
      * @param startOfComputingPeriod start of computing period for extrema
      * @param endOfUpdatingPeriod end of updating period for extrema
      * @param initialExtremum initial extremum value
     */
    public LookbackOptionPathDependent(GeneralContract underlyingContract,
                                       Pricer underlyingPricer,
                                       int callPut,
                                       int strikeRate,
                                       int minMax,
                                       double expiry,
                                       double strike,
                                       boolean isAmerican,
                                       double[] laderPrice,
                                       double updatingInterval,
                                       double startOfComputingPeriod,
                                       double endOfUpdatingPeriod,
                                       double initialExtremum)
            throws InvalidParametersException {
        this(callPut, strikeRate, minMax, expiry, strike, isAmerican, laderPrice, updatingInterval, startOfComputingPeriod, endOfUpdatingPeriod,
                initialExtremum);
        if (underlyingContract == null) {
            throw new InvalidParametersException("Parameter underlyingContract cannot be null");
        }
        this.underlyingContract = underlyingContract;
        if (underlyingPricer == null) {
            throw new InvalidParametersException("Parameter underlyingPricer cannot be null");
        }
        this.underlyingPricer = underlyingPricer;
    }

    // Implement the contract interface.

    public double getExpiry() {
        return expiry;
    }

    /**
     * There is a single moment at expiry, and the extremum is rebuilt from the path when the
     * payoff is evaluated.
     */
    public double[] getMoments() {
        double[] r = {expiry};
        return r;
    }

    public int getNMoments() {
        return 1;
    }

    /**
     * Rebuilds the extremum by sampling the path, then applies the ladder and the payoff formula
     * shared with LookbackOption.
     */
    public double getPayoff(int i, ContextGraph contexts, Path path, StochasticDifferentialModel model)
            throws BondsException {
        // First get the value of the underlying at maturity.
        double underlyingValue = Contracts.getUnderlyingValue(expiry,
                                                              contexts,
                                                              model,
                                                              underlyingContextName,
                                                              underlyingContract,
                                                              underlyingPricer,
                                                              Context.PRICE);
        // Calculate min/max using model's step (unless update interval is larger).
        double intervalMinMax =
                Math.max(path.getTimeInterval(),
                        updatingInterval);
        // Start at the first time of the path.
        double time = path.getTime(0);

        // If the computing period began before the path's first time, the extremum seen so far is
        // taken from initialExtremum. Otherwise sampling starts from a neutral value.
        double minmax;
        if (startOfExtremumComputingPeriod < time) {
            // Initial min/max is initial minmax.
            minmax = initialExtremum;
        } else {
            // Initial min/max is +infinity/0.
            if (minMax == MIN) {
                minmax = Double.POSITIVE_INFINITY;
            } else {
                // A starting max of 0 is neutral only when the underlying values are non-negative.
                minmax = 0;
            }
        }

        // Sampling begins no earlier than the start of the computing period.
        time = Math.max(time, startOfExtremumComputingPeriod);

        // Now find min/max at maturity
        boolean continueLoop = true;
        double currentUnderlyingValue;
        // The loop always samples at least once, at the first sampling time. Example: first time 0,
        // interval 0.25, expiry 1 and end 0.6 sample at 0, 0.25 and 0.5; the next time, 0.75,
        // exceeds 0.6 and stops the loop.
        while (continueLoop) {
            currentUnderlyingValue = Contracts.getHistoricalUnderlyingValue(time,
                                                                            path,
                                                                            model,
                                                                            underlyingContextName,
                                                                            underlyingContract,
                                                                            underlyingPricer,
                                                                            Context.PRICE);
            if (minMax == MIN) {
                minmax = Math.min(minmax, currentUnderlyingValue);
            } else {
                minmax = Math.max(minmax, currentUnderlyingValue);
            }


            time += intervalMinMax;
            // Sampling stops at whichever comes first, expiry or the end of the updating period.
            if (time > Math.min(expiry, endOfExtremumUpdatingPeriod)) continueLoop = false;
        }


        // The expiry value is added only when updating runs through expiry. Otherwise the extremum
        // stays frozen at the last sample.
        if (endOfExtremumUpdatingPeriod >= expiry) {
            if (minMax == MIN) {
                minmax = Math.min(minmax, underlyingValue);
            } else {
                minmax = Math.max(minmax, underlyingValue);
            }
        }

        // Find ladder price if laderPrices were given
        if (ladderPrices != null) {
            // Same ladder rule as LookbackOption: ladder {100, 110, 120} maps 95 to 0, 105 to 100
            // and 125 to 120. An empty array throws here.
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
        // With STRIKE, the extremum acts as the strike against the expiry value. With RATE, it is
        // compared with the fixed strike.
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

    public boolean needsUpdatedModel() {
        return false;
    }

}
