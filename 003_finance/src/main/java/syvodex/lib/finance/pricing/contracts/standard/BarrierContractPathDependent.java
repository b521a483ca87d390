/*
 * Prices barrier-style options that wrap another fixed-moment contract. getPayoff walks one
 * simulated path from its first time to the wrapped contract's expiry, sampling a price at a fixed
 * step and testing it against one level or against an upper and lower band. A plain barrier is
 * decided by the first sample beyond the level. The Parisian and Parasian kinds instead time the
 * stays beyond it, either one unbroken stay or all stays summed, against timeToTrigger. The result
 * and the in/out setting then choose between the wrapped contract's own payoff and a fixed rebate.
 */
package syvodex.lib.finance.pricing.contracts.standard;

import syvodex.lib.finance.pricing.BondsException;
import syvodex.lib.finance.pricing.InvalidParametersException;
import syvodex.lib.finance.pricing.Pricer;
import syvodex.lib.finance.pricing.contexts.Context;
import syvodex.lib.finance.pricing.contexts.ContextGraph;
import syvodex.lib.finance.pricing.contexts.PriceContext;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContract;
import syvodex.lib.finance.pricing.contracts.FixedExchangeMomentsContractCommon;
import syvodex.lib.finance.pricing.contracts.GeneralContract;
import syvodex.lib.finance.pricing.contracts.GeneralContractCommon;
import syvodex.lib.finance.pricing.contracts.Path;
import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.core.contracts.Contracts;
import syvodex.lib.finance.pricing.core.util.functions.ConstFImpl;
import syvodex.lib.finance.pricing.models.StochasticDifferentialModel;
import syvodex.lib.finance.pricing.util.functions.Function;

/**
 * Implements Barrier, Parisian and Parasian options.
 * <p/>
 * Only one / two boundaries are allowed at a time.
 */
public class BarrierContractPathDependent extends FixedExchangeMomentsContractCommon
        implements FixedExchangeMomentsContract {
    // static fields

    public static final int BARRIER = 0x1;
    /**
     * Kept private because it only marks multiplicity. Every constant in this class has a distinct
     * value, so a value passed in the wrong argument slot fails the constructor checks; for
     * example UP (5) given as type is not 1, 3 or 4.
     */
    private static final int DOUBLE_BARRIER = 0x2;
    /**
     * Fires once a single unbroken stay beyond the barrier lasts timeToTrigger.
     */
    public static final int PARISIAN = 0x3;
    /**
     * Fires once the stays beyond the barrier, summed over all visits, reach timeToTrigger.
     */
    public static final int PARASIAN = 0x4;

    /**
     * Direction of a single barrier: UP is beyond at or above the level, DOWN at or below it;
     * checkCondition reads it only when multiplicity is BARRIER.
     */
    public static final int UP = 0x5;
    public static final int DOWN = 0x6;

    /**
     * IN pays the wrapped contract only when the barrier event happened, OUT only when it did not;
     * the other case pays the rebate.
     */
    public static final int IN = 0x7;
    public static final int OUT = 0x8;

    // fields

    private int multiplicity;
    /**
     * Set to BARRIER by the single-level constructors and DOUBLE_BARRIER by the band constructors;
     * checkCondition branches on it.
     */
    private int type;
    private int upDown;
    private int inOut;
    /**
     * Fixed amount returned in place of the wrapped payoff when the in/out rule rejects the path,
     * whatever the moment index.
     */
    private double rebate;

    /**
     * Level for a single barrier, evaluated at each sample time so it may vary along the path;
     * like the other function and contract fields it is transient, so default Java serialization
     * does not write it.
     */
    private transient Function barrierLevel;
    /**
     * Band edges, set only by the double-barrier constructors.
     */
    private transient Function upBarrier;
    private transient Function downBarrier;
    /**
     * Time the Parisian or Parasian clock must reach, in the path's time units; getPayoff never
     * reads it for a plain barrier.
     */
    private double timeToTrigger;

    /**
     * Contract whose payoff is passed through or replaced by the rebate, and which also supplies
     * expiry, moments and early exercise.
     */
    private transient FixedExchangeMomentsContract contract;
    /**
     * Requested sampling step; getPayoff never steps finer than the path's own interval.
     */
    private double monitoringInterval;

    /**
     * Optional source of the monitored price. A constructor sets either this name, or a contract
     * together with the pricer that values it, and never both; the plain constructors leave all
     * three null.
     */
    private String triggeredByContextName = null;
    private transient GeneralContract triggeredByContract = null;
    private Pricer triggeredByPricer = null;

    // constructors

    // single barrier - constant level
    public BarrierContractPathDependent(int type, int upDown, int inOut,
                                        double barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        // Wraps the constant in a ConstFImpl function so checkCondition evaluates it at any time
        // exactly like a caller-supplied level.
        this(type, upDown, inOut, new ConstFImpl(barrierLevel, 1).toFunction(),
                rebate, contract, monitoringInterval, timeToTrigger);
    }

    // single barrier - function
    public BarrierContractPathDependent(int type, int upDown, int inOut,
                                        Function barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        multiplicity = BARRIER;

        // Checks run in the order upDown, inOut, level, type, contract, so the first invalid
        // argument in that order is the one reported.
        if (upDown != UP && upDown != DOWN)
            throw new InvalidParametersException("Parameter upDown must be either UP (" + UP
                    + ") or DOWN (" + DOWN + "); the actual value is " + upDown);
        this.upDown = upDown;

        if (inOut != IN && inOut != OUT)
            throw new InvalidParametersException("Parameter inOut must be either IN (" + IN
                    + ") or OUT (" + OUT + "); the actual value is " + inOut);
        this.inOut = inOut;

        if (barrierLevel == null)
            throw new InvalidParametersException("Parameter barrierLevel cannot be null");
        this.barrierLevel = barrierLevel;

        // DOUBLE_BARRIER is rejected here, because multiplicity is decided by which constructor
        // runs, not by type.
        if (type != BARRIER && type != PARISIAN && type != PARASIAN)
            throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
        this.type = type;

        this.rebate = rebate;

        if (contract == null)
            throw new InvalidParametersException("Parameter contract cannot be null");
        this.contract = contract;

        // Not validated; a value at or below the path's step leaves the path step in force, since
        // getPayoff takes the larger of the two.
        this.monitoringInterval = monitoringInterval;

        this.timeToTrigger = timeToTrigger;
    }

    // double barrier - constant levels
    public BarrierContractPathDependent(int type, int upDown, int inOut,
                                        double upBarrier, double downBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        // The caller passes the upper edge first, but the function constructor takes the lower
        // edge first, so the two are swapped into downBarrier, upBarrier order here.
        this(type, upDown, inOut,
                new ConstFImpl(downBarrier, 1).toFunction(),
                new ConstFImpl(upBarrier, 1).toFunction(),
                rebate, contract, monitoringInterval, timeToTrigger);
    }

    // double barrier - functions
    public BarrierContractPathDependent(int type, int upDown, int inOut,
                                        Function downBarrier, Function upBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        multiplicity = DOUBLE_BARRIER;

        if (upDown != UP && upDown != DOWN)
            throw new InvalidParametersException("Parameter upDown must be either UP (" + UP
                    + ") or DOWN (" + DOWN + "); the actual value is " + upDown);
        this.upDown = upDown;

        if (inOut != IN && inOut != OUT)
            throw new InvalidParametersException("Parameter inOut must be either IN (" + IN
                    + ") or OUT (" + OUT + "); the actual value is " + inOut);
        this.inOut = inOut;

        // checkCondition treats a sample at or above upBarrier, or at or below downBarrier, as
        // beyond the band.
        this.downBarrier = downBarrier;
        this.upBarrier = upBarrier;

        if (type != BARRIER && type != PARISIAN && type != PARASIAN)
            throw new InvalidParametersException("Parameter type must be BARRIER, PARISIAN or PARASIAN");
        this.type = type;

        this.rebate = rebate;

        if (contract == null)
            throw new InvalidParametersException("Parameter contract cannot be null");
        this.contract = contract;

        this.monitoringInterval = monitoringInterval;

        this.timeToTrigger = timeToTrigger;
    }


    // single barrier - constant level
    // - triggered by another contract, identified by name
    public BarrierContractPathDependent(String triggeredByContextName,
                                        int type, int upDown, int inOut,
                                        double barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        // The plain constructor runs first, so type, direction and contract are validated before
        // the trigger name. The name is then passed to every price lookup in getPayoff.
        this(type, upDown, inOut, barrierLevel, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContextName == null)
            throw new InvalidParametersException("Parameter triggeredByContextName cannot be null");
        this.triggeredByContextName = triggeredByContextName;
    }

    // single barrier - function
    // - triggered by another contract, identified by name
    public BarrierContractPathDependent(String triggeredByContextName,
                                        int type, int upDown, int inOut,
                                        Function barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        this(type, upDown, inOut, barrierLevel, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContextName == null)
            throw new InvalidParametersException("Parameter triggeredByContextName cannot be null");
        this.triggeredByContextName = triggeredByContextName;
    }

    // double barrier - constant levels
    // - triggered by another contract, identified by name
    public BarrierContractPathDependent(String triggeredByContextName,
                                        int type, int upDown, int inOut,
                                        double upBarrier, double downBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        // These double arguments select the constant-level band constructor, which keeps the
        // up-then-down order.
        this(type, upDown, inOut, upBarrier, downBarrier, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContextName == null)
            throw new InvalidParametersException("Parameter triggeredByContextName cannot be null");
        this.triggeredByContextName = triggeredByContextName;
    }

    // double barrier - functions
    // - triggered by another contract, identified by name
    public BarrierContractPathDependent(String triggeredByContextName,
                                        int type, int upDown, int inOut,
                                        Function downBarrier, Function upBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        this(type, upDown, inOut, downBarrier, upBarrier, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContextName == null)
            throw new InvalidParametersException("Parameter triggeredByContextName cannot be null");
        this.triggeredByContextName = triggeredByContextName;
    }


    // single barrier - constant level
    // - triggered by another contract, identified by value
    public BarrierContractPathDependent(GeneralContract triggeredByContract, Pricer triggeredByPricer,
                                        int type, int upDown, int inOut,
                                        double barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        // The trigger contract and its pricer are both required, and a non-null trigger contract
        // makes needsUpdatedModel return true.
        this(type, upDown, inOut, barrierLevel, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContract == null)
            throw new InvalidParametersException("Parameter triggeredByContract cannot be null");
        this.triggeredByContract = triggeredByContract;

        if (triggeredByPricer == null)
            throw new InvalidParametersException("Parameter triggeredByPricer cannot be null");
        this.triggeredByPricer = triggeredByPricer;
    }

    // single barrier - function
    // - triggered by another contract, identified by value
    public BarrierContractPathDependent(GeneralContract triggeredByContract, Pricer triggeredByPricer,
                                        int type, int upDown, int inOut,
                                        Function barrierLevel, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        this(type, upDown, inOut, barrierLevel, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContract == null)
            throw new InvalidParametersException("Parameter triggeredByContract cannot be null");
        this.triggeredByContract = triggeredByContract;

        if (triggeredByPricer == null)
            throw new InvalidParametersException("Parameter triggeredByPricer cannot be null");
        this.triggeredByPricer = triggeredByPricer;
    }

    // double barrier - constant levels
    // - triggered by another contract, identified by value
    public BarrierContractPathDependent(GeneralContract triggeredByContract, Pricer triggeredByPricer,
                                        int type, int upDown, int inOut,
                                        double upBarrier, double downBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws BondsException {
        this(type, upDown, inOut, upBarrier, downBarrier, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContract == null)
            throw new InvalidParametersException("Parameter triggeredByContract cannot be null");
        this.triggeredByContract = triggeredByContract;

        if (triggeredByPricer == null)
            throw new InvalidParametersException("Parameter triggeredByPricer cannot be null");
        this.triggeredByPricer = triggeredByPricer;
    }

    // double barrier - functions
    // - triggered by another contract, identified by value
    public BarrierContractPathDependent(GeneralContract triggeredByContract, Pricer triggeredByPricer,
                                        int type, int upDown, int inOut,
                                        Function downBarrier, Function upBarrier, double rebate,
                                        FixedExchangeMomentsContract contract, double monitoringInterval, double timeToTrigger)
            throws InvalidParametersException {
        this(type, upDown, inOut, downBarrier, upBarrier, rebate, contract, monitoringInterval, timeToTrigger);

        if (triggeredByContract == null)
            throw new InvalidParametersException("Parameter triggeredByContract cannot be null");
        this.triggeredByContract = triggeredByContract;

        if (triggeredByPricer == null)
            throw new InvalidParametersException("Parameter triggeredByPricer cannot be null");
        this.triggeredByPricer = triggeredByPricer;
    }


    // getters //

    public double getExpiry() {
        // The expiry is the wrapped contract's, so monitoring ends when that contract expires.
        return contract.getExpiry();
    }

    public double[] getMoments() {
        // Payoff dates are the wrapped contract's, and getPayoff reruns the full path scan for
        // each moment index.
        return contract.getMoments();
    }

    public int getNMoments() {
        return contract.getNMoments();
    }

    // implementation //

    // checks the barrier condition
    private boolean checkCondition(double x, double t)
            throws NotDefinedException {
        // Returns true when x lies beyond the barrier at time t, with the boundary included. For
        // example, UP with level 100 gives true for x = 100 and x = 101 but false for 99.9; a band
        // of 90 to 110 gives true for 90 or 115 and false for 100.
        if (multiplicity == BARRIER) {
            if (upDown == UP) {
                if (x >= barrierLevel.getValueAt(t))
                    return true;
            } else if (x <= barrierLevel.getValueAt(t))
                return true;
        } else {
            // The upper edge is tested first, and the lower edge is evaluated only when x is below
            // the upper one.
            if (x >= upBarrier.getValueAt(t) || x <= downBarrier.getValueAt(t))
                return true;
        }

        return false;
    } // checkCondition


    /**
     * Scans the path to decide barrierCrossed, then maps it through inOut. Crossed with IN, or not
     * crossed with OUT, returns the wrapped payoff for momentIndex; the other two cases return the
     * rebate.
     */
    public double getPayoff(int momentIndex, ContextGraph graph, Path path,
                            StochasticDifferentialModel model)
            throws BondsException {

        // Path step 0.01 with monitoringInterval 0.05 samples every 0.05, while monitoringInterval
        // 0 keeps the 0.01 step.
        double monitorWithInterval = Math.max(path.getTimeInterval(), monitoringInterval);

        boolean barrierCrossed = false;
        // inTheWindow is true while the latest sample was beyond the barrier, and lastIn is the
        // sample time at which the current stay began.
        boolean inTheWindow = false;
        double lastIn = path.getTime(0);
        // Sum of the lengths of earlier stays beyond the barrier, each measured from its entry
        // sample to the first sample back inside; only PARASIAN reads it.
        double totalOut = 0.0;

        double t = lastIn;
        // Sampling continues while t is at or below this expiry. Starting at 0 with step 0.25 and
        // expiry 1.0, the loop samples 0, 0.25, 0.5, 0.75 and 1.0, and t = 1.25 ends it.
        double expiry = contract.getExpiry();

        for (; ; ) {
            // 2 = spot price context type
            double x = Contracts.getHistoricalUnderlyingValue(t, path, model,
                    triggeredByContextName, triggeredByContract, triggeredByPricer,
                    Context.PRICE);

            if (type == BARRIER) {
                // A plain barrier stops at the first sample beyond the level, and no later sample
                // can undo that.
                if (checkCondition(x, t)) {
                    barrierCrossed = true;
                    break;
                }
            } else {
                if (!inTheWindow) {
                    // A stay is timed from this sample, not from an interpolated crossing time.
                    if (checkCondition(x, t)) {
                        inTheWindow = true;
                        lastIn = t;
                    }
                } else {
                    if (type == PARISIAN) {
                        // This test comes before the exit check, so a stay is credited up to the
                        // current sample even if that sample is already back inside. With step 0.1
                        // and timeToTrigger 0.25, samples beyond the barrier at 0.0 through 0.3
                        // fire at t = 0.3, since 0.3 - 0.0 >= 0.25.
                        if (t - lastIn >= timeToTrigger) {
                            barrierCrossed = true;
                            break;
                        }
                    } else // type == PARASIAN
                    {
                        // Step 0.1, timeToTrigger 0.25: beyond at 0.0 and 0.1 and back inside at
                        // 0.2 makes totalOut 0.2. After re-entry at 0.5, at t = 0.6 the sum 0.2 +
                        // 0.1 reaches 0.3 and fires.
                        if ((totalOut + t - lastIn) >= timeToTrigger) {
                            barrierCrossed = true;
                            break;
                        }
                    }

                    // Leaving closes the current stay and adds its length to totalOut; the next
                    // entry resets lastIn.
                    if (!checkCondition(x, t)) {
                        inTheWindow = false;
                        totalOut += t - lastIn;
                    }
                }
            }

            // Time advances by repeated addition, so after many steps t can drift slightly from an
            // exact multiple of the step.
            t += monitorWithInterval;

            // expiry date was reached;
            // apply the expiry date logic as if expiryVal was a sample underlying price
            if (t > expiry) {
                // The expiry value is the first spot-price context (type 2) in the graph when no
                // trigger source is set; otherwise it comes from the trigger source at expiry.
                double expiryVal = (triggeredByContextName == null && triggeredByContract == null)
                        ? ((PriceContext) graph.findFirstByType(Context.PRICE)).getPrice()
                        : Contracts.getHistoricalUnderlyingValue(expiry, path, model,
                        triggeredByContextName, triggeredByContract, triggeredByPricer, Context.PRICE);
                // The expiry check runs once after the last sample, so a sample landing exactly on
                // expiry is tested by the loop and again here.
                if (type == BARRIER) {
                    if (checkCondition(expiryVal, expiry)) {
                        barrierCrossed = true;
                    }
                } else if (inTheWindow) {
                    // At expiry only a stay already open is closed and measured. A path not beyond
                    // the barrier cannot start a new stay here, so expiryVal is not read for these
                    // kinds.
                    if (type == PARISIAN) {
                        if (expiry - lastIn >= timeToTrigger) {
                            barrierCrossed = true;
                        }
                    } else // type == PARASIAN
                    {
                        if ((totalOut + expiry - lastIn) >= timeToTrigger) {
                            barrierCrossed = true;
                        }
                    }
                }

                // Leaves the loop whether or not the expiry checks fired.
                break;
            }
        }

        // For example, a crossed up-and-out barrier returns the rebate, and the same path with IN
        // returns the wrapped payoff.
        if (barrierCrossed) {
            if (inOut == IN) {
                return contract.getPayoff(momentIndex, graph, path, model);
            } else {
                return rebate;
            }
        } else {
            if (inOut == OUT) {
                return contract.getPayoff(momentIndex, graph, path, model);
            } else {
                return rebate;
            }
        }
    } // getPayoff

    public int getEarlyExercise() {
        // The wrapped contract must be a GeneralContractCommon, or this cast throws
        // ClassCastException.
        return ((GeneralContractCommon) contract).getEarlyExercise();
    }

    public boolean needsUpdatedModel() {
        // True only when the monitored price comes from another contract priced by its own pricer;
        // a named trigger does not count.
        if (triggeredByContract == null)
            return false;
        else
            return true;
    }
}
